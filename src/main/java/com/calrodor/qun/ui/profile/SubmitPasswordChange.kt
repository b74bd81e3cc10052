/*
 * Sends a password change built from an empty string and pw. It counts as success only when the
 * HTTP call succeeds and the body code is 0, and only then closes the dialog. Otherwise it shows
 * the server message or a fallback.
 */
package com.calrodor.qun.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.calrodor.qun.data.api.ChangePasswordRequest
import com.calrodor.qun.data.api.QunApiClient

internal suspend fun submitPasswordChange(
    pw: String,
    context: Context,
    showPasswordDialog: MutableState<Boolean>,
    saving: MutableState<Boolean>
) {
    try {
        val resp = QunApiClient.api.changePassword(
            ChangePasswordRequest("", pw)
        )
        if (resp.isSuccessful && resp.body()?.code == 0) {
            Toast.makeText(context, "密码修改成功", Toast.LENGTH_SHORT).show()
            showPasswordDialog.value = false
        } else {
            Toast.makeText(
                context,
                resp.body()?.message ?: "修改失败",
                Toast.LENGTH_SHORT
            ).show()
        }
    } catch (_: Exception) {
        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on every path, including network exceptions, so saving never stays stuck at true.
        saving.value = false
    }
}
