/*
 * Fetches the admin certificate list for the status in filterStatus and stores it in certs, from a
 * coroutine in the given scope.
 */
package com.calrodor.qun.ui.admin

import androidx.compose.runtime.MutableState
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.models.CertApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 从服务端加载证书列表 */
internal fun loadAdminCerts(scope: CoroutineScope, filterStatus: MutableState<String>, certs: MutableState<List<CertApplication>>) {
    scope.launch {
        try {
            val resp = QunApiClient.api.getAdminCerts(filterStatus.value)
            // A successful response with no body or data clears the list, while an unsuccessful
            // response or any exception keeps the old list.
            if (resp.isSuccessful) certs.value = resp.body()?.data ?: emptyList()
        } catch (e: Exception) {}
    }
}
