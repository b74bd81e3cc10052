package com.calrodor.qun.ui.group

import androidx.compose.runtime.MutableState
import com.calrodor.qun.data.api.GroupAdmin
import com.calrodor.qun.data.api.QunApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reloads the group's owner and admins; a failure keeps the list that is shown. */
fun loadAdmins(scope: CoroutineScope, groupId: Int, admins: MutableState<List<GroupAdmin>>) {
    scope.launch {
        try {
            val r = QunApiClient.api.getAdmins(groupId)
            if (r.isSuccessful) admins.value = r.body()?.data ?: emptyList()
        } catch (_: Exception) {}
    }
}
