/*
 * Turns an index into a content type by looking up the district in items.
 */
package com.calrodor.qun.ui.group

import com.calrodor.qun.data.models.District

private class DistrictItemContentTypeAt2(
    private val contentType: (District) -> Any?,
    private val items: List<District>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
