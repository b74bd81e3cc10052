/*
 * Carries a latitude/longitude pair as the body of the reverse-geocode request.
 */
package com.calrodor.qun.data.api

data class ReverseGeoCodeRequest(
    val lat: Double,
    val lng: Double
)
