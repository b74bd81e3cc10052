/*
 * Describes one group member with a role; avatar_url and phone may be null.
 */
package com.calrodor.qun.data.api

data class GroupAdmin(
    val member_id: Int,
    val user_id: Int,
    val role: String,
    val nickname: String,
    val avatar_url: String?,
    val phone: String?,
)
