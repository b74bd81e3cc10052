/*
 * Draws one chat message as a row, aligned right for the user's own messages and left, with an
 * initial avatar, for others. msg.type chooses the body: image thumbnails and a video cover pass
 * their taps to the viewer and player callbacks, and any other type renders content as text with
 * search matches highlighted. A long press sends the text to onStartSelect and opens a menu whose
 * entries depend on isMe, isGroupAdmin and onMuteClick. Its font size entry opens a dialog that is
 * handed onFontSizeChange.
 */
package com.calrodor.qun.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.calrodor.qun.data.models.Message
import com.calrodor.qun.data.store.ChatFontSize

/**
 * One chat message: sender, role tag, then text, image thumbnails or a video cover. A long press
 * opens the actions its callbacks offer; onDeleteClick deletes and onReportClick reports.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    msg: Message,
    isMe: Boolean,
    myUserId: String?,
    isGroupAdmin: Boolean,
    chatFontSize: Float,
    onMuteClick: (() -> Unit)?,
    onOpenImageViewer: (List<String>, Int) -> Unit,
    onOpenVideoPlayer: (String, String?) -> Unit,
    onStartSelect: (String) -> Unit,
    onDeleteClick: () -> Unit,
    onReportClick: () -> Unit,
    onFontSizeChange: (Float) -> Unit,
    isSearching: Boolean,
    searchQuery: String
) {
    // The menu and dialog flags belong to this bubble and are remembered, so they last only while
    // it stays composed.
    val showMenu = remember { mutableStateOf(false) }
    val showFontPicker = remember { mutableStateOf(false) }
    val fontScope = rememberCoroutineScope()
    val sender = msg.user
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start
    ) {
        // Only others' messages get the avatar, showing the nickname's first character or "?" when
        // there is no sender or nickname; an empty nickname gives an empty circle.
        if (!isMe) {
            Box(Modifier.size(36.dp).background(Color(0xFF8FA3B8), CircleShape), contentAlignment = Alignment.Center) {
                Text(sender?.nickname?.take(1) ?: "?", color = Color.White)
            }
            Spacer(Modifier.width(8.dp))
        }
        Column(horizontalAlignment = if (isMe) Alignment.End else Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(sender?.nickname ?: "", fontSize = 12.sp, color = Color.Gray)
                sender?.role_tag?.let { tag ->
                    val tagColor = try { Color(android.graphics.Color.parseColor(sender.role_color ?: "#FF9800")) } catch (_: Exception) { Color(0xFFFF9800) }
                    Spacer(Modifier.width(4.dp))
                    Surface(shape = RoundedCornerShape(4.dp), color = tagColor) {
                        Text(tag, fontSize = 10.sp, color = Color.White, modifier = Modifier.padding(horizontal = 4.dp))
                    }
                }
            }
            // onClick is empty, so a tap does nothing; a long press first passes the content to
            // onStartSelect and then opens the menu anchored in this Box.
            Box(modifier = Modifier.padding(top = 2.dp).combinedClickable(onClick = {}, onLongClick = {
                onStartSelect(msg.content)
                showMenu.value = true
            })) {
                // Only "image" and "video" are special; any other type, including unknown ones,
                // shows content as text.
                when (msg.type) {
                    "image" -> Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // One 100 dp thumbnail per url; a tap passes the whole list and that
                        // index, so tapping the second of three gives (urls, 1). An empty list
                        // draws nothing.
                        msg.image_urls.forEachIndexed { i, url ->
                            AsyncImage(
                                model = url, contentDescription = "图片${i + 1}", contentScale = ContentScale.Crop,
                                modifier = Modifier.size(100.dp).clip(RoundedCornerShape(6.dp)).background(Color.LightGray)
                                    .clickable { onOpenImageViewer(msg.image_urls, i) }
                            )
                        }
                    }
                    "video" -> Box(
                        modifier = Modifier.size(160.dp, 110.dp).clip(RoundedCornerShape(6.dp)).background(Color.Black)
                            .clickable { onOpenVideoPlayer(msg.video_url, msg.video_cover) },
                        contentAlignment = Alignment.Center
                    ) {
                        // The cover is drawn only when non-blank; the play icon comes later in the
                        // Box, so it is drawn on top.
                        if (msg.video_cover.isNotBlank()) AsyncImage(model = msg.video_cover, contentDescription = null, contentScale = ContentScale.Crop)
                        Icon(Icons.Default.PlayArrow, contentDescription = "播放视频", tint = Color.White, modifier = Modifier.size(40.dp))
                    }
                    else -> Surface(shape = RoundedCornerShape(6.dp), color = if (isMe) Color(0xFF95EC69) else Color.White) {
                        val text = buildAnnotatedString {
                            // The query is trimmed and matched case-insensitively, and each search
                            // starts after the previous match, so matches never overlap. For
                            // content "abcABC" and query "bc" the pieces are a, [bc], A, [BC] and
                            // an empty tail. With no match, or when not searching, the whole
                            // content is appended plain.
                            val query = searchQuery.trim()
                            var start = 0
                            // While searching, each match of the query is marked.
                            while (isSearching && query.isNotEmpty()) {
                                val at = msg.content.indexOf(query, start, ignoreCase = true)
                                if (at < 0) break
                                append(msg.content.substring(start, at))
                                withStyle(SpanStyle(background = Color(0xFFFFEB3B))) { append(msg.content.substring(at, at + query.length)) }
                                start = at + query.length
                            }
                            append(msg.content.substring(start))
                        }
                        Text(text, fontSize = chatFontSize.sp, color = Color(0xFF1A1A1A), modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp))
                    }
                }
                DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                    // Delete is offered only on the user's own messages or to group admins; report
                    // always appears; mute appears only when the caller passed a callback.
                    if (isMe || isGroupAdmin) {
                        DropdownMenuItem(text = { Text("删除") }, onClick = { showMenu.value = false; onDeleteClick() })
                    }
                    DropdownMenuItem(text = { Text("举报") }, onClick = { showMenu.value = false; onReportClick() })
                    if (onMuteClick != null) {
                        DropdownMenuItem(text = { Text("禁言") }, onClick = { showMenu.value = false; onMuteClick() })
                    }
                    // Font size closes the menu and opens the picker dialog below.
                    DropdownMenuItem(text = { Text("字体大小") }, onClick = { showMenu.value = false; showFontPicker.value = true })
                }
            }
        }
    }
    // The current size goes through ChatFontSize.fromSize to pick the shown option; the close
    // button only hides the dialog.
    if (showFontPicker.value) {
        AlertDialog(
            onDismissRequest = { showFontPicker.value = false },
            title = { Text("聊天字体大小") },
            text = { FontSizeOptions(ChatFontSize.fromSize(chatFontSize), onFontSizeChange, fontScope, showFontPicker).Content() },
            confirmButton = { TextButton(onClick = { showFontPicker.value = false }) { Text("关闭") } }
        )
    }
}
