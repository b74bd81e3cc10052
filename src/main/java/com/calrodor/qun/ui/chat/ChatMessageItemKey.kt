/*
 * Builds an item key by passing the index and its message to key.
 */
package com.calrodor.qun.ui.chat

import com.calrodor.qun.data.models.Message

class ChatMessageItemKey(
    private val key: (Int, Message) -> Any,
    private val items: List<Message>,
) : (Int) -> Any {

    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
