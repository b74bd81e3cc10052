/*
 * Draws the total-users stat card inside a lazy list item. It reads statsDelegate during
 * composition, so a later write, such as the one made by adminStatsTabLaunch, makes this item
 * recompose with the new count.
 */
package com.calrodor.qun.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.calrodor.qun.data.models.AdminStats

internal class AdminStatsTabItem(
    private val statsDelegate: MutableState<AdminStats?>,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        thisItem: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Example: changed = 0x10 masks to 0x10, so a skipping composer skips the card; changed =
        // 0x11 masks to 0x11 and the card is drawn.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                27160633,
                changed,
                -1,
                "com.calrodor.qun.ui.admin.AdminStatsTab.<anonymous>.<anonymous>.<anonymous> (AdminPanel.kt:84)"
            )
        }
        // Reading value here subscribes this item to changes of the state.
        val stats = statsDelegate.value
        StatCard(
            label = "总用户数",
            value = stats?.total_users?.toString() ?: "-",
            icon = Icons.Default.People,
            composer = composer,
            changed = 6
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
