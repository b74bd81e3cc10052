/*
 * Forwards each font size, in sp, to setChatFontSize along with the held chatFontSize state.
 */
package com.calrodor.qun.ui.chat

import androidx.compose.runtime.MutableState

internal class ChatFontSizeHandler(
    private val chatFontSize: MutableState<Float>,
) : (Float) -> Unit {

    override fun invoke(sp: Float) {
        setChatFontSize(chatFontSize, sp)
    }
}
