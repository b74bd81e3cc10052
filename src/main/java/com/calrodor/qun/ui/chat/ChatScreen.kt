/*
 * Shows one group's chat by keeping every piece of state in remembered MutableState objects and
 * passing those same instances to the item, top bar, bottom bar and media picker builders, which
 * read and write them. On entry it loads the user id, font size, group name and members, starts a
 * message load and marks the group read. A coroutine then reloads messages every three seconds.
 * loadMessages replaces the message list and scrolls to the end when the last id changes, while
 * shouldShowTime and parseChatTime decide time headers.
 */
package com.calrodor.qun.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import androidx.navigation.NavController
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.models.Member
import com.calrodor.qun.data.models.Message
import com.calrodor.qun.data.store.ChatFontSize
import com.calrodor.qun.data.store.SettingsStore
import com.calrodor.qun.data.store.TokenStore
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Gap between two messages above which the later one gets a time header again. */
private const val TIME_HEADER_GAP_MS = 5 * 60 * 1000L

/**
 * One group's chat: owns the states that the ui/chat parts take and joins them. Messages are
 * polled while the screen is shown.
 */
@Composable
fun ChatScreen(navController: NavController, groupId: Int) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val messages = remember { mutableStateOf<List<Message>>(emptyList()) }
    val members = remember { mutableStateOf<List<Member>>(emptyList()) }
    val myMember = remember { mutableStateOf<Member?>(null) }
    val myUserId = remember { mutableStateOf<String?>(null) }
    val groupName = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val inputText = remember { mutableStateOf("") }
    val chatFontSize = remember { mutableStateOf(ChatFontSize.STANDARD.size) }
    val selectedMsgUser = remember { mutableStateOf<Message?>(null) }
    val showMuteDialog = remember { mutableStateOf(false) }
    val isSearching = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val searchFocusRequester = remember { FocusRequester() }
    val isNavigatingBack = remember { mutableStateOf(false) }
    val showMediaPicker = remember { mutableStateOf(false) }
    val isUploading = remember { mutableStateOf(false) }
    val viewerImages = remember { mutableStateOf<List<String>>(emptyList()) }
    val viewerInitialIndex = remember { mutableIntStateOf(0) }
    val showImageViewer = remember { mutableStateOf(false) }
    val playingVideoUrl = remember { mutableStateOf<String?>(null) }
    val showVideoPlayer = remember { mutableStateOf(false) }
    val pollingJobRef = remember { Ref.ObjectRef<Job?>() }

    // Only the roles "owner" and "admin" count as managers; a null member (not loaded yet or not
    // found) gives false.
    val isAdmin = myMember.value?.role == "owner" || myMember.value?.role == "admin"
    // A blank query shows every message even while searching; otherwise each message's content
    // gets a case-insensitive substring test.
    val filteredMessages = if (isSearching.value && searchQuery.value.isNotBlank()) {
        messages.value.filter { it.content.contains(searchQuery.value, ignoreCase = true) }
    } else {
        messages.value
    }

    // Keyed on groupId, so it reruns for another group. Each request swallows its own failure, so
    // a failed detail call still lets members and messages load.
    LaunchedEffect(groupId) {
        myUserId.value = TokenStore.getUserId()
        chatFontSize.value = SettingsStore.getFontSize()
        try {
            val r = QunApiClient.api.getGroupDetail(groupId)
            if (r.isSuccessful) r.body()?.data?.let { groupName.value = it.name }
        } catch (_: Exception) {}
        try {
            val r = QunApiClient.api.getMembers(groupId)
            r.body()?.data?.let { list ->
                members.value = list
                // Matches user_id as text against the stored id; while myUserId is null nothing
                // matches, myMember stays null and isAdmin stays false.
                myMember.value = list.firstOrNull { it.user_id.toString() == myUserId.value }
            }
        } catch (_: Exception) {}
        // loadMessages only launches a coroutine, so markGroupRead is sent without waiting for the
        // messages to arrive.
        loadMessages(scope, groupId, listState, loading, messages)
        try { QunApiClient.api.markGroupRead(groupId) } catch (_: Exception) {}
    }
    // Keyed on the flag, so focus is requested each time searching turns on and nothing happens
    // when it turns off.
    LaunchedEffect(isSearching.value) { if (isSearching.value) searchFocusRequester.requestFocus() }
    DisposableEffect(groupId) {
        // The loop waits before each load, so the first poll comes three seconds after the effect
        // starts. Each poll's fetch is launched into scope by loadMessages, not into this job.
        pollingJobRef.element = scope.launch {
            while (true) {
                delay(3000)
                loadMessages(scope, groupId, listState, loading, messages)
            }
        }
        // The returned object is the effect's dispose result and receives the ref holding the
        // polling job.
        PollingJobDisposer(pollingJobRef)
    }

    val itemContent = GroupChatItemContent(
        filteredMessages, isAdmin, scope, groupId, context, listState, messages, myUserId, chatFontSize,
        selectedMsgUser, showMuteDialog, isSearching, searchQuery, viewerImages, viewerInitialIndex,
        showImageViewer, playingVideoUrl, showVideoPlayer, loading
    )
    Scaffold(
        topBar = {
            GroupChatTopBarContent(
                isSearching, filteredMessages, searchQuery, searchFocusRequester,
                onBack = { navController.popBackStack() }, isNavigatingBack, members, groupName,
                onGroupInfo = { navController.navigate("group_info/$groupId") }
            )
        },
        bottomBar = {
            GroupChatSurfaceContent(scope, groupId, listState, context, showMediaPicker, isUploading, inputText, loading, messages)()
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).background(Color(0xFFEDEDED)),
            state = listState,
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Items are keyed by message id, so ids must be unique within filteredMessages because
            // Compose rejects duplicate keys. idx indexes filteredMessages, not the full list.
            items(
                count = filteredMessages.size,
                key = ChatMessageItemKey({ _, m -> m.id }, filteredMessages),
                contentType = ChatMessageItemContentType(filteredMessages)
            ) { idx -> Column { itemContent(this@items, idx) } }
        }
    }

    // Shown only while the flag is set and a message is selected; dismissing clears only the flag
    // and leaves selectedMsgUser as it was.
    if (showMuteDialog.value && selectedMsgUser.value != null) {
        val target = selectedMsgUser.value!!
        // Muted means the member whose user_id equals the sender's id has muted == 1; a sender
        // with no matching member counts as not muted.
        val isMuted = members.value.firstOrNull { it.user_id == target.user?.id }?.muted == 1
        // The confirm button runs muteUserAction in scope with the muted state computed above and
        // the member, user and dialog states it may update.
        AlertDialog(
            onDismissRequest = { showMuteDialog.value = false },
            title = { Text("禁言管理") },
            text = { Text(target.user?.nickname ?: "") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { muteUserAction(target, isMuted, groupId, context, members, myUserId, myMember, showMuteDialog) }
                }) { MuteButtonLabel(isMuted)(this) }
            },
            dismissButton = { TextButton(onClick = { showMuteDialog.value = false }) { Text("取消") } }
        )
    }
    // Composed on every pass; it receives showMediaPicker and the same loading and messages states
    // that loadMessages writes.
    ChatMediaPicker(showMediaPicker, context, groupId, isUploading, scope, listState, loading, messages)
    if (showImageViewer.value) ImageViewer(viewerImages.value, viewerInitialIndex.intValue) { showImageViewer.value = false }
    // Closing sets only showVideoPlayer to false, and playingVideoUrl keeps the last url. With a
    // null url nothing is shown even when the flag is set.
    if (showVideoPlayer.value) playingVideoUrl.value?.let { VideoPlayer(it) { setShowVideoPlayer(showVideoPlayer, false) } }
}

