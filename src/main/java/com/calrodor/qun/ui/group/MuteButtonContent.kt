/*
 * Renders the mute toggle button. MuteButtonLabel picks its text from the selected member's muted
 * flag, and a click launches MuteToggleAction in the given coroutine scope. The action gets the
 * same shared states, so it can replace the member list, update the caller's own member entry and
 * close the dialog when it finishes.
 */
package com.calrodor.qun.ui.group

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calrodor.qun.data.models.Member
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MuteButtonContent (
    private val scope: CoroutineScope,
    private val groupId: Int,
    private val context: Context,
    private val selectedMember: MutableState<Member?>,
    private val members: MutableState<List<Member>>,
    private val myUserId: MutableState<Int?>,
    private val myMember: MutableState<Member?>,
    private val showMuteDialog: MutableState<Boolean>
) {
    @Composable
    fun invoke() {
        // Keyed only on scope, groupId and context. The MutableState holders are read when the
        // action runs, so their values at that moment are used, not those from the time the lambda
        // was built.
        val onClick: () -> Unit = remember(scope, groupId, context) {
            {
                scope.launch {
                    MuteToggleAction(
                        groupId, context, selectedMember, members, myUserId, myMember, showMuteDialog
                    ).invoke()
                }
            }
        }
        TextButton(onClick = onClick) {
            // selectedMember must be non-null whenever this button is composed, because the label
            // dereferences it with !!.
            MuteButtonLabel(selectedMember).invoke(this)
        }
    }
}
