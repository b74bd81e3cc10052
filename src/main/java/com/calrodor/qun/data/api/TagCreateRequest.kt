/*
 * Holds the fields for a new tag; only name must be given, while color and sort_order fall back to
 * defaults.
 */
package com.calrodor.qun.data.api

data class TagCreateRequest(
    val name: String,
    val color: String = "#666666",
    val sort_order: Int = 0
)
