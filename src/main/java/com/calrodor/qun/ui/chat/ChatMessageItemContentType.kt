package com.calrodor.qun.ui.chat

import com.calrodor.qun.data.models.Message

class ChatMessageItemContentType(
    private val items: List<Message>,
) : (Int) -> Any? {

    // No content type is used; the item is only looked up.
    override fun invoke(i: Int): Any? {
        // Reading the item keeps the index check, so an out-of-range index still throws.
        items[i]
        return null
    }
}
