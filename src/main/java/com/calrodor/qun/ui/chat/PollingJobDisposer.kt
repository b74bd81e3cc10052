/*
 * Returned from a DisposableEffect, so leaving composition cancels whichever polling job the
 * shared ref holds at that moment.
 */
package com.calrodor.qun.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

class PollingJobDisposer(private val pollingJobRef: Ref.ObjectRef<Job?>) : DisposableEffectResult {
    override fun dispose() {
        pollingJobRef.element?.cancel()
    }
}
