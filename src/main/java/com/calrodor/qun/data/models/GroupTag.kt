/*
 * Immutable group tag record; color defaults when omitted at construction.
 */
package com.calrodor.qun.data.models

data class GroupTag(
    val id: Int,
    val name: String,
    val color: String = "#666666",
    val sort_order: Int,
    val status: Int
)
