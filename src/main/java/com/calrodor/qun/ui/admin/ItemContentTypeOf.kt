/*
 * Adapts a per-user content-type function to an index-based one by reading items[index].
 */
package com.calrodor.qun.ui.admin

import com.calrodor.qun.data.models.UserInfo

internal class ItemContentTypeOf(private val contentType: (UserInfo) -> Any?, private val items: List<UserInfo>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
