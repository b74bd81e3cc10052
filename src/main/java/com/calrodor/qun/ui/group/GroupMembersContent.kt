/*
 * Renders a member list under a search box, plus the title and body text of the dialog that the
 * list opens. GroupMembersContent draws one row per entry of filteredMembers and keeps no state of
 * its own: it reads and writes the caller's MutableState holders. Tapping a row stores that member
 * in selectedMember and sets showMemberActions to true. GroupMemberText later reads the same
 * selectedMember, so a row has to be tapped before the dialog text shows a real member.
 */
package com.calrodor.qun.ui.group

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrodor.qun.data.models.Member

/**
 * Member search and rows. A manager taps another member to open the mute dialog for them.
 */
@Composable
internal fun GroupMembersContent(
    filteredMembers: List<Member>,
    memberRowHeight: Int,
    searchQuery: MutableState<String>,
    canManageMemberActions: Boolean,
    myUserId: MutableState<Int?>,
    selectedMember: MutableState<Member?>,
    showMemberActions: MutableState<Boolean>,
    members: MutableState<List<Member>>
) {
    Column {
        OutlinedTextField(
            value = searchQuery.value, onValueChange = { searchQuery.value = it }, singleLine = true,
            placeholder = { Text("搜索成员") }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
        )
        // The "not found" hint needs two things: the search left no rows, and the full list is not
        // empty. While members is still empty, this shows neither rows nor a hint.
        if (filteredMembers.isEmpty() && members.value.isNotEmpty()) {
            Text("未找到成员", fontSize = 13.sp, color = Color.Gray, modifier = Modifier.padding(16.dp))
        }
        filteredMembers.forEach { m ->
            val canAct = canManageMemberActions && m.user_id != myUserId.value
            Row(modifier = Modifier.fillMaxWidth().clickable(enabled = canAct) {
                selectedMember.value = m
                showMemberActions.value = true
            }.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The avatar circle's side is memberRowHeight in dp. The owner gets gold and
                // everyone else gray, the same colours the role label uses below.
                Box(modifier = Modifier.size(memberRowHeight.dp).background(if (m.role == "owner") Color(0xFFFFD700) else Color.Gray, shape = CircleShape), contentAlignment = Alignment.Center) {
                    // The letter is the first character of the account nickname. It falls back to
                    // "?" only when user or nickname is null; an empty nickname gives an empty
                    // circle.
                    Text(m.user?.nickname?.take(1) ?: "?", color = Color.White, fontSize = 16.sp)
                }
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // Same fallback order as displayNickname: the in-group nickname if
                    // non-empty, then the account nickname, then "用户" followed by the numeric
                    // user id.
                    val shownName = m.nickname_in_group?.takeIf { it.isNotEmpty() } ?: m.user?.nickname ?: "用户${m.user_id}"
                    Text(shownName, fontSize = 14.sp)
                    // Any role other than "owner" or "admin", including null, is shown as an
                    // ordinary member.
                    val roleText = when (m.role) { "owner" -> "群主"; "admin" -> "管理员"; else -> "成员" }
                    Text(roleText, fontSize = 11.sp, color = if (m.role == "owner") Color(0xFFFFD700) else Color.Gray)
                }
                // Only muted == 1 counts as muted, the same test MuteToggleAction uses to choose
                // between unmute and mute.
                if (m.muted == 1) Text("已禁言", fontSize = 11.sp, color = Color(0xFFFA5151))
            }
        }
    }
}

@Composable
internal fun GroupMemberTitle() {
    Text("成员管理")
}

@Composable
internal fun GroupMemberText(selectedMember: MutableState<Member?>) {
    val m = selectedMember.value
    val name = m?.nickname_in_group?.takeIf { it.isNotEmpty() } ?: m?.user?.nickname ?: "用户${m?.user_id}"
    // The wording follows the member's current state: a muted member gets a statement, anyone else
    // gets the question of whether to mute them.
    Text(if (m?.muted == 1) "$name 已被禁言" else "是否禁言 $name？")
}
