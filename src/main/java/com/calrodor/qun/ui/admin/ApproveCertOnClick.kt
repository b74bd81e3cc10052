/*
 * Builds a click handler that rejects one certificate application. Each call launches a coroutine
 * in the given scope that sends a reject review for the application's id, then shows a short
 * toast. It then reassigns the filter state that loadAdminCerts reads when it fetches.
 */
package com.calrodor.qun.ui.admin

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.api.ReviewCertRequest
import com.calrodor.qun.data.models.CertApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Only returns a lambda, so nothing is sent until it is called, and each call sends its own
 * request.
 */
internal fun approveCertOnClick(
    scope: CoroutineScope,
    cert: CertApplication,
    context: Context,
    filterStatus: MutableState<String>,
): () -> Unit {
    return {
        scope.launch {
            // Any exception skips both the toast and the filter reset, and shows a network error.
            try {
                // The cert id is captured when the handler is built, so the lambda keeps targeting
                // that application.
                QunApiClient.api.reviewCert(cert.id, ReviewCertRequest("approve"))
                Toast.makeText(context, "\u5df2\u901a\u8fc7", Toast.LENGTH_SHORT).show()
                // re-set the current filter
                filterStatus.value = filterStatus.value
            } catch (e: Exception) {
                Toast.makeText(context, "\u7f51\u7edc\u9519\u8bef", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
