/*
 * Records one user's membership in a group; muted and is_pinned are Ints defaulting to 0, while
 * timestamps and user may be null.
 */
package com.calrodor.qun.data.models

data class Member(
    val id: Int,
    val group_id: Int,
    val user_id: Int,
    val role: String = "member",
    val muted: Int = 0,
    val is_pinned: Int = 0,
    val pinned_at: String? = null,
    val nickname_in_group: String? = null,
    val joined_at: String? = null,
    val user: UserInfo? = null
)
