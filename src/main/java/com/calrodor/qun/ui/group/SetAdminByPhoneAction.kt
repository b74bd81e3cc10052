/*
 * Grants admin rights in a group to the member matching a typed phone number, then clears the
 * input and calls loadAdmins on success, while rejections and exceptions only show a toast.
 */
package com.calrodor.qun.ui.group

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.calrodor.qun.data.api.GroupAdmin
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.api.SetAdminRequest

import kotlinx.coroutines.CoroutineScope

class SetAdminByPhoneAction(
    private val groupId: Int,
    private val phoneInput: MutableState<String>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val admins: MutableState<List<GroupAdmin>>,
    private val searching: MutableState<Boolean>
) : suspend () -> Unit {

    override suspend fun invoke() {
        try {
            val resp = QunApiClient.api.setAdminByPhone(
                groupId,
                SetAdminRequest(phoneInput.value.trim())
            )
            if (resp.isSuccessful && resp.body()?.code == 0) {
                Toast.makeText(
                    context,
                    resp.body()?.message ?: "设置成功",
                    Toast.LENGTH_SHORT
                ).show()
                // Clearing only on success keeps a rejected number in the field for correction.
                phoneInput.value = ""
                loadAdmins(scope, groupId, admins)
            } else {
                Toast.makeText(context, resp.body()?.message ?: "操作失败", Toast.LENGTH_SHORT).show()
            }
        } catch (_: Exception) {
            Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
        }
        // Placed after the try/catch, this reset runs on success, on rejection and after any
        // caught exception, so the flag is lowered however the request ends.
        searching.value = false
    }
}
