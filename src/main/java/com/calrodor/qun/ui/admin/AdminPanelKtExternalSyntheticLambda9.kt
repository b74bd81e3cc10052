package com.calrodor.qun.ui.admin

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Captures the panel's states, scope and context so the list content can be built later with the
 * LazyListScope it is given.
 */
public class AdminPanelKtExternalSyntheticLambda9(
    public val state1: MutableState<*>,
    public val scope: CoroutineScope,
    public val context: Context,
    public val state2: MutableState<*>,
    public val state3: MutableState<*>,
    public val state4: MutableState<*>,
    public val state5: MutableState<*>,
    public val state6: MutableState<*>,
    public val state7: MutableState<*>,
) : (LazyListScope) -> Unit {
    public override operator fun invoke(listScope: LazyListScope) {
        // All states are MutableState<*>, so the compiler will not catch swapped arguments; the
        // order must match adminPanelListContent's parameters.
        adminPanelListContent(state1, scope, context, state2, state3, state4, state5, state6, state7, listScope)
    }
}
