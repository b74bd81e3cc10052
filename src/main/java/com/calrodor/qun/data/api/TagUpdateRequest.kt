/*
 * Holds optional tag edits; any field the caller leaves out stays null.
 */
package com.calrodor.qun.data.api

data class TagUpdateRequest(
    val name: String? = null,
    val color: String? = null,
    val sort_order: Int? = null,
    val status: Int? = null
)
