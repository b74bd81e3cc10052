/*
 * Renders a full-width white button with red text that, when tapped, asks the server in the given
 * coroutine scope to remove the current user from group groupId. The outcome is reported with a
 * short toast. Only a successful reply moves on, through onLeaveSuccess or, when that is null,
 * through onBack.
 */
package com.calrodor.qun.ui.group

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrodor.qun.data.api.QunApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GroupLeaveButtonItem(
    private val scope: CoroutineScope,
    private val groupId: Int,
    private val context: Context,
    private val onLeaveSuccess: (() -> Unit)?,
    private val onBack: () -> Unit
) {
    @Composable
    fun LazyItemScope.invoke() {
        Button(
            onClick = {
                scope.launch {
                    try {
                        val resp = QunApiClient.api.leaveGroup(groupId)
                        // A success needs both a successful HTTP status and a body code of 0, so a
                        // successful reply with a non-zero code or a null body falls to the else
                        // branch.
                        if (resp.isSuccessful && resp.body()?.code == 0) {
                            Toast.makeText(context, "已退出群聊", Toast.LENGTH_SHORT).show()
                            (onLeaveSuccess ?: onBack)()
                        } else {
                            // Shows the server's message when the body carries one, otherwise a
                            // fixed fallback text; neither callback runs, so the screen stays put.
                            Toast.makeText(context, resp.body()?.message ?: "退出失败", Toast.LENGTH_SHORT).show()
                        }
                    } catch (_: Exception) {
                        // Any exception thrown while calling leaveGroup, such as a connection
                        // failure, ends here and likewise fires no callback.
                        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White,
                contentColor = Color(0xFFFA5151)
            ),
            content = {
                Text(
                    text = "退出群聊",
                    fontSize = 16.sp
                )
            }
        )
    }
}
