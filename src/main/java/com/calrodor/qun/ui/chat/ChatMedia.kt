/*
 * Sends and views chat media. ChatMediaPicker registers a launcher for several images and one for
 * a single video, and shows a dialog whose buttons close it before launching one of them. Picked
 * URIs go to sendPickedImages or sendPickedVideo in the given scope. sendImageMessage and
 * sendVideoMessage upload file bytes as multipart, then post a message carrying the returned URLs
 * and reload the group's messages on success, with toasts for failures and isUploading raised
 * throughout. ImageViewer and VideoPlayer are full-screen dialogs for showing received media.
 */
package com.calrodor.qun.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.SurfaceView
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.api.SendMessageRequest
import com.calrodor.qun.data.models.Message
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** The add-media choice: one or more images, or one video, picked through the activity-result API. */
@Composable
internal fun ChatMediaPicker(
    showMediaPicker: MutableState<Boolean>,
    context: Context,
    groupId: Int,
    isUploading: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    messages: MutableState<List<Message>>
) {
    // Both launchers are registered before the early return: the dialog closes before the picker
    // opens, so they must stay in composition to receive the result. An empty list from a
    // cancelled picker sends nothing.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) scope.launch { sendPickedImages(uris, context, groupId, isUploading, scope, listState, loading, messages) }
    }
    // GetContent yields null when the user backs out, and then nothing is sent.
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { sendPickedVideo(uri, context, groupId, isUploading, scope, listState, loading, messages) }
    }
    if (!showMediaPicker.value) return
    AlertDialog(
        onDismissRequest = { showMediaPicker.value = false },
        title = { Text("发送图片/视频") },
        text = {
            Column {
                TextButton(onClick = { showMediaPicker.value = false; imagePicker.launch("image/*") }) { Text("图片") }
                TextButton(onClick = { showMediaPicker.value = false; videoPicker.launch("video/*") }) { Text("视频") }
            }
        },
        confirmButton = { TextButton(onClick = { showMediaPicker.value = false }) { Text("取消") } }
    )
}

/** Uploads one picked file; null after a refused upload, whose message has then been shown. */
private suspend fun uploadPicked(context: Context, bytes: ByteArray, field: String, name: String, video: Boolean): String? {
    val part = MultipartBody.Part.createFormData(field, name, bytes.toRequestBody((if (video) "video/*" else "image/*").toMediaType()))
    // Exceptions from either upload call propagate to the caller's catch.
    val resp = if (video) QunApiClient.api.uploadVideo(part) else QunApiClient.api.uploadImage(part)
    val url = resp.body()?.data?.url
    // Success needs HTTP success, code 0 and a non-null URL; a 2xx reply without a URL counts as
    // refused and shows the server message or a generic upload failure.
    if (resp.isSuccessful && resp.body()?.code == 0 && url != null) return url
    Toast.makeText(context, resp.body()?.message ?: "上传失败", Toast.LENGTH_SHORT).show()
    return null
}

/** Sends a message of the given kind; the list reloads on success. */
private suspend fun sendMediaMessage(
    context: Context, groupId: Int, req: SendMessageRequest, scope: CoroutineScope,
    listState: LazyListState, loading: MutableState<Boolean>, messages: MutableState<List<Message>>
) {
    // Joins the group before sending; any error there is ignored and the send goes ahead.
    try { QunApiClient.api.joinGroup(groupId) } catch (_: Exception) {}
    // Not wrapped here: an exception reaches the caller's catch and shows the network error toast.
    val resp = QunApiClient.api.sendMessage(groupId, req)
    if (resp.isSuccessful && resp.body()?.code == 0) {
        // The reload goes through the chat loadMessages with the list state, so the new message
        // appears only after a refetch.
        loadMessages(scope, groupId, listState, loading, messages)
    } else {
        Toast.makeText(context, resp.body()?.message ?: "发送失败", Toast.LENGTH_SHORT).show()
    }
}

