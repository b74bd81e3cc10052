/*
 * Shows the signed-in user's profile page: it fetches the profile once, shows the avatar and
 * nickname, and offers menu rows for nickname, password, certification, admin and logout. The
 * avatar path runs from the system document picker, through decoding and
 * compressToMaxSize/doCompress, to a confirmation dialog, then a JPEG re-encode and a multipart
 * upload. The `user` state is shared by the initial fetch, the nickname save and the avatar
 * upload, and each successful response replaces it. The screen owns pendingAvatarBitmap and
 * recycles it when it is replaced or rejected, or once the upload coroutine has encoded it.
 */
package com.calrodor.qun.ui.profile

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.models.UserInfo
import com.calrodor.qun.data.store.TokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// Relative avatar paths are prefixed with the server host
internal fun resolveAvatarUrl(url: String?): String {
    // Null, empty or whitespace-only input yields an empty string, and the avatar box treats that
    // as "no image" and shows placeholder text.
    if (url.isNullOrBlank()) return ""
    // Anything starting with "http" (so "https" too) passes through unchanged; otherwise the path
    // is appended directly to the fixed host, so "/a.png" becomes host + "/a.png" and must already
    // carry its leading slash.
    return if (url.startsWith("http")) url else "https://server.example$url"
}

/**
 * Entry point for avatar shrinking: it rejects recycled bitmaps up front, then delegates. The
 * returned bitmap is either the input itself or a downscaled copy, and the caller decides what to
 * recycle.
 */
internal fun compressToMaxSize(bitmap: Bitmap, maxSizeBytes: Int): Bitmap {
    if (bitmap.isRecycled) throw IllegalStateException("Bitmap is already recycled")
    return doCompress(bitmap, maxSizeBytes)
}

// Binary-searches the JPEG quality; if even the lowest quality is too big, scales down by 80% and retries
private fun doCompress(bitmap: Bitmap, maxSizeBytes: Int): Bitmap {
    // Checked again here because the recursive call passes a freshly resized bitmap through this
    // same path.
    if (bitmap.isRecycled) throw IllegalStateException("Bitmap is already recycled")
    // The JPEG bytes are only used to measure size and are never returned, so callers must encode
    // again to upload.
    val baos = java.io.ByteArrayOutputStream()
    var quality = 90
    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)

    // Fast path: if quality 90 already fits, the original bitmap comes back untouched.
    if (baos.size() <= maxSizeBytes) {
        return bitmap
    }

    // The search range is [10, 90]. When size falls as quality falls, high ends as the largest
    // quality that fits. Example: if qualities up to 47 fit, the mids 50→29→39→44→47→48 leave high
    // = 47.
    var low = 10
    var high = quality
    while (low <= high) {
        quality = (low + high) / 2
        baos.reset()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        // A fit moves the lower bound up to look for a higher quality. Too big moves the upper
        // bound down.
        if (baos.size() <= maxSizeBytes) {
            low = quality + 1
        } else {
            high = quality - 1
        }
    }

    // If no quality in the range fit, high ends at 9, so coerceAtLeast(5) leaves 9 here. The floor
    // only matters if the range changes.
    baos.reset()
    quality = high.coerceAtLeast(5)
    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)

    // Even the best quality found is too large, so the image is shrunk to 80% per side, but no
    // side goes below 200 px. Example: 4000×3000 becomes 3200×2400, and 240×240 becomes 200×200,
    // not 192.
    if (baos.size() > maxSizeBytes) {
        val scale = 0.8f
        val newWidth = (bitmap.width * scale).toInt().coerceAtLeast(200)
        val newHeight = (bitmap.height * scale).toInt().coerceAtLeast(200)
        val matrix = Matrix()
        // Per-axis factors come from the rounded target sizes, so the aspect ratio can drift
        // slightly when the 200 px floor applies to one side only.
        matrix.postScale(newWidth.toFloat() / bitmap.width, newHeight.toFloat() / bitmap.height)
        val resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // Recurses on the smaller copy. If the recursion scaled again, this intermediate copy is
        // no longer needed and is recycled. If the recursion returned it as-is, it is kept because
        // it is the result.
        val result = doCompress(resized, maxSizeBytes)
        if (result != resized) resized.recycle()
        return result
    }

    // Reached when the best binary-searched quality fits, and the bitmap is returned unscaled.
    return bitmap
}

