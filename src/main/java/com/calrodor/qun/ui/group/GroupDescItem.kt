/*
 * A row showing the group's description in up to two lines, which opens the description editor for
 * managers and does nothing for other users.
 */
package com.calrodor.qun.ui.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrodor.qun.data.models.GroupInfo

/**
 * List item for the group description row; only managers can open the edit dialog from it.
 */
internal class GroupDescItem(
    private val isAdmin: Boolean,
    private val groupInfo: MutableState<GroupInfo?>,
    private val descInput: MutableState<String>,
    private val showDescDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Surface(color = Color.White) {
            Row(
                modifier = Modifier.fillMaxWidth().clickable(enabled = isAdmin) {
                    // The input is filled with the saved description before the dialog opens, so
                    // edits start from the current text; a null groupInfo or description gives an
                    // empty field.
                    descInput.value = groupInfo.value?.description ?: ""
                    showDescDialog.value = true
                }.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("群简介", modifier = Modifier.weight(1.0f), color = Color.DarkGray, fontSize = 16.sp)
                Text(groupInfo.value?.description ?: "", color = Color.Gray, fontSize = 15.sp, maxLines = 2)
                // The arrow appears only when the row is clickable.
                if (isAdmin) Text(" >", color = Color.Gray, fontSize = 16.sp)
            }
        }
    }
}
