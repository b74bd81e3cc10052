/*
 * Renders the tag dialog's confirm-button text, showing the create label when editingTagOf finds
 * no tag under edit and the save label otherwise.
 */
package com.calrodor.qun.ui.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calrodor.qun.data.models.GroupTag

internal class SaveTagButtonLabel(
    private val editingTag: androidx.compose.runtime.MutableState<GroupTag?>
) {
    @Composable
    operator fun invoke(it: androidx.compose.foundation.layout.RowScope) {
        Text(if (editingTagOf(editingTag) == null) "创建" else "保存")
    }
}
