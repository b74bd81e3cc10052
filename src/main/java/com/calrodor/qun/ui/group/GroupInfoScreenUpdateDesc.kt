/*
 * Saves a new group description. It sends the trimmed descInput to updateGroup, and if the update
 * succeeds it writes the same text into the cached groupInfo, toasts, and closes the dialog. If
 * not, the dialog stays open with the server's message or a fallback, and any thrown exception is
 * reported as a network error.
 */
package com.calrodor.qun.ui.group

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.api.UpdateGroupRequest
import com.calrodor.qun.data.models.GroupInfo

class GroupInfoScreenUpdateDesc(
    private val groupId: Int,
    private val context: Context,
    private val descInput: MutableState<String>,
    private val groupInfo: MutableState<GroupInfo?>,
    private val showDescDialog: MutableState<Boolean>
) {
    suspend fun update() {
        try {
            val resp = QunApiClient.api.updateGroup(
                groupId, UpdateGroupRequest(description = descInput.value.trim())
            )
            // Success needs both a successful HTTP status and a body code of 0; a null body or any
            // other code counts as failure.
            if (resp.isSuccessful && resp.body()?.code == 0) {
                // If groupInfo is null, it stays null and only the server-side value changes.
                groupInfo.value = groupInfo.value?.copy(description = descInput.value.trim())
                Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show()
                showDescDialog.value = false
            } else {
                // The fallback text is used when the body is null or has no message.
                val errMsg = resp.body()?.message ?: "修改失败"
                Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Any exception, not only a connection failure, ends up with this same toast.
            Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
        }
    }
}
