/*
 * Shows the group-name row as a lazy-list item: a white Surface around NameEditRowContent, which
 * gets the admin flag and the group, name-input and dialog-visibility state unchanged.
 */
package com.calrodor.qun.ui.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.calrodor.qun.data.models.GroupInfo

internal class NameEditItem(
    private val isAdmin: Boolean,
    private val groupInfo: MutableState<GroupInfo?>,
    private val nameInput: MutableState<String>,
    private val showNameDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Surface(color = Color.White) {
            NameEditRowContent(isAdmin, groupInfo, nameInput, showNameDialog)()
        }
    }
}
