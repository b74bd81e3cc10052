/*
 * Body for sending a chat message, where every field is nullable and defaults to null.
 */
package com.calrodor.qun.data.api

data class SendMessageRequest(
    val content: String? = null,
    val image_urls: List<String>? = null,
    val video_url: String? = null,
    val video_cover: String? = null,
    val type: String? = null
)
