/*
 * Fetches the config list and stores it in configs. Failed responses and thrown exceptions leave
 * the previous list in place.
 */
package com.calrodor.qun.ui.admin

import androidx.compose.runtime.MutableState
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.models.ConfigItem

internal suspend fun adminSettingsLoadConfigs(configs: MutableState<List<ConfigItem>>) {
    try {
        val response = QunApiClient.api.getConfigs()
        if (response.isSuccessful) {
            // A successful response whose body or data is null clears the list.
            configs.value = response.body()?.data ?: emptyList()
        }
    } catch (_: Exception) {
    }
}
