/*
 * Renders the district at a lazy-list index as a row, selected when its id equals the current
 * district's id, and gives it a remembered click action that reports that district to onSelect.
 */
package com.calrodor.qun.ui.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.calrodor.qun.data.models.District

private class DistrictItemContent(
    private val items: List<District>,
    private val currentDistrict: District,
    private val onSelect: (District) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val district = items[index]
        val selected = currentDistrict.id == district.id
        // Keyed on onSelect and district, so recomposition reuses the same action until either one
        // changes.
        val onClick = remember(onSelect, district) { DistrictSelectAction2(onSelect, district) }
        DistrictListItem(
            district = district,
            selected = selected,
            onClick = onClick,
        )
    }
}
