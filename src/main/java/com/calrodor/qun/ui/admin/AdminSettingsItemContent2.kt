/*
 * Renders one admin settings list row from the index the lazy list passes in. The code decides
 * whether the composer may skip the row, keeps one row action from adminSettingsRowAction2 per
 * coroutine scope instance, and hands that action with the indexed ConfigItem to ConfigItemRow.
 */
package com.calrodor.qun.ui.admin

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.calrodor.qun.data.models.ConfigItem
import kotlinx.coroutines.CoroutineScope

private class AdminSettingsItemContent2(
    private val items: List<ConfigItem>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val configsDelegate: MutableState<List<ConfigItem>>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        thisItem: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var newChanged = changed
        // Bits the caller left unset are filled in here: 4 or 2 for a changed or unchanged
        // thisItem, and 32 or 16 for index.
        if (changed and 0xe == 0) {
            newChanged = newChanged or if (composer.changed(thisItem)) 4 else 2
        }
        if (changed and 0x70 == 0) {
            newChanged = newChanged or if (composer.changed(index)) 32 else 16
        }
        // Example: with 0x80 from the caller and neither argument changed, newChanged is 0x92, the
        // masked value still equals 0x92, and a skipping composer jumps to the group end without
        // opening the groups below.
        if ((newChanged and 0x2db) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                newChanged,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
            )
        }
        composer.startReplaceableGroup(13865818)
        // The row action is remembered until the coroutine scope instance changes
        composer.startReplaceableGroup(693185432)
        val scopeChanged = composer.changedInstance(coroutineScope)
        var remembered = composer.rememberedValue()
        // The remembered action is rebuilt only on first composition, when the slot holds
        // Composer.Empty, or when the scope object differs from the one seen last time.
        if (scopeChanged || remembered === Composer.Empty) {
            remembered = adminSettingsRowAction2(coroutineScope, configsDelegate)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onConfigChanged = remembered as () -> Unit
        composer.endReplaceableGroup()
        ConfigItemRow(
            item = items[index],
            context = context,
            coroutineScope = coroutineScope,
            onConfigChanged = onConfigChanged,
            composer = composer,
            changed = newChanged.and(0xe).shr(3).and(0xe)
        )
        composer.endReplaceableGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
