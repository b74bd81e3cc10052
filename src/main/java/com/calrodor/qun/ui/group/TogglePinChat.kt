package com.calrodor.qun.ui.group

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.calrodor.qun.data.api.QunApiClient

/**
 * Toggles the pin on the server; the switch then shows the server's is_pinned, which Gson reads
 * from the untyped map as a Number.
 */
internal suspend fun togglePinChat(groupId: Int, pinState: MutableState<Boolean>, context: Context) {
    try {
        val resp = QunApiClient.api.togglePinGroup(groupId)
        val pinned = resp.body()?.data?.get("is_pinned") as? Number
        if (resp.isSuccessful && resp.body()?.code == 0 && pinned != null) {
            pinState.value = pinned.toInt() == 1
            Toast.makeText(context, if (pinState.value) "已置顶" else "已取消置顶", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, resp.body()?.message ?: "操作失败", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
    }
}
