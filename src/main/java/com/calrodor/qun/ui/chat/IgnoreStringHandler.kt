/*
 * Takes any string and discards it, doing nothing else.
 */
package com.calrodor.qun.ui.chat

internal object IgnoreStringHandler : (String) -> Unit {
    override fun invoke(v: String) {}
}
