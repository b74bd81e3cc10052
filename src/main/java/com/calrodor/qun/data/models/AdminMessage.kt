/*
 * Holds one message with its sender and group fields; defaults give empty text, zero, null or
 * "text".
 */
package com.calrodor.qun.data.models

data class AdminMessage(
    val id: Int,
    val content: String = "",
    val type: String = "text",
    val created_at: String? = null,
    val user_id: Int = 0,
    val user_nickname: String? = null,
    val user_avatar: String = "",
    val group_id: Int = 0,
    val group_name: String? = null
)
