/*
 * Builds the group-member section of a lazy list: a header with the member count, a member list
 * narrowed by a nickname search, and a dialog of actions for a selected member. The member list,
 * the user's own member record and user id arrive as MutableState owned by the caller, so writes
 * made through the nested content or the mute button land in the caller's state. The search text,
 * the selected member and the dialog flag are remembered locally and handed to
 * GroupMembersContent. The dialog appears only once the flag is true and a member is selected.
 */
package com.calrodor.qun.ui.group

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrodor.qun.data.models.Member
import kotlinx.coroutines.CoroutineScope

internal class GroupMembersItem(
    private val isAdmin: Boolean,
    private val members: MutableState<List<Member>>,
    private val myMember: MutableState<Member?>,
    private val myUserId: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val groupId: Int,
    private val context: Context
) {
    @Composable
    fun LazyItemScope.invoke() {
        // These remembered values survive recomposition but start over if the item leaves
        // composition and comes back.
        val searchQuery = remember { mutableStateOf("") }
        val showMemberActions = remember { mutableStateOf(false) }
        val selectedMember = remember { mutableStateOf<Member?>(null) }
        // A blank query (empty or whitespace only) shows every member. Otherwise only members
        // whose nickname contains the query, ignoring case, are kept; for example "ann" matches
        // "Anna". Members with a null user or nickname drop out while searching.
        val filteredMembers = if (searchQuery.value.isBlank()) {
            members.value
        } else {
            members.value.filter {
                it.user?.nickname?.contains(searchQuery.value, ignoreCase = true) == true
            }
        }
        // Member actions need admin rights and a loaded own member record, so while myMember is
        // still null even an admin gets no actions.
        val canManageMemberActions = isAdmin && myMember.value != null
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The count comes from the unfiltered list, so it stays the same while a search
            // narrows the rows below.
            Text(
                text = "群成员 (${members.value.size})",
                fontSize = 13.sp,
                color = Color.Gray,
                modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 6.dp)
            )
            Surface(color = Color.White) {
                GroupMembersContent(
                    filteredMembers = filteredMembers,
                    memberRowHeight = 36,
                    searchQuery = searchQuery,
                    canManageMemberActions = canManageMemberActions,
                    myUserId = myUserId,
                    selectedMember = selectedMember,
                    showMemberActions = showMemberActions,
                    members = members
                )
            }
        }

        // 选中成员后的操作对话框
        if (showMemberActions.value && selectedMember.value != null) {
            // Dismissing only clears the flag; selectedMember keeps its last value until something
            // else replaces it.
            AlertDialog(
                onDismissRequest = { showMemberActions.value = false },
                confirmButton = {
                    MuteButtonContent(scope, groupId, context, selectedMember, members, myUserId, myMember, showMemberActions).invoke()
                },
                dismissButton = {
                    DismissMuteDialogButton(showMemberActions).invoke()
                },
                title = {
                    GroupMemberTitle()
                },
                text = {
                    GroupMemberText(selectedMember)
                }
            )
        }
    }
}
