/*
 * Maps a list index to the key of the district at that index.
 */
package com.calrodor.qun.ui.group

import com.calrodor.qun.data.models.District

private class DistrictItemKeyAt(
    private val key: (District) -> Any,
    private val items: List<District>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
