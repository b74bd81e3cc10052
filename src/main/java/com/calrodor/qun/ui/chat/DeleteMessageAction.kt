/*
 * Deletes one message on the server when invoked and then reloads the chat. The request runs in a
 * coroutine on the given scope, so invoke returns at once, and the outcome is shown as a short
 * toast.
 */
package com.calrodor.qun.ui.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.models.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteMessageAction(
    private val scope: CoroutineScope,
    private val msg: Message,
    private val groupId: Int,
    private val context: Context,
    private val listState: LazyListState,
    private val loading: MutableState<Boolean>,
    private val messages: MutableState<List<Message>>,
) : () -> Unit {

    override fun invoke() {
        launchDelete()
    }

    fun launchDelete() {
        scope.launch {
            try {
                val resp = QunApiClient.api.deleteMessage(msg.id, groupId)
                // A missing body counts as code 0, so a successful HTTP response with no body is
                // treated as a deletion.
                if (resp.isSuccessful && (resp.body()?.code ?: 0) == 0) {
                    Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
                    // Only after a successful delete, the list is reloaded through loadMessages
                    // using the same scope and state.
                    loadMessages(scope, groupId, listState, loading, messages)
                } else {
                    Toast.makeText(context, resp.body()?.message ?: "删除失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
