/*
 * Sender profile held by Message.user; role tag and role color are optional.
 */
package com.calrodor.qun.data.models

data class SenderInfo(
    val id: Int,
    val nickname: String,
    val avatar_url: String = "",
    val role_tag: String? = null,
    val role_color: String? = null
)
