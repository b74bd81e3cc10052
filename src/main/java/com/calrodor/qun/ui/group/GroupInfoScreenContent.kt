/*
 * Renders the group info screen as one scrolling list on a light grey background, with each
 * section built by its own row class. Each row gets only the state holders, callbacks and context
 * it needs. All rows draw from the one set of MutableState holders passed in by the caller, so a
 * change written to a holder is seen by every row and dialog that reads it. Sections always appear
 * in fixed order: cover, name, description, an admin entry that shows only when isAdmin is true,
 * nickname, members, then the leave button.
 */
package com.calrodor.qun.ui.group

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.calrodor.qun.data.models.GroupInfo
import com.calrodor.qun.data.models.Member

import kotlinx.coroutines.CoroutineScope

class GroupInfoScreenContent(
    private val isAdmin: Boolean,
    private val imagePicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val displayNickname: String,
    private val scope: CoroutineScope,
    private val groupId: Int,
    private val context: Context,
    private val onLeaveSuccess: () -> Unit,
    private val onBack: () -> Unit,
    private val coverBitmap: MutableState<Bitmap?>,
    private val groupInfo: MutableState<GroupInfo?>,
    private val nameInput: MutableState<String>,
    private val showNameDialog: MutableState<Boolean>,
    private val descInput: MutableState<String>,
    private val showDescDialog: MutableState<Boolean>,
    private val showAdminDialog: MutableState<Boolean>,
    private val nicknameInput: MutableState<String>,
    private val showNicknameDialog: MutableState<Boolean>,
    private val myMember: MutableState<Member?>,
    private val members: MutableState<List<Member>>,
    private val myUserId: MutableState<Int?>
) {
    /**
     * The padding from the enclosing layout is applied before fillMaxSize, so the list fills only
     * the space inside those insets.
     */
    @Composable
    operator fun invoke(
        padding: PaddingValues
    ) {
        // The 24 dp bottom content padding keeps the last section (the leave button) off the
        // screen edge, and spacedBy puts a 10 dp gap between sections.
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .background(Color(0xFFF5F5F5)),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Each row object is built and then called straight away, with the lazy item scope
            // passed as its argument.
            item { CoverHeaderItem(isAdmin, imagePicker, coverBitmap, groupInfo)(this) }
            item { NameEditItem(isAdmin, groupInfo, nameInput, showNameDialog)(this) }
            item { GroupDescItem(isAdmin, groupInfo, descInput, showDescDialog)(this) }
            // Only admins get the admin management entry
            if (isAdmin) item { AdminItem(showAdminDialog)(this) }
            item {
                // Besides state, this row also gets the coroutine scope, group id and context,
                // unlike the cover, name and description rows above.
                NicknameItem(
                    displayNickname,
                    nicknameInput,
                    showNicknameDialog,
                    myMember,
                    scope,
                    groupId,
                    context
                ).invoke(this)
            }
            item {
                // with makes the row object the receiver so its invoke runs, while the enclosing
                // item scope is still available as an implicit receiver.
                with(GroupMembersItem(
                    isAdmin,
                    members,
                    myMember,
                    myUserId,
                    scope,
                    groupId,
                    context
                )) { invoke() }
            }
            // The leave row is the only one given onLeaveSuccess and onBack.
            item { with(GroupLeaveButtonItem(scope, groupId, context, onLeaveSuccess, onBack)) { invoke() } }
        }
    }
}
