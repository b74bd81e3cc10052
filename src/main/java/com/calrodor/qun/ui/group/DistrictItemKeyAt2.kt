/*
 * Turns an index into a key by looking up the district in items.
 */
package com.calrodor.qun.ui.group

import com.calrodor.qun.data.models.District

private class DistrictItemKeyAt2(
    private val key: (District) -> Any,
    private val items: List<District>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
