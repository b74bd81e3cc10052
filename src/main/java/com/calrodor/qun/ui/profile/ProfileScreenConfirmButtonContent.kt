/*
 * Labels the confirm button, showing in-progress text while saving is true and recomposing when
 * that flag flips.
 */
package com.calrodor.qun.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ProfileScreenConfirmButtonContent(saving: MutableState<Boolean>) {
    Text(if (saving.value) "修改中..." else "确认修改")
}
