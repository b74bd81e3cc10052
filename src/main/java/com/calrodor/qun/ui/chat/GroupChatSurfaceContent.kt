/*
 * Renders the group chat's bottom input bar: a media button, a rounded text field and a send
 * button. The media button only sets the picker flag, and it is disabled while an upload is
 * running. Sending trims the text and clears the field. Then, in the caller's scope, it tries to
 * join the group, sends the message, and on success reloads the messages and marks the group read.
 * On any failure the trimmed text goes back into the field and a toast is shown.
 */
package com.calrodor.qun.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.calrodor.qun.R
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.api.SendMessageRequest
import com.calrodor.qun.data.models.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every MutableState belongs to the caller, so any write here
 * recomposes whatever else reads the same holders.
 */
internal class GroupChatSurfaceContent(
    private val scope: CoroutineScope,
    private val groupId: Int,
    private val listState: LazyListState,
    private val context: Context,
    private val showMediaPicker: MutableState<Boolean>,
    private val isUploading: MutableState<Boolean>,
    private val inputText: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val messages: MutableState<List<Message>>,
) {
    /**
     * As a composable operator invoke, an instance is placed in the UI by calling it directly, as
     * in content().
     */
    @Composable
    operator fun invoke() {
        Surface(
            color = Color(0xFFF7F7F7),
            shadowElevation = 0.dp
        ) {
            Row(
                modifier = Modifier
                    .padding(10.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // ════ 媒体选择按钮 ════
                IconButton(
                    onClick = { showMediaPicker.value = true },
                    enabled = !isUploading.value
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_btn_info_more),
                        contentDescription = "添加图片/视频",
                        tint = Color(0xFF07C160),
                        modifier = Modifier.size(24.dp)
                    )
                }

                Surface(
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(20.dp),
                    color = Color.White
                ) {
                    GroupChatInputField()
                }
                Spacer(modifier = Modifier.width(8.dp))

                // ════ 发送按钮 ════
                val onSend: () -> Unit = remember(scope, groupId, listState, context) {
                    {
                        // The lambda is remembered on scope, groupId, listState and context, but
                        // it reads inputText only when clicked, so it always sends the latest
                        // text; for example, "  hi  " is sent as "hi".
                        val text = inputText.value.trim()
                        if (text.isBlank()) {
                            // 空白输入不发送
                            Unit
                        } else {
                            // The field is cleared before the network call so the user can keep
                            // typing; the trimmed text is put back if the send fails below.
                            inputText.value = ""
                            scope.launch {
                                try {
                                    // If joinGroup throws, the error is ignored so that
                                    // sendMessage is still attempted.
                                    try {
                                        QunApiClient.api.joinGroup(groupId)
                                    } catch (e: Exception) { }
                                    val resp = QunApiClient.api.sendMessage(
                                        groupId,
                                        SendMessageRequest(content = text),
                                    )
                                    // Success needs both an HTTP 2xx status and a body code of 0;
                                    // a null body makes the code null, which takes the failure
                                    // branch.
                                    if (resp.isSuccessful && resp.body()?.code == 0) {
                                        loadMessages(scope, groupId, listState, loading, messages)
                                        // Marking the group read is best effort: its exception is
                                        // swallowed, so a message that was sent is never reported
                                        // as failed.
                                        try { QunApiClient.api.markGroupRead(groupId) } catch (e: Exception) { }
                                    } else {
                                        inputText.value = text
                                        // Shows the server's message when the body has one,
                                        // otherwise a generic send-failed text.
                                        Toast.makeText(context, resp.body()?.message ?: "发送失败", Toast.LENGTH_SHORT).show()
                                    }
                                } catch (e: Exception) {
                                    // Reached when sendMessage or loadMessages throws, for example
                                    // on a network error, so the typed text is not lost.
                                    inputText.value = text
                                    Toast.makeText(context, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                }

                FloatingActionButton(
                    onClick = onSend,
                    modifier = Modifier.size(44.dp),
                    containerColor = MaterialTheme.colorScheme.primary,
                ) {
                    Text("发送")
                }
            }
        }
    }

    @Composable
    private fun GroupChatInputField() {
        // Passes the same scope and state holders to the field, so the field and the send button
        // share one inputText.
        GroupChatScreenInputField(scope, groupId, listState, context, inputText, loading, messages)
    }
}
