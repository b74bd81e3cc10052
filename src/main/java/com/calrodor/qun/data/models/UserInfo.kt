/*
 * Carries one user's profile record as an immutable value with structural equality and copying.
 */
package com.calrodor.qun.data.models

/**
 * Only id, phone and nickname are required; default_district_id and created_at may be null, and
 * every other field falls back to its default.
 */
data class UserInfo(
    val id: Int,
    val phone: String,
    val nickname: String,
    val avatar_url: String = "",
    val user_group: String = "normal",
    val verified_status: Int = 0,
    val verified_remark: String = "",
    val max_create_groups: Int = 1,
    val global_muted: Int = 0,
    val status: Int = 1,
    val default_district_id: Int? = null,
    val created_at: String? = null
)
