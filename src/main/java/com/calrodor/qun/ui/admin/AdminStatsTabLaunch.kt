/*
 * Launches a coroutine in the receiver scope that requests admin stats and writes the result into
 * statsDelegate. Failures and exceptions keep the old value.
 */
package com.calrodor.qun.ui.admin

import androidx.compose.runtime.MutableState
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.models.AdminStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.adminStatsTabLaunch(statsDelegate: MutableState<AdminStats?>) {
    launch {
        try {
            val response = QunApiClient.api.getAdminStats()
            // A successful response with a null body stores null, which the stat card shows as
            // "-".
            if (response.isSuccessful) statsDelegate.value = response.body()?.data
        } catch (_: Exception) {
        }
    }
}
