/*
 * Fixes a district in advance, and each invoke passes it to onSelect.
 */
package com.calrodor.qun.ui.group

import com.calrodor.qun.data.models.District

internal class DistrictSelectAction2(
    private val onSelect: (District) -> Unit,
    private val district: District,
) : () -> Unit {
    override fun invoke() {
        onSelect(district)
    }
}
