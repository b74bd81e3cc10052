/*
 * Draws one lazy-list stat card for the active group count, reading the shared stats state through
 * statsOf on each composition.
 */
package com.calrodor.qun.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupWork
import androidx.compose.runtime.Composable
import com.calrodor.qun.data.models.AdminStats

internal class StatActiveGroupsItem(
    private val statsState: androidx.compose.runtime.MutableState<AdminStats?>
) {
    @Composable
    operator fun invoke(it: androidx.compose.foundation.lazy.LazyItemScope) {
        val stats = statsOf(statsState)
        // While stats is still null the safe calls yield null, so the card shows a dash in place
        // of a number.
        StatCard("活跃群", stats?.active_groups?.toString() ?: "-", Icons.Default.GroupWork)
    }
}
