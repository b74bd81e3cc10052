/*
 * Shows one group's profile and lets the current user act on it according to their role. When
 * first composed for a groupId, it loads the group detail and the member list. It then finds the
 * current user's own Member entry by the stored user id, and that entry's role decides which
 * sections and dialogs appear. Each edit dialog is opened by a boolean state flag and confirmed
 * inside a coroutine on the screen's scope, which calls the API off the main thread and updates
 * the local copy only after the server accepts. A picked cover image goes from the gallery to a
 * decoded bitmap, then a confirm dialog, then an upload, and finally a group update. The file ends
 * with JPEG compression and upload helpers that work on Bitmaps.
 */
package com.calrodor.qun.ui.group

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.calrodor.qun.data.api.GroupAdmin
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.api.TransferOwnerRequest
import com.calrodor.qun.data.api.UpdateGroupRequest
import com.calrodor.qun.data.api.UpdateNicknameRequest
import com.calrodor.qun.data.models.GroupInfo
import com.calrodor.qun.data.models.Member
import com.calrodor.qun.data.store.TokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream

/**
 * 相对路径补全为完整地址
 */
fun resolveAvatarUrl(url: String?): String {
    // Null, empty and whitespace-only input all give an empty string, so image slots get an empty
    // model instead of a partial address.
    if (url.isNullOrBlank()) return ""
    // Any value that begins with "http" (so "https" as well) is returned unchanged. Anything else
    // is appended to the fixed base host with no separator added, so "/img/a.jpg" becomes the host
    // followed by "/img/a.jpg".
    return if (url.startsWith("http")) url else "https://app.example$url"
}

