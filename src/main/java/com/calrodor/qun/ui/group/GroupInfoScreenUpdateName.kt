/*
 * Renames the group through updateGroup using text the caller has already trimmed. On success it
 * updates the cached groupInfo, toasts, and closes the name dialog. On failure it shows the server
 * message or a fallback and leaves the dialog open, and a thrown exception shows a network error.
 */
package com.calrodor.qun.ui.group

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.api.UpdateGroupRequest
import com.calrodor.qun.data.models.GroupInfo

class GroupInfoScreenUpdateName(
    private val groupId: Int,
    private val trimmed: String,
    private val context: Context,
    private val groupInfo: MutableState<GroupInfo?>,
    private val showNameDialog: MutableState<Boolean>
) {
    suspend fun update() {
        try {
            val resp = QunApiClient.api.updateGroup(
                groupId, UpdateGroupRequest(name = trimmed)
            )
            // The HTTP status and the body code 0 must both indicate success.
            if (resp.isSuccessful && resp.body()?.code == 0) {
                // A null groupInfo stays null here.
                groupInfo.value = groupInfo.value?.copy(name = trimmed)
                Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show()
                // The dialog closes only on success, so the user can edit and retry after an
                // error.
                showNameDialog.value = false
            } else {
                val errMsg = resp.body()?.message ?: "修改失败"
                Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
        }
    }
}
