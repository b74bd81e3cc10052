/*
 * A no-argument callback bound to one message; calling it records that message as the selection,
 * then raises the mute-dialog flag.
 */
package com.calrodor.qun.ui.chat

import androidx.compose.runtime.MutableState
import com.calrodor.qun.data.models.Message

internal class SelectMessageAction(
    private val msg: Message,
    private val selectedMsgUser: MutableState<Message?>,
    private val showMuteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedMsgUser.value = msg
        showMuteDialog.value = true
    }
}