/**
 * Composable for the group profile of groupId. onBack is called from the top bar at most once per
 * screen instance and again after a successful leave. onExit, when given, runs just before that
 * second onBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupInfoScreen(
    groupId: Int,
    onBack: () -> Unit,
    onExit: (() -> Unit)? = null  // 退群成功后通知父页面
) {
    // Coroutines launched from click handlers belong to this composition and are cancelled when
    // the screen leaves it. Code after each withContext resumes here, on the main thread.
    val scope = rememberCoroutineScope()
    // Used for the content resolver when decoding the picked image and as the context for every
    // toast.
    val ctx = LocalContext.current
    var group by remember { mutableStateOf<GroupInfo?>(null) }
    // The MutableState object itself is kept so that the same holder can be passed to
    // GroupMembersItem, which can then read and set the list this screen renders.
    val membersState = remember { mutableStateOf<List<Member>>(emptyList()) }
    var members by membersState
    // Stays null until the member list loads and contains an entry whose user_id equals myId.
    // Every role check below treats null as having no role, so owner and manager sections stay
    // hidden until then.
    val meState = remember { mutableStateOf<Member?>(null) }
    var me by meState
    // Filled from TokenStore by toIntOrNull, so a missing or non-numeric stored id leaves it null,
    // and then me is never found.
    val myIdState = remember { mutableStateOf<Int?>(null) }
    var myId by myIdState
    // 防止重复点击返回
    var isNavigatingBack by remember { mutableStateOf(false) }

    // 对话框状态
    var showNameDialog by remember { mutableStateOf(false) }
    // Seeded from the current group name each time the rename button is pressed, so a cancelled
    // edit does not carry over.
    var nameInput by remember { mutableStateOf("") }
    var showDescDialog by remember { mutableStateOf(false) }
    var descInput by remember { mutableStateOf("") }
    // Both nickname holders are handed to NicknameRowContent, while the dialog that reads them is
    // drawn further down in this function.
    val showNicknameDialogState = remember { mutableStateOf(false) }
    var showNicknameDialog by showNicknameDialogState
    val nicknameInputState = remember { mutableStateOf("") }
    var nicknameInput by nicknameInputState
    var showAdminDialog by remember { mutableStateOf(false) }

    // 封面相关
    var coverBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var showAvatarConfirm by remember { mutableStateOf(false) }

    // 群主或管理员可编辑群资料
    val isManager = me?.role == "owner" || me?.role == "admin"
    // 群昵称优先，降级用注册昵称
    val displayNickname = me?.nickname_in_group?.takeIf { it.isNotEmpty() }
        ?: me?.user?.nickname ?: ""

    // Keyed on groupId, so it runs once per group and runs again if the id changes. myId is set
    // first because the member lookup needs it. Each request has its own try, so a failed detail
    // call does not stop the member load, and failures leave the previous state with no message.
    LaunchedEffect(groupId) {
        myId = TokenStore.getUserId()?.toIntOrNull()
        // Unlike the click handlers, this call is made directly on the effect's coroutine without
        // withContext. group is replaced only when the response body carries data.
        try { val r = QunApiClient.api.getGroupDetail(groupId); if (r.isSuccessful) r.body()?.data?.let { group = it } } catch (_: Exception) {}
        try {
            val r = QunApiClient.api.getMembers(groupId)
            if (r.isSuccessful) {
                val list = r.body()?.data
                if (list != null) {
                    members = list
                    // When myId is null this step is skipped, and me keeps whatever value it had
                    // before.
                    myId?.let { mid -> me = list.find { it.user_id == mid } }
                }
            }
        } catch (_: Exception) {}
    }

    // Opens an external picker and receives its result. A cancelled pick, or one without a data
    // uri, returns early and changes nothing.
    val pickLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uri = result.data?.data ?: return@rememberLauncherForActivityResult
        scope.launch {
            try {
                // Decoding runs on the IO dispatcher. A null stream or undecodable data gives a
                // null bitmap, and no dialog appears.
                val bitmap = withContext(Dispatchers.IO) {
                    ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                }
                // Only a successfully decoded bitmap opens the confirm dialog, and the two state
                // writes happen together on the main thread.
                if (bitmap != null) {
                    coverBitmap = bitmap
                    showAvatarConfirm = true
                }
            } catch (_: Exception) {}
        }
    }

    // The top bar holds only the back button. Every section below sits in one LazyColumn padded by
    // the scaffold's insets.
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("群资料") }, navigationIcon = {
                TextButton(onClick = {
                    if (!isNavigatingBack) {
                        // The flag is set before onBack runs, so a second tap during navigation
                        // does nothing. This screen never resets it.
                        isNavigatingBack = true
                        onBack()
                    }
                }) { Text("返回") }
            })
        }
    ) { pv ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pv),
            contentPadding = PaddingValues(0.dp)
        ) {
            // ====== 群封面 / 头像区域 ======
            item {
                // A fixed 180 dp header with two stacked layers: the gradient with its content
                // first, then a full-size click layer on top.
                Box(modifier = Modifier.fillMaxWidth().height(180.dp)) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(
                            Brush.verticalGradient(listOf(Color(0xFF07C160).copy(alpha = 0.3f), Color(0xFF07C160).copy(alpha = 0.05f)))
                        )
                    ) {
                        // The cover image is shown only when cover_image is non-blank. Otherwise a
                        // placeholder text appears. The transparent overlay drawn after this box
                        // takes the clicks for both cases.
                        if (!group?.cover_image.isNullOrBlank()) {
                            // The server path goes through resolveAvatarUrl and is cropped to fill
                            // the whole header.
                            AsyncImage(
                                model = resolveAvatarUrl(group?.cover_image),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            // Placeholder prompt centred in the header.
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text("📷 点击方框选择群封面", fontSize = 14.sp, color = Color.Gray)
                            }
                        }
                    }
                    // 点击选择封面
                    Box(modifier = Modifier.fillMaxSize().clickable(enabled = isManager) {
                        // The click layer is enabled only when isManager is true, so other members
                        // see the header but cannot start a pick. The intent asks for any image
                        // MIME type.
                        val intent = Intent(Intent.ACTION_PICK)
                        intent.type = "image/*"
                        // The result comes back through pickLauncher's callback above.
                        pickLauncher.launch(intent)
                    })
                }
            }

            // ====== 群名称区 ======
            item {
                // Before the detail loads, the name shows as empty text.
                Column(modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(group?.name ?: "", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.Black)
                    // A dash stands in for the group number until group_no is known.
                    Text("群号：${group?.group_no ?: "—"}", fontSize = 13.sp, color = Color.Gray)
                    // Only owners and admins get the rename button. The dialog it opens does its
                    // own empty-name check.
                    if (isManager) {
                        // 改群名按钮
                        TextButton(onClick = { nameInput = group?.name ?: ""; showNameDialog = true }) {
                            Text("修改群名称", fontSize = 14.sp, color = Color(0xFF07C160))
                        }
                    }
                }
            }

            // ====== 简介（仅管理层可编辑）======
            item {
                Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
                    // The whole row is clickable only for managers. A click copies the current
                    // description (or "" when it is null) into descInput before opening the
                    // dialog.
                    Row(modifier = Modifier.fillMaxWidth().clickable(enabled = isManager) {
                        descInput = group?.description ?: ""; showDescDialog = true
                    }.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("群简介", fontSize = 14.sp, color = Color.Black, fontWeight = FontWeight.Medium, modifier = Modifier.width(80.dp))
                        // The placeholder prompt appears only when description is null. After it
                        // has been cleared to "" through the dialog, the row shows nothing next to
                        // the label.
                        Text(group?.description ?: "点击添加简介", fontSize = 14.sp, color = Color.Gray, maxLines = 2)
                    }
                }
            }

            // ====== 群昵称修改（仅本群生效，所有人可用）======
            item {
                Spacer(Modifier.height(10.dp))
                Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
                    // Receives the computed displayNickname as a value plus the raw state holders,
                    // and renders inside this white Column.
                    NicknameRowContent(displayNickname, nicknameInputState, showNicknameDialogState, meState, scope, groupId, ctx).Content()
                }
            }

            // ====== 邀请码（仅群主可见）======
            if (me?.role == "owner" && group?.invite_code != null) {
                // Added to the list only when the current member is the owner and the group has an
                // invite code. Both conditions are read during composition, so the item appears
                // once both loads finish.
                item {
                    Spacer(Modifier.height(10.dp))
                    // 金色大字
                    Column(modifier = Modifier.fillMaxWidth().background(Color.White).padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("🔑", fontSize = 20.sp)
                            Spacer(Modifier.width(8.dp))
                            Text("邀请码", fontSize = 14.sp, color = Color.Gray, modifier = Modifier.weight(1f))
                        }
                        Spacer(Modifier.height(8.dp))
                        // The code is shown as large bold text across the full width.
                        Text(group?.invite_code ?: "", fontSize = 36.sp, fontWeight = FontWeight.Bold, color = Color(0xFFFFD700), modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(4.dp))
                        Text("分享此邀请码给好友，即可加入该群", fontSize = 12.sp, color = Color.Gray, modifier = Modifier.fillMaxWidth())
                    }
                    Spacer(Modifier.height(10.dp))
                }
            }

            // ====== 管理员设置（仅群主可见）======
            if (me?.role == "owner") {
                // Owner-only entry that just raises showAdminDialog. The dialog loads the admin
                // list itself.
                item {
                    Row(modifier = Modifier.fillMaxWidth().clickable { showAdminDialog = true }.background(Color.White).padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("⚙️", fontSize = 16.sp)
                        Spacer(Modifier.width(10.dp))
                        Text("管理员设置", fontSize = 14.sp, color = Color.Black, modifier = Modifier.weight(1f))
                        Text("›", fontSize = 18.sp, color = Color.Gray)
                    }
                }
            }

            // ====== 转让群主（仅群主可见）======
            if (me?.role == "owner" && members.size > 1) {
                // Present only for the owner when the group has at least one other member. Every
                // non-owner member gets an immediate transfer button, with no confirmation step.
                item {
                    Spacer(Modifier.height(10.dp))
                    Text("转让群主", modifier = Modifier.fillMaxWidth().background(Color.White).padding(16.dp), fontSize = 14.sp, color = Color.Black, fontWeight = FontWeight.Medium)
                    members.filter { it.role != "owner" }.forEach { m ->
                        Row(modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                // When the member has no user object or no nickname, the label
                                // falls back to "用户" followed by the numeric user_id.
                                Text(m.user?.nickname ?: "用户${m.user_id}", fontSize = 14.sp, color = Color.Black)
                            }
                            Button(onClick = {
                                scope.launch {
                                    try {
                                        // Only a thrown exception counts as failure here. The
                                        // detail and the members are then reloaded so the new
                                        // owner and this user's new role show up.
                                        withContext(Dispatchers.IO) { QunApiClient.api.transferGroupOwner(groupId, TransferOwnerRequest(user_id = m.user_id)) }
                                        // The detail and the member list are reloaded in sequence
                                        // on IO. group is set from the body even when that body
                                        // has no data.
                                        withContext(Dispatchers.IO) {
                                            val r = QunApiClient.api.getGroupDetail(groupId)
                                            if (r.isSuccessful) { group = r.body()?.data }
                                            val ml = QunApiClient.api.getMembers(groupId)
                                            // me is recomputed from the fresh list, so once
                                            // ownership has moved, the owner-only sections drop
                                            // out on the next composition.
                                            if (ml.isSuccessful) ml.body()?.data?.let { list -> members = list; me = list.find { it.user_id == myId } }
                                        }
                                    } catch (e: Exception) {
                                        withContext(Dispatchers.IO) {
                                            // For a retrofit2.HttpException the toast text is the
                                            // HTTP status code, for example "403". Any other
                                            // exception shows the generic network text.
                                            val code = try { if (e is retrofit2.HttpException) e.code().toString() else "网络异常" } catch (_: Exception) { "网络异常" }
                                            // This block runs on IO, so the toast is posted to the
                                            // main executor.
                                            androidx.core.content.ContextCompat.getMainExecutor(ctx).execute { android.widget.Toast.makeText(ctx, code, android.widget.Toast.LENGTH_SHORT).show() }
                                        }
                                    }
                                }
                            }) { Text("转让", fontSize = 12.sp) }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                }
            }

            // ====== 成员列表 ======
            item { with(GroupMembersItem(isManager, membersState, meState, myIdState, scope, groupId, ctx)) { invoke() } }

            // ====== 退出群聊 ======
            item {
                Spacer(Modifier.height(16.dp))
                // A full-width red button centred at the bottom of the list.
                Column(modifier = Modifier.fillMaxWidth().background(Color.Transparent).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Button(
                        onClick = {
                            scope.launch {
                                try {
                                    // onExit and onBack run only if leaveGroup succeeds with code
                                    // 0; a refusal throws into the catch below. withContext brings
                                    // the coroutine back to the screen's scope before they are
                                    // called.
                                    val r = withContext(Dispatchers.IO) { QunApiClient.api.leaveGroup(groupId) }
                                    // check throws IllegalStateException when either test fails. A
                                    // missing body also fails, because a null code is not equal to
                                    // 0.
                                    check(r.isSuccessful && r.body()?.code == 0)
                                    // The toast is posted through the main executor and shows even
                                    // though the screen then navigates away.
                                    androidx.core.content.ContextCompat.getMainExecutor(ctx).execute {
                                        android.widget.Toast.makeText(ctx, "已退出群聊", android.widget.Toast.LENGTH_SHORT).show()
                                    }
                                    // The parent is notified first, then the screen navigates
                                    // back.
                                    onExit?.invoke()
                                    onBack()
                                } catch (e: Exception) {
                                    androidx.core.content.ContextCompat.getMainExecutor(ctx).execute {
                                        android.widget.Toast.makeText(ctx, "退出失败", android.widget.Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFA5151)),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("退出群聊", fontSize = 14.sp)
                    }
                }
            }
        }
    }

    // ====== 改群名称对话框 ======
    if (showNameDialog) {
        // Rename dialog. The dismiss button and an outside tap both just hide it, and nameInput
        // keeps its text until the next open reseeds it.
        AlertDialog(
            onDismissRequest = { showNameDialog = false },
            title = { Text("修改群名称") },
            text = {
                OutlinedTextField(
                    value = nameInput, onValueChange = { nameInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true, maxLines = 1, shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color(0xFF1A1A1A), unfocusedTextColor = Color(0xFF1A1A1A),
                        cursorColor = Color(0xFF1A1A1A),
                        focusedBorderColor = MaterialTheme.colorScheme.primary, unfocusedBorderColor = Color(0xFFCCCCCC)
                    ),
                    placeholder = { Text("群名称") }
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val name = nameInput.trim()
                    if (name.isEmpty()) { android.widget.Toast.makeText(ctx, "群名称不能为空", android.widget.Toast.LENGTH_SHORT).show(); return@TextButton }
                    scope.launch {
                        // The name was trimmed and checked for empty before launching. The local
                        // copy is updated only after the request succeeds with code 0; a refusal
                        // throws into the catch below.
                        try {
                            val r = withContext(Dispatchers.IO) { QunApiClient.api.updateGroup(groupId, UpdateGroupRequest(name = name)) }
                            check(r.isSuccessful && r.body()?.code == 0)
                            // When group is still null, it stays null. The dialog closes only on
                            // success, so after a failure the typed name remains for another try.
                            group = group?.copy(name = name)
                            showNameDialog = false
                        } catch (e: Exception) {
                            androidx.core.content.ContextCompat.getMainExecutor(ctx).execute {
                                android.widget.Toast.makeText(ctx, "修改失败", android.widget.Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }) { Text("确定", color = Color(0xFF07C160)) }
            },
            dismissButton = { TextButton(onClick = { showNameDialog = false }) { Text("取消") } }
        )
    }

    // ====== 改群简介对话框 ======
    if (showDescDialog) {
        // onValueChange rejects any edit that would exceed 100 characters rather than cutting it
        // short. Pasting 120 characters into an empty field therefore leaves it empty.
        AlertDialog(
            onDismissRequest = { showDescDialog = false },
            title = { Text("群简介") },
            text = {
                OutlinedTextField(
                    value = descInput, onValueChange = { if (it.length <= 100) descInput = it },
                    modifier = Modifier.fillMaxWidth().heightIn(max = 120.dp),
                    singleLine = false, maxLines = 3, shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color(0xFF1A1A1A), unfocusedTextColor = Color(0xFF1A1A1A),
                        cursorColor = Color(0xFF1A1A1A),
                        focusedBorderColor = MaterialTheme.colorScheme.primary, unfocusedBorderColor = Color(0xFFCCCCCC)
                    ),
                    placeholder = { Text("设置群简介...") }
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        try {
                            // An empty description is sent as "", which clears it; null would
                            // leave it unchanged.
                            val r = withContext(Dispatchers.IO) { QunApiClient.api.updateGroup(groupId, UpdateGroupRequest(description = descInput)) }
                            // The same success rule as the rename dialog: HTTP success and code 0.
                            // Anything else throws into the catch.
                            check(r.isSuccessful && r.body()?.code == 0)
                            // The description shown in the list updates at once from the local
                            // copy, without a reload.
                            group = group?.copy(description = descInput)
                            showDescDialog = false
                        } catch (e: Exception) {
                            androidx.core.content.ContextCompat.getMainExecutor(ctx).execute {
                                android.widget.Toast.makeText(ctx, "修改失败", android.widget.Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }) { Text("确定", color = Color(0xFF07C160)) }
            },
            dismissButton = { TextButton(onClick = { showDescDialog = false }) { Text("取消") } }
        )
    }

    // ====== 改群昵称对话框 ======
    if (showNicknameDialog) {
        // Nickname dialog, opened through showNicknameDialogState by NicknameRowContent.
        AlertDialog(
            onDismissRequest = { showNicknameDialog = false },
            title = { Text("我的群昵称") },
            text = {
                Column {
                    // Shows the value in effect now: the in-group nickname, the account nickname
                    // when that is empty, or an empty string.
                    Text("当前昵称: $displayNickname", fontSize = 13.sp, color = Color.Gray, modifier = Modifier.padding(bottom = 8.dp))
                    // Edits longer than 50 characters are rejected as a whole, the same way as the
                    // description limit.
                    OutlinedTextField(
                        value = nicknameInput, onValueChange = { if (it.length <= 50) nicknameInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true, maxLines = 1, shape = RoundedCornerShape(8.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color(0xFF1A1A1A), unfocusedTextColor = Color(0xFF1A1A1A),
                            cursorColor = Color(0xFF1A1A1A),
                            focusedBorderColor = MaterialTheme.colorScheme.primary, unfocusedBorderColor = Color(0xFFCCCCCC)
                        ),
                        placeholder = { Text("群昵称（最多50字）") }
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        try {
                            // The input is sent exactly as typed, including empty. An empty
                            // in-group nickname makes displayNickname fall back to the account
                            // nickname. A refusal throws into the catch below.
                            val r = withContext(Dispatchers.IO) { QunApiClient.api.updateMyNickname(groupId, UpdateNicknameRequest(nickname = nicknameInput)) }
                            check(r.isSuccessful && r.body()?.code == 0)
                            // Updating me recomputes displayNickname on the next composition. The
                            // members list itself is not changed here.
                            me = me?.copy(nickname_in_group = nicknameInput)
                            showNicknameDialog = false
                        } catch (e: Exception) {
                            androidx.core.content.ContextCompat.getMainExecutor(ctx).execute {
                                android.widget.Toast.makeText(ctx, "修改失败", android.widget.Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }) { Text("确定", color = Color(0xFF07C160)) }
            },
            dismissButton = { TextButton(onClick = { showNicknameDialog = false }) { Text("取消") } }
        )
    }

    // ====== 确认设置封面对话框 ======
    if (showAvatarConfirm && coverBitmap != null) {
        // Shown only while both the flag and a bitmap are present. Dismissing hides it but keeps
        // coverBitmap.
        Dialog(onDismissRequest = { showAvatarConfirm = false }) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                shape = RoundedCornerShape(16.dp), color = Color.White
            ) {
                Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("设置群封面", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(16.dp))
                    // The preview shows the in-memory bitmap directly as the Coil model, cropped
                    // to a 200 dp band.
                    AsyncImage(model = coverBitmap, contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(Modifier.height(20.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Cancel only hides the dialog and sends nothing.
                        OutlinedButton(onClick = { showAvatarConfirm = false }, modifier = Modifier.weight(1f)) { Text("取消") }
                        Button(
                            onClick = {
                                scope.launch {
                                    try {
                                        // On a refused upload uploadCompressedBitmap has already
                                        // shown its own toast, so this just stops with no second
                                        // message; a network failure reaches the catch below.
                                        val url = uploadCompressedBitmap(coverBitmap!!, ctx) ?: return@launch
                                        // Success requires both an HTTP success and a non-blank
                                        // cover_image in the returned group. The whole group is
                                        // then replaced by the server's copy.
                                        val r = withContext(Dispatchers.IO) { QunApiClient.api.updateGroup(groupId, UpdateGroupRequest(cover_image = url)) }
                                        // 验证后端是否真的保存了 cover_image
                                        if (r.isSuccessful && r.body()?.data?.cover_image?.isNotBlank() == true) {
                                            // Replaces the whole group with the server's copy, so
                                            // every field shown comes from the response.
                                            group = r.body()?.data
                                            showAvatarConfirm = false
                                            // The launch runs on the main thread, so this toast is
                                            // shown directly, unlike the catch branch.
                                            android.widget.Toast.makeText(ctx, "封面设置成功", android.widget.Toast.LENGTH_SHORT).show()
                                        } else {
                                            android.widget.Toast.makeText(ctx, "封面保存失败，请重试", android.widget.Toast.LENGTH_SHORT).show()
                                        }
                                    } catch (e: Exception) {
                                        androidx.core.content.ContextCompat.getMainExecutor(ctx).execute {
                                            android.widget.Toast.makeText(ctx, "保存失败", android.widget.Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
                        ) { Text("设置") }
                    }
                }
            }
        }
    }

    // ====== 管理员设置对话框（仅群主）======
    if (showAdminDialog && me?.role == "owner") {
        // These holders are remembered inside the conditional block. They are forgotten when the
        // dialog closes and start empty the next time it opens.
        val adminsState = remember { mutableStateOf<List<GroupAdmin>>(emptyList()) }
        var admins by adminsState
        val phoneInputState = remember { mutableStateOf("") }
        var phoneInput by phoneInputState
        val searchingState = remember { mutableStateOf(false) }
        var searching by searchingState
        var searchResult by remember { mutableStateOf<String?>(null) }

        // Local helper that captures scope and the admins holder. On HTTP success the list is
        // replaced, using an empty list when data is null. Failures are ignored and the old list
        // stays.
        fun loadAdmins() {
            scope.launch {
                try {
                    val r = QunApiClient.api.getAdmins(groupId)
                    if (r.isSuccessful) admins = r.body()?.data ?: emptyList()
                } catch (_: Exception) {}
            }
        }

        // Runs once each time the dialog enters composition, so every opening triggers a fresh
        // load.
        LaunchedEffect(Unit) { loadAdmins() }
        // confirmButton is empty, so Close and an outside tap are the only ways out.
        AlertDialog(
            onDismissRequest = { showAdminDialog = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showAdminDialog = false }) { Text("关闭") } },
            title = { Text("管理员设置") },
            text = {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Only role "admin" counts toward the limit of three. An owner plus two admins
                    // shows 2/3.
                    Text("管理员列表 (${admins.filter { it.role == "admin" }.size}/3)", fontSize = 13.sp, color = MaterialTheme.colorScheme.outline)
                    // The empty message also shows while the first load is still in progress.
                    if (admins.isEmpty()) {
                        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                            Text("暂无管理员", fontSize = 13.sp, color = Color.Gray)
                        }
                    } else {
                        admins.forEach { admin ->
                            HorizontalDivider(color = Color(0xFFF0F0F0))
                            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                AsyncImage(
                                    model = resolveAvatarUrl(admin.avatar_url),
                                    contentDescription = admin.nickname,
                                    modifier = Modifier.size(36.dp).clip(CircleShape).background(Color.LightGray),
                                    contentScale = ContentScale.Crop
                                )
                                Spacer(Modifier.width(10.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(admin.nickname, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                                        Spacer(Modifier.width(6.dp))
                                        // The owner gets the orange badge. Any other role is
                                        // labelled as an admin.
                                        if (admin.role == "owner") {
                                            Surface(shape = RoundedCornerShape(4.dp), color = Color(0xFFFF9800)) {
                                                Text("群主", fontSize = 10.sp, color = Color.White, modifier = Modifier.padding(horizontal = 4.dp))
                                            }
                                        } else {
                                            Surface(shape = RoundedCornerShape(4.dp), color = Color(0xFF2196F3)) {
                                                Text("管理员", fontSize = 10.sp, color = Color.White, modifier = Modifier.padding(horizontal = 4.dp))
                                            }
                                        }
                                    }
                                    // The phone line is drawn only when the API returned one.
                                    admin.phone?.let {
                                        Text(it, fontSize = 11.sp, color = Color.Gray)
                                    }
                                }
                                // Removal is offered only on admin rows and only to the owner, so
                                // the owner's own row never gets the button.
                                if (admin.role == "admin" && me?.role == "owner") {
                                    OutlinedButton(
                                        onClick = {
                                            scope.launch {
                                                try {
                                                    val resp = QunApiClient.api.removeAdmin(groupId, admin.user_id)
                                                    // A missing body becomes -1 and counts as failure.
                                                    // Only code 0 is a success.
                                                    if (resp.isSuccessful && (resp.body()?.code ?: -1) == 0) {
                                                        Toast.makeText(ctx, "已移除管理员", Toast.LENGTH_SHORT).show()
                                                        // Reloading updates the list, the counter and,
                                                        // through adminCount, whether the add form appears.
                                                        loadAdmins()
                                                    } else {
                                                        // Shows the server's message when there is one,
                                                        // otherwise the fixed failure text.
                                                        Toast.makeText(ctx, resp.body()?.message ?: "移除失败", Toast.LENGTH_SHORT).show()
                                                    }
                                                } catch (e: Exception) {
                                                    Toast.makeText(ctx, "网络错误", Toast.LENGTH_SHORT).show()
                                                }
                                            }
                                        },
                                        modifier = Modifier.height(30.dp),
                                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                                    ) { Text("移除", fontSize = 12.sp, color = Color(0xFFFA5151)) }
                                }
                            }
                        }
                    }
                    HorizontalDivider(modifier = Modifier.padding(top = 6.dp), thickness = 1.dp, color = Color(0xFFECECEC))
                    // With fewer than three admins the add form appears with 3 - adminCount open
                    // places, so one admin leaves two.
                    val adminCount = admins.count { it.role == "admin" }
                    if (adminCount < 3) {
                        Spacer(Modifier.height(10.dp))
                        Text("添加管理员 (${3 - adminCount}个名额)", fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The field takes up the rest of the row next to the add button.
                            OutlinedTextField(
                                value = phoneInput,
                                onValueChange = {
                                    // 仅接受不超过 11 位的数字
                                    if (it.length <= 11 && it.all { c -> c.isDigit() }) phoneInput = it
                                    searchResult = null
                                },
                                modifier = Modifier.weight(1f), singleLine = true, shape = RoundedCornerShape(8.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = Color(0xFF1A1A1A), unfocusedTextColor = Color(0xFF1A1A1A),
                                    cursorColor = Color(0xFF1A1A1A),
                                    focusedBorderColor = MaterialTheme.colorScheme.primary, unfocusedBorderColor = Color(0xFFCCCCCC)
                                ),
                                placeholder = { Text("输入用户手机号") }
                            )
                            // Fixed gap between the phone field and the button.
                            Spacer(Modifier.width(8.dp))
                            // searching is set to true before the launch and is passed to
                            // SetAdminByPhoneAction as searchingState, together with the phone,
                            // admins and scope holders. While it is true the button is disabled
                            // and shows "...".
                            Button(
                                onClick = {
                                    if (phoneInput.isBlank()) { Toast.makeText(ctx, "请输入手机号", Toast.LENGTH_SHORT).show(); return@Button }
                                    searching = true
                                    scope.launch { SetAdminByPhoneAction(groupId, phoneInputState, ctx, scope, adminsState, searchingState)() }
                                },
                                modifier = Modifier.height(44.dp),
                                enabled = !searching && phoneInput.isNotBlank(),
                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
                            ) { Text(if (searching) "..." else "添加", fontSize = 13.sp) }
                        }
                    } else {
                        // Reached when adminCount is three or more. The add form is replaced by
                        // the limit notice.
                        Spacer(Modifier.height(10.dp))
                        Text("管理员已达上限（3人）", fontSize = 13.sp, color = Color.Gray)
                    }
                }
            }
        )
    }
}

// ========== 图片压缩工具 ==========

fun compressToMaxSize(bitmap: Bitmap, maxSizeBytes: Int): Bitmap {
    // Precondition: throws IllegalStateException if the bitmap has already been recycled.
    check(!bitmap.isRecycled) { "Bitmap is already recycled" }
    // Returns either the input bitmap, when it fits at some quality, or a downscaled copy. The
    // input itself is never recycled here.
    return compressToMaxSizeDoCompress(maxSizeBytes, bitmap)
}

/**
 * Encodes only to measure size and returns a Bitmap, not the bytes. The caller has to encode the
 * result again to get a payload.
 */
