/*
 * Supplies the text of the mute toggle button in the primary color: the unmute label when the user
 * is already muted, otherwise the mute label.
 */
package com.calrodor.qun.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 禁言/解除禁言按钮的 TextButton 内容 */
internal class MuteButtonLabel(private val isMuted: Boolean) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(if (isMuted) "解除禁言" else "禁言", color = MaterialTheme.colorScheme.primary)
    }
}
