/*
 * Revokes one member's admin role in a group as a suspend function object, reporting each outcome
 * with a short toast and calling loadAdmins only after a confirmed success.
 */
package com.calrodor.qun.ui.group

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.calrodor.qun.data.api.GroupAdmin
import com.calrodor.qun.data.api.QunApiClient

import kotlinx.coroutines.CoroutineScope

class RemoveAdminAction(
    private val groupId: Int,
    private val admin: GroupAdmin,
    private val context: Context,
    private val scope: CoroutineScope,
    private val admins: MutableState<List<GroupAdmin>>
) : suspend () -> Unit {

    override suspend fun invoke() {
        try {
            val resp = QunApiClient.api.removeAdmin(groupId, admin.user_id)
            // Success needs both an HTTP 2xx and a body code of 0; a missing body leaves code
            // null, so it falls to the failure branch with the fallback text.
            if (resp.isSuccessful && resp.body()?.code == 0) {
                Toast.makeText(context, "已取消管理员", Toast.LENGTH_SHORT).show()
                loadAdmins(scope, groupId, admins)
            } else {
                Toast.makeText(context, resp.body()?.message ?: "操作失败", Toast.LENGTH_SHORT).show()
            }
        } catch (_: Exception) {
            Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
        }
    }
}
