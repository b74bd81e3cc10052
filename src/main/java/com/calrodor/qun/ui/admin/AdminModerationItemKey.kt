package com.calrodor.qun.ui.admin

/**
 * Maps a list position to its item's key by applying key to that item; the index must be within
 * items.
 */
internal class AdminModerationItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
