/*
 * Renders one row of the admin settings lazy list. The lazy list calls invoke with an index, and
 * the code first decides whether this pass can be skipped. It then remembers a row action built
 * from the coroutine scope and the config state, and passes that action with items[index] to
 * ConfigItemRow.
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

internal class AdminSettingsItemContent(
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
        // The composer compares thisItem only when the caller left these bits zero, adding 4 if it
        // changed and 2 if not; the index check below does the same with 32 and 16.
        if (changed and 0xe == 0) {
            newChanged = newChanged or if (composer.changed(thisItem)) 4 else 2
        }
        if (changed and 0x70 == 0) {
            newChanged = newChanged or if (composer.changed(index)) 32 else 16
        }
        // Example: changed = 0x80 with thisItem and index unchanged gives 0x80|2|16 = 0x92, which
        // the 0x2db mask keeps intact, so a skipping composer returns here before any group is
        // started.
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
        composer.startReplaceableGroup(13670394)
        // The row action is remembered until the coroutine scope instance changes
        composer.startReplaceableGroup(693179128)
        val scopeChanged = composer.changedInstance(coroutineScope)
        var remembered = composer.rememberedValue()
        // Composer.Empty means nothing is stored yet, so the action is built on first composition
        // and reused until changedInstance sees a different coroutineScope object.
        if (scopeChanged || remembered === Composer.Empty) {
            remembered = adminSettingsRowAction(coroutineScope, configsDelegate)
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
