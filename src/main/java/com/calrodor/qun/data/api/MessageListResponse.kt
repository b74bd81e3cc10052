/*
 * Wraps a page of AdminMessage items with a total count, a page number and a has_more flag.
 */
package com.calrodor.qun.data.api

import com.calrodor.qun.data.models.AdminMessage

data class MessageListResponse(
    val list: List<AdminMessage>,
    val total: Int,
    val page: Int,
    val has_more: Boolean,
)
