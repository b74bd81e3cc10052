/*
 * Submits a report for one message when invoked. The request runs in a coroutine launched on the
 * given scope, and the result is shown as a short toast.
 */
package com.calrodor.qun.ui.chat

import android.content.Context
import android.widget.Toast

import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.models.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReportMessageAction(
    private val scope: CoroutineScope,
    private val msg: Message,
    private val context: Context,
) : () -> Unit {

    override fun invoke() {
        launchReport()
    }

    fun launchReport() {
        scope.launch {
            try {
                val resp = QunApiClient.api.submitReport(msg.id)
                // A null body counts as code 0. So the error toast appears only on an HTTP failure
                // or a nonzero code, and it uses the server message when there is one.
                if (resp.isSuccessful && (resp.body()?.code ?: 0) == 0) {
                    Toast.makeText(context, "举报信息已经提交", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, resp.body()?.message ?: "举报失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
