/*
 * Labels the save button, showing in-progress text while saving is true, otherwise the normal
 * label.
 */
package com.calrodor.qun.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ProfileScreenSaveButtonContent(saving: MutableState<Boolean>) {
    Text(if (saving.value) "保存中..." else "保存")
}
