/*
 * Maps a list index to the content type of the district at that index.
 */
package com.calrodor.qun.ui.group

import com.calrodor.qun.data.models.District

private class DistrictItemContentTypeAt(
    private val contentType: (District) -> Any?,
    private val items: List<District>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
