package com.calrodor.qun.ui.chat

import com.calrodor.qun.data.models.Message

/**
 * Orders messages ascending by id.
 */
class MessageIdComparator : Comparator<Message> { override fun compare(first: Message, second: Message): Int = compareValues(first.id, second.id) }
