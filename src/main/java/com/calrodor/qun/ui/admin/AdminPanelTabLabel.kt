/*
 * Tab label as plain text, declared on ColumnScope, the receiver of Tab's content slot.
 */
package com.calrodor.qun.ui.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.AdminPanelTabLabel(name: String) {
    Text(name)
}
