/*
 * Gives the content type for a lazy-list index by applying contentType to items[index].
 */
package com.calrodor.qun.ui.admin

import com.calrodor.qun.data.models.ConfigItem

internal class AdminSettingsItemContentType(
    private val contentType: (item: ConfigItem) -> Any?,
    private val items: List<ConfigItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
