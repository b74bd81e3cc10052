/*
 * Draws the group-name row: a label that takes the spare width, the current name on one ellipsized
 * line, and a chevron for admins. An admin's tap seeds nameInput with the current name and sets
 * showNameDialog, leaving the dialog to whatever code reads those shared states.
 */
package com.calrodor.qun.ui.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrodor.qun.data.models.GroupInfo

internal class NameEditRowContent(
    private val isAdmin: Boolean,
    private val groupInfo: MutableState<GroupInfo?>,
    private val nameInput: MutableState<String>,
    private val showNameDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // Only admins can open the rename dialog, prefilled with the current name
                .clickable(enabled = isAdmin) {
                    // A group that has not loaded yet (null) gives an empty string, so the input
                    // starts blank.
                    nameInput.value = groupInfo.value?.name ?: ""
                    showNameDialog.value = true
                }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1.0f) makes the label take all leftover width, which pushes the name and
            // chevron to the right edge.
            Text(
                "群名称",
                modifier = Modifier.weight(1.0f),
                color = Color.DarkGray,
                fontSize = 16.sp
            )
            // This shows nothing while groupInfo is null. A long name is cut to a single line
            // ending in an ellipsis.
            Text(
                groupInfo.value?.name ?: "",
                color = Color.Gray,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The chevron follows the same isAdmin flag as clickable above, so it appears only
            // when tapping does something.
            if (isAdmin) {
                Spacer(Modifier.width(8.dp))
                Text(
                    ">",
                    color = Color.Gray,
                    fontSize = 16.sp
                )
            }
        }
    }
}
