/*
 * Supplies button row content as a composable function object whose text depends on the searching
 * flag.
 */
package com.calrodor.qun.ui.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

class AdminButtonLabel(private val searching: MutableState<Boolean>) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading searching.value during composition makes the label recompose whenever the flag
        // changes, switching between the ellipsis and the fixed label.
        Text(if (searching.value) "..." else "设为管理员", fontSize = 13.sp)
    }
}
