/*
 * Carries one district_id, which the type allows to be null.
 */
package com.calrodor.qun.data.api

data class DistrictUpdateRequest(
    val district_id: Int?,
)
