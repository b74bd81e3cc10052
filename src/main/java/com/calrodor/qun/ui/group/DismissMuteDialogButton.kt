/*
 * Closes the mute dialog by setting the shared showMuteDialog flag to false when tapped.
 */
package com.calrodor.qun.ui.group

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DismissMuteDialogButton (
    private val showMuteDialog: MutableState<Boolean>
) {
    @Composable
    fun invoke() {
        // Remembered without keys, so the lambda keeps the first showMuteDialog holder it captured
        // across recompositions.
        val onClick: () -> Unit = remember { { showMuteDialog.value = false } }
        TextButton(
            onClick = onClick,
            content = { Text("取消") }
        )
    }
}
