/*
 * Immutable district record whose sort_order defaults to zero when omitted.
 */
package com.calrodor.qun.data.models

data class District(
    val id: Int,
    val name: String,
    val adcode: String,
    val province: String,
    val city: String,
    val sort_order: Int = 0
)
