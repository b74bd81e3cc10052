/*
 * Toggles a member's mute state through the API, then reloads the member list only after a
 * confirmed success so screen state reflects the change. isMuted describes the current state, so
 * true sends unmute and false sends mute. Failures and network errors surface as short toasts, and
 * the dialog is closed afterwards.
 */
package com.calrodor.qun.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.calrodor.qun.data.api.MuteUserRequest
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.models.Member
import com.calrodor.qun.data.models.Message

/** 禁言/解除禁言 API 调用 + 成员列表刷新 + 关闭弹窗 */
internal suspend fun muteUserAction(targetMsg: Message, isMuted: Boolean, groupId: Int, context: Context, membersDelegate: MutableState<List<Member>>, myUserIdDelegate: MutableState<String?>, myMemberDelegate: MutableState<Member?>, showMuteDialogDelegate: MutableState<Boolean>) {
    // A message without a user returns here before any request, leaving the dialog flag unchanged.
    val targetUserId = targetMsg.user?.id ?: return
    var success = false
    try {
        val resp = if (isMuted) {
            QunApiClient.api.unmuteUser(groupId, MuteUserRequest(targetUserId))
        } else {
            QunApiClient.api.muteUser(groupId, MuteUserRequest(targetUserId))
        }
        val body = resp.body()
        // Success needs an HTTP success, a non-null body and code 0. Otherwise the server's
        // message is shown, or a generic failure text when there is no body.
        if (resp.isSuccessful && body != null && body.code == 0) {
            Toast.makeText(context, if (isMuted) "已解除禁言" else "已禁言", Toast.LENGTH_SHORT).show()
            success = true
        } else {
            Toast.makeText(context, body?.message ?: "操作失败", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
    }
    // 刷新成员列表并更新当前用户的成员信息
    if (success) {
        try {
            val respM = QunApiClient.api.getMembers(groupId)
            if (respM.isSuccessful && respM.body()?.data != null) {
                membersDelegate.value = respM.body()!!.data!!
                // 按当前用户 id 更新 myMember
                val myId = myUserIdDelegate.value?.toIntOrNull()
                if (myId != null) {
                    val myM = membersDelegate.value.firstOrNull { it.user_id == myId }
                    myMemberDelegate.value = myM
                }
            }
        } catch (e: Exception) {
            // 刷新失败时忽略
        }
    }
    // 关闭对话框
    showMuteDialogDelegate.value = false
}
