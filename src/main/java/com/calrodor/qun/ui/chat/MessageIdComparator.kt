package com.calrodor.qun.ui.chat

import com.calrodor.qun.data.models.Message

/**
 * Items must be Message instances; any other type throws ClassCastException. Orders ascending by
 * id.
 */
class MessageIdComparator<T> : Comparator<T> { override fun compare(first: T, second: T): Int = compareValues((first as Message).id, (second as Message).id) }
