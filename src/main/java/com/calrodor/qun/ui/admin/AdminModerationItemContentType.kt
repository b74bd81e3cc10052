/*
 * Turns an index into a content type by applying contentType to items[index].
 */
package com.calrodor.qun.ui.admin

internal class AdminModerationItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