/**
 * Stateless about navigation: the four callbacks are supplied by the caller. All UI state lives in
 * remember blocks, so it is lost when the screen leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onCertificationClick: () -> Unit,
    onAdminClick: () -> Unit,
    onLogout: () -> Unit
) {
    // Null until the fetch succeeds. It also stays null if the fetch fails, and the name line then
    // shows its fallback text.
    var user by remember { mutableStateOf<UserInfo?>(null) }
    // Starts true so the spinner shows until the one-time fetch finishes, whether it succeeds or
    // fails.
    var loading by remember { mutableStateOf(true) }
    var isUploadingAvatar by remember { mutableStateOf(false) }
    var showNicknameDialog by remember { mutableStateOf(false) }
    var nicknameInput by remember { mutableStateOf("") }
    // Holds the decoded, size-limited picture between the picker result and the confirm dialog.
    // Whoever clears it must recycle it first.
    var pendingAvatarBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var showAvatarConfirmDialog by remember { mutableStateOf(false) }
    var showChangePasswordDialog by remember { mutableStateOf(false) }
    // Latches after the first back tap, so onBack runs at most once even under rapid taps.
    var isNavigatingBack by remember { mutableStateOf(false) }
    // uploadClicked is set on the camera button's tap and disables it, guarding against launching
    // the picker twice; the picker's return clears it, whether or not an image was picked.
    var uploadClicked by remember { mutableStateOf(false) }

    // Coroutines launched here are cancelled when the screen leaves composition, which also
    // cancels in-flight uploads and saves.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Keyed on Unit, so it runs once per entry into composition. Any exception is swallowed and
    // loading still flips to false.
    LaunchedEffect(Unit) {
        try { val response = QunApiClient.api.getProfile(); if (response.isSuccessful) user = response.body()?.data } catch (_: Exception) {}; loading = false
    }

    // Receives the picker's result. A missing data URI (for example, the user backed out) ends the
    // callback right after the camera button is re-enabled.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        uploadClicked = false
        val uri = result.data?.data ?: return@rememberLauncherForActivityResult
        scope.launch {
            try {
                val bitmap = withContext(Dispatchers.IO) {
                    // ImageDecoder reads straight from the content URI on the IO dispatcher,
                    // keeping file access off the main thread.
                    val source = android.graphics.ImageDecoder.createSource(context.contentResolver, uri)
                    android.graphics.ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                        decoder.allocator = android.graphics.ImageDecoder.ALLOCATOR_SOFTWARE
                        decoder.isMutableRequired = true
                    }
                }
                val compressed = withContext(Dispatchers.IO) {
                    // The limit is 50 × 1024 × 1024 = 52,428,800 bytes, so most photos whose
                    // quality-90 JPEG is under that come back unchanged.
                    compressToMaxSize(bitmap, 50 * 1024 * 1024)
                }
                // A previous pending picture that was never confirmed or rejected is freed before
                // being replaced.
                pendingAvatarBitmap?.recycle()
                pendingAvatarBitmap = compressed
                showAvatarConfirmDialog = true
            } catch (e: Exception) {
                // Decode and compression failures both end here. The exception message is appended
                // to the toast text, and no dialog opens.
                Toast.makeText(context, "æœªé€‰æ‹©å›¾ç‰‡ï¼š${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("ä¸ªäººä¸­å¿ƒ") },
                navigationIcon = {
                    IconButton(onClick = {
                        if (!isNavigatingBack) {
                            // Set before calling onBack, and never reset in this screen, which
                            // keeps the button disabled afterwards.
                            isNavigatingBack = true
                            onBack()
                        }
                    }, enabled = !isNavigatingBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "è¿”å›")
                    }
                }
            )
        }
    ) { padding ->
        if (loading) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(24.dp))
                Box {
                    // Avatar URL turned into an absolute address
                    val resolvedUrl = resolveAvatarUrl(user?.avatar_url)
                    // The 80 dp rounded tile is centred in the outer Box, which the camera button
                    // shares, pinned to its bottom-right corner.
                    Box(
                        modifier = Modifier
                            .size(80.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.LightGray)
                            .align(Alignment.Center),
                        contentAlignment = Alignment.Center
                    ) {
                        // A blank result from resolveAvatarUrl means there is no avatar to load,
                        // so placeholder text is drawn instead of a network image.
                        if (resolvedUrl.isNotBlank()) {
                            // Coil loads the absolute URL asynchronously. Because `user` changes
                            // after an upload, a new avatar_url makes it load the new picture.
                            coil.compose.AsyncImage(
                                model = resolvedUrl,
                                contentDescription = "å¤´åƒ",
                                modifier = Modifier.size(80.dp),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            Text(text = "ğŸ‘¤", fontSize = 32.sp)
                        }
                    }
                    // Camera button in the bottom-right corner opens the image picker
                    IconButton(
                        onClick = { if (!uploadClicked) { uploadClicked = true; launcher.launch(Intent(Intent.ACTION_OPEN_DOCUMENT).apply { type = "image/*"; addCategory(Intent.CATEGORY_OPENABLE) }) } },
                        modifier = Modifier
                            .size(28.dp)
                            .align(Alignment.BottomEnd)
                            .clip(RoundedCornerShape(6.dp))
                            .background(MaterialTheme.colorScheme.primary),
                        enabled = !uploadClicked
                    ) {
                        Icon(
                            imageVector = Icons.Default.CameraAlt,
                            contentDescription = "ä¸Šä¼ å¤´åƒ",
                            tint = Color.White,
                            modifier = Modifier.size(16.dp)
                        )
                    }
                }
                // Shows the fallback text whenever `user` is null, including after a failed fetch.
                Text(user?.nickname ?: "æœªç™»å½•", modifier = Modifier.padding(top = 4.dp))
                Spacer(Modifier.height(24.dp))
                HorizontalDivider()
                // Seeds nicknameInput with the current nickname before opening, because the dialog
                // copies it only when it first composes.
                ProfileMenuItem(Icons.Default.Edit, "ä¿®æ”¹æ˜µç§°", { nicknameInput = user?.nickname ?: ""; showNicknameDialog = true })
                ProfileMenuItem(Icons.Default.Lock, "ä¿®æ”¹å¯†ç ", { showChangePasswordDialog = true })
                ProfileMenuItem(Icons.Default.Work, "è®¤è¯ç”³è¯·", { onCertificationClick() })
                ProfileMenuItem(Icons.Default.AdminPanelSettings, "ç®¡ç†åå°", { onAdminClick() })
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                // Remembered inside the loaded branch, it latches after the first logout tap so
                // the token clear and onLogout run only once.
                val logoutClicked = remember { mutableStateOf(false) }
                ProfileMenuItem(Icons.AutoMirrored.Filled.Logout, "é€€å‡ºç™»å½•", {
                    // TokenStore.clear runs inside the coroutine, and onLogout is called only
                    // after it returns.
                    if (!logoutClicked.value) { logoutClicked.value = true; scope.launch { TokenStore.clear(); onLogout() } }
                }, true)
            }
        }
    }

    // Nickname dialog
    if (showNicknameDialog) {
        // Because the enclosing `if` leaves composition when the dialog closes, this state is
        // recreated from nicknameInput on every opening.
        var dialogInput by remember { mutableStateOf(nicknameInput) }
        var isSaving by remember { mutableStateOf(false) }

        // Typing beyond 20 characters is rejected whole, not truncated. The confirm button needs a
        // trimmed value that is non-empty, not being saved, and different from the current
        // nickname, so "  Ann " against a current "Ann" stays disabled.
        AlertDialog(
            onDismissRequest = { showNicknameDialog = false },
            title = { Text("ä¿®æ”¹æ˜µç§°") },
            text = {
                OutlinedTextField(
                    value = dialogInput,
                    onValueChange = { if (it.length <= 20) dialogInput = it },
                    label = { Text("æ˜µç§°") },
                    placeholder = { Text("èŒƒå›´2-20ä¸ªå­—ç¬¦") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color(0xFF1A1A1A),
                        unfocusedTextColor = Color(0xFF1A1A1A),
                        cursorColor = Color(0xFF1A1A1A),
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = Color(0xFFCCCCCC)
                    )
                )
            },
            confirmButton = {
                val canSave = !isSaving && dialogInput.trim().isNotEmpty() && dialogInput.trim() != user?.nickname
                Button(
                    onClick = { val nickname = dialogInput.trim(); if (nickname.isNotEmpty()) {
                        // isSaving disables both buttons until the request ends, so a second save
                        // cannot start and the dialog cannot be cancelled mid-request.
                        isSaving = true; scope.launch {
                            // On success, `user` is replaced with the returned data and the dialog
                            // closes. On an error status or an exception, a toast is shown and the
                            // dialog stays open. isSaving is reset on both paths.
                            try { val response = QunApiClient.api.updateProfile(com.calrodor.qun.data.api.UpdateProfileRequest(nickname = nickname)); if (response.isSuccessful) { user = response.body()?.data; Toast.makeText(context, "æ˜µç§°ä¿®æ”¹æˆåŠŸ", Toast.LENGTH_SHORT).show(); showNicknameDialog = false } else { Toast.makeText(context, "ä¿®æ”¹å¤±è´¥", Toast.LENGTH_SHORT).show() } } catch (e: Exception) { Toast.makeText(context, "ç½‘ç»œé”™è¯¯ï¼š${e.message}", Toast.LENGTH_SHORT).show() }; isSaving = false
                        }
                    } else { Toast.makeText(context, "昵称不能为空", Toast.LENGTH_SHORT).show() } },
                    enabled = canSave
                ) { if (isSaving) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp)) else Text("ç¡®è®¤") }
            },
            dismissButton = { OutlinedButton(onClick = { showNicknameDialog = false }, enabled = !isSaving) { Text("å–æ¶ˆ") } }
        )
    }

    // Change password dialog
    if (showChangePasswordDialog) {
        // Recreated empty each time the dialog opens, so a typed password does not survive closing
        // it.
        var newPwd by remember { mutableStateOf("") }
        var isSaving by remember { mutableStateOf(false) }
        // Input is capped at 10 characters, and 1–5 characters marks the field in error. Confirm
        // is enabled for lengths 6..10, but onClick trims before checking, so "abc   " enables the
        // button yet trims to 3 characters and only shows a toast.
        AlertDialog(
            onDismissRequest = { showChangePasswordDialog = false },
            title = { Text("ä¿®æ”¹å¯†ç ") },
            text = {
                OutlinedTextField(
                    value = newPwd,
                    onValueChange = { if (it.length <= 10) newPwd = it },
                    label = { Text("æ–°å¯†ç ") },
                    placeholder = { Text("6-10ä¸ªå­—ç¬¦") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    supportingText = { Text("${newPwd.length}/10", modifier = Modifier.fillMaxWidth()) },
                    isError = newPwd.isNotEmpty() && newPwd.length < 6,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color(0xFF1A1A1A),
                        unfocusedTextColor = Color(0xFF1A1A1A),
                        cursorColor = Color(0xFF1A1A1A),
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = Color(0xFFCCCCCC)
                    )
                )
            },
            confirmButton = {
                val canSave = !isSaving && newPwd.length in 6..10
                Button(
                    onClick = { val pwd = newPwd.trim(); if (pwd.length >= 6) { isSaving = true; scope.launch { try { val response = QunApiClient.api.changePassword(com.calrodor.qun.data.api.ChangePasswordRequest(current_password = "", new_password = pwd)); if (response.isSuccessful) { Toast.makeText(context, "å¯†ç ä¿®æ”¹æˆåŠŸ", Toast.LENGTH_SHORT).show(); showChangePasswordDialog = false } else { Toast.makeText(context, "ä¿®æ”¹å¤±è´¥", Toast.LENGTH_SHORT).show() } } catch (e: Exception) { Toast.makeText(context, "ç½‘ç»œé”™è¯¯ï¼š${e.message}", Toast.LENGTH_SHORT).show() }; isSaving = false } } else { Toast.makeText(context, "新密码至少6位", Toast.LENGTH_SHORT).show() } },
                    enabled = canSave
                ) { if (isSaving) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp)) else Text("ç¡®è®¤ä¿®æ”¹") }
            },
            dismissButton = { OutlinedButton(onClick = { showChangePasswordDialog = false }, enabled = !isSaving) { Text("å–æ¶ˆ") } }
        )
    }

    // Avatar confirmation dialog
    if (showAvatarConfirmDialog && pendingAvatarBitmap != null) {
        // Shown only while both the flag and the bitmap are set. Dismissing outside the buttons
        // recycles and clears the bitmap, just as rejecting does.
        Dialog(onDismissRequest = {
            pendingAvatarBitmap?.recycle()
            pendingAvatarBitmap = null
            showAvatarConfirmDialog = false
        }) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color.White
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("å¤´åƒä¸Šä¼ ç¡®è®¤", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(16.dp))

                    // Round preview of the picked avatar
                    pendingAvatarBitmap?.let { bmp ->
                        Image(
                            bitmap = bmp.asImageBitmap(),
                            contentDescription = "å¤´åƒé¢„è§ˆ",
                            modifier = Modifier
                                .size(150.dp)
                                .clip(RoundedCornerShape(75.dp)),
                            contentScale = ContentScale.Crop
                        )
                    }

                    Spacer(Modifier.height(16.dp))

                    // Reject / accept buttons
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each button latches on its first tap. Both latches are recreated when
                        // the dialog is shown again, because its content leaves composition on
                        // close.
                        var noClicked by remember { mutableStateOf(false) }
                        var yesClicked by remember { mutableStateOf(false) }
                        OutlinedButton(
                            onClick = {
                                if (!noClicked) {
                                    noClicked = true
                                    // Recycled before clearing the reference, so the pixels are
                                    // freed immediately rather than left for the garbage
                                    // collector.
                                    pendingAvatarBitmap?.recycle()
                                    pendingAvatarBitmap = null
                                    showAvatarConfirmDialog = false
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !noClicked
                        ) {
                            Text("ä¸æ»¡æ„")
                        }

                        Spacer(Modifier.width(12.dp))

                        // The bitmap is moved into a local variable and pendingAvatarBitmap is
                        // nulled before the dialog closes. The dismiss path therefore cannot
                        // recycle it, and the upload coroutine becomes its only owner and recycles
                        // it after encoding.
                        Button(
                            onClick = {
                                if (yesClicked) return@Button
                                yesClicked = true
                                val bmp = pendingAvatarBitmap ?: run { yesClicked = false; return@Button }
                                pendingAvatarBitmap = null
                                showAvatarConfirmDialog = false
                                scope.launch {
                                    // The flag is raised inside the coroutine and lowered in
                                    // finally, so it is cleared on success, on an error status and
                                    // on exceptions.
                                    isUploadingAvatar = true
                                    try {
                                        val baos = java.io.ByteArrayOutputStream()
                                        // This is a fixed quality of 60, independent of the
                                        // quality found during compression. The bitmap is recycled
                                        // right after encoding, so the upload relies only on the
                                        // byte array. Encoding runs off the main thread.
                                        withContext(Dispatchers.Default) {
                                            bmp.compress(Bitmap.CompressFormat.JPEG, 60, baos)
                                            bmp.recycle()
                                        }

                                        val requestBody = baos.toByteArray().toRequestBody("image/*".toMediaTypeOrNull())
                                        // Sent as the multipart field "file" with the file name
                                        // "avatar.jpg", whatever format the picked document was.
                                        val part = MultipartBody.Part.createFormData("file", "avatar.jpg", requestBody)
                                        val response = QunApiClient.api.uploadAvatar(part)
                                        if (response.isSuccessful) {
                                            // Replacing `user` with the server's returned profile
                                            // is what refreshes the avatar tile with the new URL.
                                            user = response.body()?.data
                                            Toast.makeText(context, "å¤´åƒæ›´æ–°æˆåŠŸ", Toast.LENGTH_SHORT).show()
                                        } else {
                                            Toast.makeText(context, "ä¸Šä¼ å¤±è´¥", Toast.LENGTH_SHORT).show()
                                        }
                                    } catch (e: Exception) {
                                        // Covers encoding and network failures alike. The bitmap
                                        // may already be recycled at this point, and nothing here
                                        // touches it again.
                                        Toast.makeText(context, "ä¸Šä¼ å¤±è´¥ï¼š${e.message}", Toast.LENGTH_SHORT).show()
                                    } finally {
                                        isUploadingAvatar = false
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !yesClicked
                        ) {
                            Text("æ»¡æ„")
                        }
                    }
                }
            }
        }
    }
}

/**
 * One full-width tappable row. clickable comes before the padding modifier, so the padded area is
 * also part of the touch target.
 */
@Composable
private fun ProfileMenuItem(icon: ImageVector, title: String, onClick: () -> Unit, isDestructive: Boolean = false) {
    Row(modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // isDestructive tints both icon and text red; otherwise the icon uses onSurfaceVariant and
        // the text keeps its default colour. Only the logout row passes true.
        Icon(imageVector = icon, contentDescription = null, tint = if (isDestructive) Color.Red else MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(16.dp))
        Text(text = title, color = if (isDestructive) Color.Red else Color.Unspecified, modifier = Modifier.weight(1f))
    }
}
