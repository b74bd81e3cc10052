/*
 * Turns a per-user key function into an index-based one through items[index].
 */
package com.calrodor.qun.ui.admin

import com.calrodor.qun.data.models.UserInfo

internal class ItemKeyOf(private val key: (UserInfo) -> Any, private val items: List<UserInfo>) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
