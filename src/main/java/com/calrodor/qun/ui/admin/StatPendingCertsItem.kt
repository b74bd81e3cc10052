/*
 * Draws one lazy-list stat card for the count of pending certifications, reading the shared stats
 * state through statsOf on each composition.
 */
package com.calrodor.qun.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PendingActions
import androidx.compose.runtime.Composable
import com.calrodor.qun.data.models.AdminStats

internal class StatPendingCertsItem(
    private val statsState: androidx.compose.runtime.MutableState<AdminStats?>
) {
    @Composable
    operator fun invoke(it: androidx.compose.foundation.lazy.LazyItemScope) {
        val stats = statsOf(statsState)
        // While stats is still null the safe calls yield null, so the card shows a dash in place
        // of a number.
        StatCard("待审认证", stats?.pending_certs?.toString() ?: "-", Icons.Default.PendingActions)
    }
}
