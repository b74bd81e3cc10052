/*
 * Binds one district to onSelect so that a no-argument call reports that district.
 */
package com.calrodor.qun.ui.group

import com.calrodor.qun.data.models.District

internal class DistrictSelectAction(
    private val onSelect: (District) -> Unit,
    private val district: District,
) : () -> Unit {
    override fun invoke() {
        onSelect(district)
    }
}
