/*
 * Draws one lazy-list stat card for the total message count, reading the shared stats state
 * through statsOf on each composition.
 */
package com.calrodor.qun.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.runtime.Composable
import com.calrodor.qun.data.models.AdminStats

internal class StatTotalMessagesItem(
    private val statsState: androidx.compose.runtime.MutableState<AdminStats?>
) {
    @Composable
    operator fun invoke(it: androidx.compose.foundation.lazy.LazyItemScope) {
        val stats = statsOf(statsState)
        // While stats is still null the safe calls yield null, so the card shows a dash in place
        // of a number.
        StatCard("总消息数", stats?.total_messages?.toString() ?: "-", Icons.Default.ChatBubble)
    }
}
