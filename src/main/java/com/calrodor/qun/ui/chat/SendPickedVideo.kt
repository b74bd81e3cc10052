/*
 * Sends one picked video URI to the video-sending routine. The group, flags, scroll state and
 * message list are passed through for the callee to update.
 */
package com.calrodor.qun.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.calrodor.qun.data.models.Message
import kotlinx.coroutines.CoroutineScope

suspend fun sendPickedVideo(
    uri: Uri,
    context: Context,
    groupId: Int,
    isUploading: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    messages: MutableState<List<Message>>
) {
    // The URI moves from first to last to match sendVideoMessage's parameter order.
    sendVideoMessage(
        context, groupId, isUploading,
        scope, listState, loading, messages, uri
    )
}
