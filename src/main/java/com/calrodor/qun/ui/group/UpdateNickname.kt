/*
 * Sends the trimmed nickname input as the caller's in-group nickname and, on success, mirrors it
 * into the shared member state and closes the dialog. Failures leave the dialog open and show a
 * toast.
 */
package com.calrodor.qun.ui.group

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.api.UpdateNicknameRequest
import com.calrodor.qun.data.models.Member

internal suspend fun updateNickname(groupId: Int, context: Context, nicknameInput: MutableState<String>, myMember: MutableState<Member?>, showNicknameDialog: MutableState<Boolean>) {
            try {
                val resp = QunApiClient.api.updateMyNickname(groupId, UpdateNicknameRequest(nicknameInput.value.trim()))
                if (resp.isSuccessful && resp.body()?.code == 0) {
                    // Blank input is stored as null, so "  " trims to "" and then to null, which
                    // the local state treats as no nickname.
                    myMember.value = myMember.value?.copy(nickname_in_group = nicknameInput.value.trim().ifEmpty { null })
                    Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show()
                    showNicknameDialog.value = false
                } else {
                    Toast.makeText(context, resp.body()?.message ?: "修改失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
            }
        }
