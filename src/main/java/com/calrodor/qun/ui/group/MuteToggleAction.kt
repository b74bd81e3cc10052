/*
 * Calls unmute or mute on the API depending on whether the selected member's muted flag is 1, then
 * reports the outcome with a toast. On success it fetches the group's members again, replaces the
 * shared list and looks up the caller's own entry by myUserId. The success path and both exception
 * branches end by setting showMuteDialog to false.
 */
package com.calrodor.qun.ui.group

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.calrodor.qun.data.api.MuteUserRequest
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.models.Member

// Toggles the selected member's mute state, then reloads the member list.
internal class MuteToggleAction (
    private val groupId: Int,
    private val context: Context,
    private val selectedMember: MutableState<Member?>,
    private val members: MutableState<List<Member>>,
    private val myUserId: MutableState<Int?>,
    private val myMember: MutableState<Member?>,
    private val showMuteDialog: MutableState<Boolean>
) {
    suspend fun invoke() {
        // A failed request or a null selection lands in the catch. It shows a network error toast
        // and closes the dialog without reaching the response handling.
        val result = try {
            val member = selectedMember.value!!
            if (member.muted == 1) {
                QunApiClient.api.unmuteUser(groupId, MuteUserRequest(member.user_id))
            } else {
                QunApiClient.api.muteUser(groupId, MuteUserRequest(member.user_id))
            }
        } catch (e: Exception) {
            Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
            showMuteDialog.value = false
            return
        }
        try {
            val body = result.body()
            // Success needs both an HTTP success status and a body code of 0. Otherwise the
            // server's message, or a fallback text, is shown.
            if (result.isSuccessful && body?.code == 0) {
                val member = selectedMember.value!!
                // muted is still the value from before the refresh, so muted == 1 here means the
                // member was just unmuted.
                Toast.makeText(context, if (member.muted == 1) "已解除禁言" else "已禁言", Toast.LENGTH_SHORT).show()
                val refresh = QunApiClient.api.getMembers(groupId)
                // A failed refresh or null data keeps the old list and shows no extra toast.
                if (refresh.isSuccessful) {
                    val data = refresh.body()?.data
                    if (data != null) {
                        members.value = data
                        val uid = myUserId.value
                        if (uid != null) {
                            // If the caller is missing from the refreshed list, myMember becomes
                            // null.
                            myMember.value = members.value.firstOrNull { it.user_id == uid }
                        }
                    }
                }
            } else {
                Toast.makeText(context, body?.message ?: "操作失败", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
        }
        showMuteDialog.value = false
    }
}
