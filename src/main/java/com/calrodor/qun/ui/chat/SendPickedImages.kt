/*
 * Sends a picked list of image URIs to the image-sending routine. The group id, upload and loading
 * flags, list scroll state and message list are passed through so the callee can update them.
 */
package com.calrodor.qun.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.calrodor.qun.data.models.Message
import kotlinx.coroutines.CoroutineScope

suspend fun sendPickedImages(
    uris: List<Uri>,
    context: Context,
    groupId: Int,
    isUploading: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
) {
    // The arguments are passed unchanged, except that the URI list moves from first to last to
    // match sendImageMessage's parameter order.
    sendImageMessage(
        context,
        groupId,
        isUploading,
        scope,
        listState,
        loading,
        messages,
        uris
    )
}
