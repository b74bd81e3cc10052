/*
 * Renders the nickname row as a lazy-list item by wrapping NicknameRowContent and passing every
 * constructor value through unchanged. These are the nickname text, the input and
 * dialog-visibility states, the caller's member state, and the scope, group id and context.
 */
package com.calrodor.qun.ui.group

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.calrodor.qun.data.models.Member
import kotlinx.coroutines.CoroutineScope

// List item that shows the member's group nickname on a white surface.
internal class NicknameItem (
    private val displayNickname: String,
    private val nicknameInput: MutableState<String>,
    private val showNicknameDialog: MutableState<Boolean>,
    private val myMember: MutableState<Member?>,
    private val scope: CoroutineScope,
    private val groupId: Int,
    private val context: Context
) {
    @Composable
    fun invoke(lazyItemScope: LazyItemScope) {
        Surface(color = Color.White) {
            // Built anew on each recomposition and given the states by reference, so its changes
            // to nicknameInput or showNicknameDialog reach whoever owns those states.
            NicknameRowContent(displayNickname, nicknameInput, showNicknameDialog, myMember, scope, groupId, context).Content()
        }
    }
}
