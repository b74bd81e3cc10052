/*
 * One message's content and media; every field but id has a default, and the sender may be null.
 */
package com.calrodor.qun.data.models

data class Message(
    val id: Int,
    val content: String = "",
    val type: String = "text",
    val image_urls: List<String> = emptyList(),
    val video_url: String = "",
    val video_cover: String = "",
    val created_at: String? = null,
    val time_display: String? = null,
    val user: SenderInfo? = null
)
