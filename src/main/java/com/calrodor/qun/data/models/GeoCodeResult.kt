/*
 * Holds one location lookup result: coordinates and district identifiers are nullable, while the
 * address text fields default to empty strings.
 */
package com.calrodor.qun.data.models

data class GeoCodeResult(
    val lat: Double? = null,
    val lng: Double? = null,
    val address: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val adcode: String? = null,
    val district_id: Int? = null,
    val district_name: String? = null
)