private fun compressToMaxSizeDoCompress(maxSizeBytes: Int, bitmap: Bitmap): Bitmap {
    check(!bitmap.isRecycled) { "Bitmap is already recycled" }
    val out = ByteArrayOutputStream()
    // Quality 90 is tried first. If that is small enough, the input is returned with no search and
    // no scaling.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
    if (out.size() <= maxSizeBytes) return bitmap

    // 二分查找满足大小限制的最高质量
    var lo = 10; var hi = 90
    // A binary search over quality 10 to 90, assuming size grows with quality, that leaves hi at
    // the highest quality that fit. If quality 62 is the highest that fits, mid goes 50, 70, 60,
    // 65, 62, 63, and the loop ends with hi 62.
    while (lo <= hi) {
        val mid = (lo + hi) / 2
        out.reset()
        bitmap.compress(Bitmap.CompressFormat.JPEG, mid, out)
        if (out.size() <= maxSizeBytes) lo = mid + 1 else hi = mid - 1
    }
    out.reset()
    // A final encode at hi, used only for the size test below. If no quality fitted, hi ends at 9,
    // which the floor of 5 leaves unchanged.
    bitmap.compress(Bitmap.CompressFormat.JPEG, hi.coerceAtLeast(5), out)

    // 仍然超限则缩小尺寸后递归压缩
    if (out.size() > maxSizeBytes) {
        // Each step shrinks both sides to 80 percent, with a 200 pixel floor. For example,
        // 1000x750 becomes 800x600, and 220x220 becomes 200x200.
        val scale = 0.8f
        val w = (bitmap.width * scale).toInt().coerceAtLeast(200)
        val h = (bitmap.height * scale).toInt().coerceAtLeast(200)
        // The scale factors come from the rounded target sizes, so the new bitmap has exactly w by
        // h pixels.
        val matrix = Matrix().apply { postScale(w.toFloat() / bitmap.width, h.toFloat() / bitmap.height) }
        // Filtering is on for a smoother downscale. The call produces a new bitmap, which the next
        // recursion level then measures.
        val scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        val result = compressToMaxSizeDoCompress(maxSizeBytes, scaled)
        // The intermediate copy is freed unless it is the one being returned. This is an identity
        // check, so a deeper copy that comes back still gets freed here.
        if (result !== scaled) scaled.recycle()
        return result
    }
    // The highest-fitting quality was within the limit, so the bitmap needs no scaling.
    return bitmap
}

/** 压缩 Bitmap 并上传，返回 URL 或 null */
suspend fun uploadCompressedBitmap(bitmap: Bitmap, ctx: Context): String? {
    // A single encode at quality 85 with no size target. The bytes go out as the multipart field
    // "image" named group_cover.jpg.
    val baos = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
    val bytes = baos.toByteArray()
    val body = bytes.toRequestBody("image/jpeg".toMediaType())
    val part = MultipartBody.Part.createFormData("image", "group_cover.jpg", body)
    // Called on the caller's dispatcher without withContext. The screen calls it from its
    // main-thread scope.
    val resp = QunApiClient.api.uploadGroupCover(part)
    return if (resp.isSuccessful && resp.body()?.code == 0) {
        // On HTTP success with code 0, the url inside the body's data is returned.
        resp.body()!!.data!!.url
    } else {
        // Shows the server's message, or a fixed failure text, as a toast on the calling thread,
        // then returns null so the caller stops without a second message.
        val err = resp.body()?.message ?: "上传失败"
        android.widget.Toast.makeText(ctx, err, android.widget.Toast.LENGTH_SHORT).show()
        null
    }
}
