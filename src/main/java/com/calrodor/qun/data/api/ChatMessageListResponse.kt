/*
 * Wraps a page of chat Message items with a hasMore flag and lastId.
 */
package com.calrodor.qun.data.api

import com.calrodor.qun.data.models.Message

data class ChatMessageListResponse(
    val list: List<Message>,
    val hasMore: Boolean,
    val lastId: Int
)
