/*
 * Submits the tag edit dialog to the admin API, creating a tag when none is under edit or updating
 * the edited one by its id. A successful call is confirmed by a short toast, then the dialog
 * closes and the list reloads; any exception shows a long toast with its message instead.
 */
package com.calrodor.qun.ui.admin

import android.widget.Toast
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.api.TagCreateRequest
import com.calrodor.qun.data.api.TagUpdateRequest
import com.calrodor.qun.data.models.GroupTag

internal class SaveTagEffect(
    private val context: android.content.Context,
    private val editingTag: androidx.compose.runtime.MutableState<GroupTag?>,
    private val editName: androidx.compose.runtime.MutableState<String>,
    private val editColor: androidx.compose.runtime.MutableState<String>,
    private val editSortOrder: androidx.compose.runtime.MutableState<Int>,
    private val showEditDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val tags: androidx.compose.runtime.MutableState<List<GroupTag>>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            // Only the name is trimmed; color and sort order are sent as they are held in their
            // states.
            if (editingTagOf(this@SaveTagEffect.editingTag) == null) {
                QunApiClient.api.adminCreateTag(TagCreateRequest(editNameOf(this@SaveTagEffect.editName).trim(), editColorOf(this@SaveTagEffect.editColor), editSortOrderOf(this@SaveTagEffect.editSortOrder)))
                Toast.makeText(context, "创建成功", Toast.LENGTH_SHORT).show()
            } else {
                QunApiClient.api.adminUpdateTag(editingTagOf(this@SaveTagEffect.editingTag)!!.id, TagUpdateRequest(editNameOf(this@SaveTagEffect.editName).trim(), editColorOf(this@SaveTagEffect.editColor), editSortOrderOf(this@SaveTagEffect.editSortOrder)))
                Toast.makeText(context, "更新成功", Toast.LENGTH_SHORT).show()
            }
            // These steps run only after the API call returns without throwing, so a failed save
            // leaves the dialog open with the user's input intact.
            showEditDialog.value = false
            loadTags(scope, tags, loading)
        } catch (e: Exception) { Toast.makeText(context, "操作失败: ${e.message}", Toast.LENGTH_LONG).show() }
    }
}
