/*
 * Shows the create-group button label, switching to an in-progress text while the shared loading
 * flag is true.
 */
package com.calrodor.qun.ui.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.CreateGroupButtonLabel(loading: MutableState<Boolean>) {
    Text(if (loading.value) "创建中..." else "创建群")
}
