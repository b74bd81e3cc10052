/*
 * Draws the row for the district at a lazy-list index, marking it selected when its id matches the
 * current district's id, and wires a remembered DistrictSelectAction as its click handler.
 */
package com.calrodor.qun.ui.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.calrodor.qun.data.models.District

private class DistrictItemContent2(
    private val items: List<District>,
    private val currentDistrict: District,
    private val onSelect: (District) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val district = items[index]
        val selected = currentDistrict.id == district.id
        // The action is rebuilt only when onSelect or district changes, so the row gets a stable
        // click object.
        val onClick = remember(onSelect, district) { DistrictSelectAction(onSelect, district) }
        DistrictListItem(
            district = district,
            selected = selected,
            onClick = onClick,
        )
    }
}
