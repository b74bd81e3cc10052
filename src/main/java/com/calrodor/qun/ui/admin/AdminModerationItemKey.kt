/*
 * Adapts a per-message key function to an index lookup, so invoke(i) returns key(items[i]).
 */
package com.calrodor.qun.ui.admin

import com.calrodor.qun.data.models.AdminMessage

internal class AdminModerationItemKey(
    private val key: (AdminMessage) -> Any,
    private val items: List<AdminMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
