/*
 * Renders one row of the group chat list: an optional centered timestamp, then a MessageBubble for
 * the message at the given index. The shared MutableState holders passed to the constructor are
 * read for the current display values. They are also handed to small action objects, so taps
 * inside the bubble write back to screen-level state such as dialogs, viewers, loading and the
 * message list.
 */
package com.calrodor.qun.ui.chat

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrodor.qun.data.models.Message
import com.calrodor.qun.ui.home.formatMessageTime
import kotlinx.coroutines.CoroutineScope

/** LazyListScope.itemsIndexed 的 item 内容：时间分隔 + 消息气泡 */
class GroupChatItemContent(
    private val items: List<Message>,
    private val isAdmin: Boolean,
    private val scope: CoroutineScope,
    private val groupId: Int,
    private val context: Context,
    private val listState: LazyListState,
    private val messagesDelegate: MutableState<List<Message>>,
    private val myUserIdDelegate: MutableState<String?>,
    private val chatFontSizeDelegate: MutableState<Float>,
    private val selectedMsgUserDelegate: MutableState<Message?>,
    private val showMuteDialogDelegate: MutableState<Boolean>,
    private val isSearchingDelegate: MutableState<Boolean>,
    private val searchQueryDelegate: MutableState<String>,
    private val viewerImagesDelegate: MutableState<List<String>>,
    private val viewerInitialIndexDelegate: MutableIntState,
    private val showImageViewerDelegate: MutableState<Boolean>,
    private val playingVideoUrlDelegate: MutableState<String?>,
    private val showVideoPlayerDelegate: MutableState<Boolean>,
    private val loadingDelegate: MutableState<Boolean>
) {
    /**
     * Called with the scope and index from itemsIndexed. idx must be valid in items, and for idx >
     * 0, idx - 1 must also be valid in messagesDelegate.value.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        idx: Int
    ) {
        val message = items[idx]
        // For idx > 0 the previous timestamp is read from this list rather than from items.
        val messageList = messagesDelegate.value

        // 首条消息或与上一条消息满足 shouldShowTime 时显示时间
        val showTime = if (idx == 0) true else shouldShowTime(messageList[idx - 1].created_at, message.created_at)
        if (showTime) {
            Text(
                text = formatMessageTime(message.created_at),
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.outline,
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentWidth(Alignment.CenterHorizontally)
                    .padding(bottom = 6.dp)
            )
        }
        // Ids are compared as strings. A message with no user gives the string "null", so it is
        // not treated as mine unless the stored id is that same string.
        val isMe = message.user?.id.toString() == myUserIdDelegate.value
        val myUserId = myUserIdDelegate.value
        val chatFontSize = chatFontSizeDelegate.value
        // 管理员可对他人的消息发起禁言
        val handleMuteClick: (() -> Unit)? = if (isAdmin && message.user?.id.toString() != myUserIdDelegate.value) {
            // Keyed on message, so the same handler object survives recompositions until this row
            // shows a different message.
            remember(message) {
                SelectMessageAction(message, selectedMsgUserDelegate, showMuteDialogDelegate)
            }
        } else {
            null
        }
        val isSearching = isSearchingDelegate.value
        val searchQuery = searchQueryDelegate.value
        // The viewer, player, select and font-size handlers are remembered without keys, so each
        // row slot creates them once. The delete and report handlers are rebuilt whenever their
        // captured scope, message, group, context or list state changes.
        MessageBubble(
            msg = message,
            isMe = isMe,
            myUserId = myUserId,
            isGroupAdmin = isAdmin,
            chatFontSize = chatFontSize,
            onMuteClick = handleMuteClick,
            onOpenImageViewer = remember { ImageViewerOpener(viewerImagesDelegate, viewerInitialIndexDelegate, showImageViewerDelegate) },
            onOpenVideoPlayer = remember { PlayVideoRequestHandler(playingVideoUrlDelegate, showVideoPlayerDelegate) },
            onStartSelect = remember { IgnoreStringHandler },
            onDeleteClick = remember(scope, message, groupId, context, listState) {
                DeleteMessageAction(scope, message, groupId, context, listState, loadingDelegate, messagesDelegate)
            },
            onReportClick = remember(scope, message, context) { ReportMessageAction(scope, message, context) },
            onFontSizeChange = remember { ChatFontSizeHandler(chatFontSizeDelegate) },
            isSearching = isSearching,
            searchQuery = searchQuery
        )
    }
}