/** Uploads every image, then sends one image message with their URLs; nothing is sent if one fails. */
suspend fun sendImageMessage(
    context: Context,
    groupId: Int,
    isUploading: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    uris: List<Uri>
) {
    // Raised before any I/O and cleared in finally, which also runs for the early returns below.
    isUploading.value = true
    try {
        // Uploads run one after another, in the order of uris.
        val urls = uris.map { uri ->
            val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            // map is inline, so this return leaves sendImageMessage itself: with three images and
            // the second refused, the first stays uploaded and no message is sent.
            uploadPicked(context, bytes, "image", "image.jpg", video = false) ?: return
        }
        // image_urls keeps the picked order.
        sendMediaMessage(context, groupId, SendMessageRequest(image_urls = urls, type = "image"), scope, listState, loading, messages)
    } catch (e: Exception) {
        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
    } finally {
        isUploading.value = false
    }
}

/** Uploads the video, and a first-frame cover where one can be read, then sends a video message. */
suspend fun sendVideoMessage(
    context: Context,
    groupId: Int,
    isUploading: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    uri: Uri
) {
    isUploading.value = true
    try {
        // The whole video is read into memory before the upload.
        val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // A refused video upload returns before any cover work or message.
        val videoUrl = uploadPicked(context, bytes, "video", "video.mp4", video = true) ?: return
        // Reading a frame is best effort; any exception gives a null frame.
        val frame: Bitmap? = try {
            MediaMetadataRetriever().run { setDataSource(context, uri); getFrameAtTime().also { release() } }
        } catch (_: Exception) { null }
        // A null frame or a refused cover upload leaves coverUrl null, and the video message is
        // still sent, without a cover.
        val coverUrl = frame?.let {
            val out = ByteArrayOutputStream()
            // JPEG at quality 80 on the 0 to 100 scale.
            it.compress(Bitmap.CompressFormat.JPEG, 80, out)
            uploadPicked(context, out.toByteArray(), "image", "cover.jpg", video = false)
        }
        sendMediaMessage(context, groupId, SendMessageRequest(video_url = videoUrl, video_cover = coverUrl, type = "video"), scope, listState, loading, messages)
    } catch (e: Exception) {
        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
    } finally {
        isUploading.value = false
    }
}

/** Full-screen viewer of a message's images, opened on the tapped one. */
@Composable
internal fun ImageViewer(images: List<String>, initialIndex: Int, onClose: () -> Unit) {
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The page count comes from images.size, and initialPage selects the tapped image.
        val pagerState = rememberPagerState(initialPage = initialIndex) { images.size }
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                AsyncImage(model = images[page], contentDescription = "查看图片", contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
            }
            // Shows a 1-based position: page 0 of three images reads "1/3".
            Text("${pagerState.currentPage + 1}/${images.size}", color = Color.White, modifier = Modifier.align(Alignment.TopCenter))
            TextButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd)) { Text("关闭", color = Color.White) }
        }
    }
}

/** Plays a video message in a media3 ExoPlayer, released through ExoPlayerDisposable on close. */
@Composable
internal fun VideoPlayer(url: String, onClose: () -> Unit) {
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            val context = androidx.compose.ui.platform.LocalContext.current
            // Keyed on url: a new URL builds a new player, and the DisposableEffect keyed on that
            // player disposes the old one.
            val exoPlayer = remember(url) {
                ExoPlayer.Builder(context).build().apply {
                    setMediaItem(MediaItem.fromUri(url))
                    prepare()
                    // playWhenReady starts playback as soon as the prepared player is ready.
                    playWhenReady = true
                }
            }
            DisposableEffect(exoPlayer) { ExoPlayerDisposable(exoPlayer) }
            // The SurfaceView is created in factory and handed to the player as its video output.
            AndroidView(
                factory = { SurfaceView(it).also { view -> exoPlayer.setVideoSurfaceView(view) } },
                modifier = Modifier.fillMaxSize().semantics { contentDescription = "视频播放器" }
            )
            TextButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd)) { Text("关闭", color = Color.White) }
        }
    }
}