/** Loads the latest messages in id order; the list scrolls to the newest when one arrived. */
fun loadMessages(
    scope: CoroutineScope,
    groupId: Int,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    messages: MutableState<List<Message>>
) {
    // Returns at once and the work runs in scope, so overlapping calls such as the initial load
    // and a poll can run at the same time.
    scope.launch {
        loading.value = true
        try {
            val resp = QunApiClient.api.getMessages(groupId)
            val list = resp.body()?.data?.list
            if (resp.isSuccessful && list != null) {
                val sorted = list.sortedWith(MessageIdComparator())
                // Compares only the last ids: an old last id of 41 and a new one of 42 gives true.
                // Two empty lists compare null to null and give false, and a removed last message
                // also counts as new.
                val hasNew = sorted.lastOrNull()?.id != messages.value.lastOrNull()?.id
                messages.value = sorted
                if (hasNew && sorted.isNotEmpty()) listState.scrollToItem(sorted.size - 1)
            }
        } catch (_: Exception) {}
        // Reset after the try, so a request that throws also clears loading.
        loading.value = false
    }
}

/** A time header is shown when the message came more than five minutes after the previous one. */
fun shouldShowTime(prev: String?, cur: String?): Boolean {
    val before = parseChatTime(prev) ?: return true
    val now = parseChatTime(cur) ?: return false
    // The test is strictly greater, so a gap of exactly 300000 ms gives false and 300001 ms gives
    // true. A current time earlier than the previous one gives a negative gap and no header.
    return now - before > TIME_HEADER_GAP_MS
}

/**
 * T becomes a space and the text is cut to 19 characters, so "…T08:15:30.500Z" parses as "…
 * 08:15:30" in the device's default zone and the fraction and zone are dropped. A null input
 * throws at !! and, like any parse error, returns null.
 */
private fun parseChatTime(time: String?): Long? = try {
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time!!.replace("T", " ").take(19))?.time
} catch (_: Exception) {
    null
}

@Composable
internal fun GroupChatScreenInputField(
    scope: CoroutineScope,
    groupId: Int,
    listState: LazyListState,
    context: Context,
    inputText: MutableState<String>,
    loading: MutableState<Boolean>,
    messages: MutableState<List<Message>>
) {
    // Only writes edits into inputText, which the caller owns; at most four lines are shown and
    // the indicator line is hidden.
    TextField(
        value = inputText.value,
        onValueChange = { inputText.value = it },
        placeholder = { Text("输入消息") },
        maxLines = 4,
        modifier = Modifier.fillMaxWidth(),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent
        )
    )
}

@Composable
internal fun GroupChatSearchContent(focusRequester: FocusRequester, searchQuery: MutableState<String>) {
    // The hint and the field share one Box at CenterStart, so the hint sits under the field and is
    // drawn only while the query is empty.
    Box(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
        if (searchQuery.value.isEmpty()) Text("搜索聊天记录", color = Color.Gray, fontSize = 14.sp)
        BasicTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            singleLine = true,
            textStyle = TextStyle(fontSize = 14.sp),
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
        )
    }
}

/**
 * These setters only assign the state; setChatFontSize does not store the size in SettingsStore.
 */
internal fun setChatFontSize(chatFontSize: MutableState<Float>, sp: Float) { chatFontSize.value = sp }

internal fun setPlayingVideoUrl(playingVideoUrl: MutableState<String?>, url: String) { playingVideoUrl.value = url }

internal fun setShowVideoPlayer(showVideoPlayer: MutableState<Boolean>, show: Boolean) { showVideoPlayer.value = show }
