/*
 * Carries a single user_group string and no other field.
 */
package com.calrodor.qun.data.api

data class GroupUpdateRequest(
    val user_group: String,
)
