/*
 * Draws a back-arrow icon button that calls onBack only while the shared navigatingBack flag is
 * false, and it sets the flag before the call.
 */
package com.calrodor.qun.ui.group

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class GroupCreateScreenBackButton(
    private val onBack: () -> Unit,
    private val navigatingBack: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val onClick = remember(onBack) {
            {
                // Ignore repeated taps once navigation back has started.
                if (!navigatingBack.value) {
                    // Nothing here clears the flag, so after one accepted tap every later tap is
                    // ignored.
                    navigatingBack.value = true
                    onBack()
                }
            }
        }
        IconButton(
            onClick = onClick,
            enabled = !navigatingBack.value,
            content = {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            },
        )
    }
}
