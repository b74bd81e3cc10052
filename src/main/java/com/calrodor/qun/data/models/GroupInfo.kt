/*
 * Immutable group record in which only id, name and owner_id must be supplied, and every other
 * field has a default.
 */
package com.calrodor.qun.data.models

/**
 * The is_pinned, is_joined and is_people_life flags are Int values defaulting to 0, status
 * defaults to 1, and the two tag lists default empty.
 */
data class GroupInfo(
    val id: Int,
    val name: String,
    val cover_image: String = "",
    val description: String = "",
    val owner_id: Int,
    val member_count: Int = 0,
    val message_count: Int = 0,
    val status: Int = 1,
    val created_at: String? = null,
    val tag_ids: List<Int> = emptyList(),
    val tag_names: List<String> = emptyList(),
    val owner_nickname: String? = null,
    val latest_message: String? = null,
    val lm_time: String? = null,
    val unread_count: Int = 0,
    val is_pinned: Int = 0,
    val pinned_at: String? = null,
    val is_joined: Int = 0,
    val is_people_life: Int = 0,
    val group_no: String? = null,
    val invite_code: String? = null
)
