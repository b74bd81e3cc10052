/*
 * Draws one lazy-list stat card for today's message count, reading the shared stats state through
 * statsOf on each composition.
 */
package com.calrodor.qun.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Today
import androidx.compose.runtime.Composable
import com.calrodor.qun.data.models.AdminStats

internal class StatTodayMessagesItem(
    private val statsState: androidx.compose.runtime.MutableState<AdminStats?>
) {
    @Composable
    operator fun invoke(it: androidx.compose.foundation.lazy.LazyItemScope) {
        val stats = statsOf(statsState)
        // While stats is still null the safe calls yield null, so the card shows a dash in place
        // of a number.
        StatCard("今日消息", stats?.today_messages?.toString() ?: "-", Icons.Default.Today)
    }
}
