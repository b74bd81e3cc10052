/*
 * Bundles a list of District values with total, page and limit integers.
 */
package com.calrodor.qun.data.models

data class DistrictListResponse(
    val list: List<District>,
    val total: Int,
    val page: Int,
    val limit: Int
)
