/*
 * Lets the user create a group by picking and shrinking a cover image, choosing a district, typing
 * a name and introduction, then uploading the image and sending the create request.
 * GroupCreateScreen holds all form state and looks up the starting district once: DistrictStore
 * first, then the API district list when districtId is positive, otherwise a built-in default.
 * Submitting calls uploadCoverImage only when no URL is cached yet, then calls createGroup and
 * passes the new id and district to onCreated. DistrictPickerDialog loads recommended districts
 * when it opens, searches as the user types, and reports the chosen entry through onSelect.
 * DistrictListItem draws one row.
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
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrodor.qun.data.api.CreateGroupRequest
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.models.District
import com.calrodor.qun.data.store.DistrictStore
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Form screen whose state lives in remember slots, so it survives recomposition but resets when
 * the screen leaves composition. onBack and onCreated are the only ways the screen reports out;
 * onCreated receives the server's new group id and the district that was submitted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupCreateScreen(districtId: Int? = null, onBack: () -> Unit, onCreated: (Int, District) -> Unit) {
    var name by remember { mutableStateOf("") }
    var intro by remember { mutableStateOf("") }
    var avatar by remember { mutableStateOf<Bitmap?>(null) }
    // Caches the URL of the last successful upload, so a retry after a failed createGroup reuses
    // it instead of uploading the same image again. Picking a new image clears it.
    var uploadedUrl by remember { mutableStateOf<String?>(null) }
    // True for the whole submit, covering both the upload and createGroup. While it is set, the
    // avatar box shows a spinner and the create button is disabled.
    var isUploading by remember { mutableStateOf(false) }
    var showDistrictDialog by remember { mutableStateOf(false) }
    // Set on the first back tap and never cleared, so repeated taps call onBack at most once.
    var isNavigatingBack by remember { mutableStateOf(false) }

    // try to get district from DistrictStore (most accurate), or find in API response
    var selectedDistrict by remember { mutableStateOf(District(1, "蓬莱区", "370614", "山东", "烟台", 0)) }

    // prefer DistrictStore, then API, then default
    LaunchedEffect(Unit) {
        // A stored district wins outright, and the early return below skips the network lookup
        // even when districtId is given.
        val stored = DistrictStore.getDistrict()
        if (stored != null) {
            // Copies the stored fields into a new District, with 0 as the last field whatever the
            // store held.
            selectedDistrict = District(stored.id, stored.name, stored.adcode, stored.province, stored.city, 0)
            return@LaunchedEffect
        }
        // With no usable id there is nothing to look up, so the default district stays selected.
        if (districtId == null || districtId <= 0) return@LaunchedEffect
        try {
            // Fetches the unfiltered district list and matches by id. If the id is absent, the
            // request fails or anything throws, the default stays selected without any message.
            val response = QunApiClient.api.searchDistricts()
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null && body.code == 0) {
                    val found = body.data?.list?.find { it.id == districtId }
                    if (found != null) selectedDistrict = found
                }
            }
        } catch (_: Exception) {}
    }

    val scope = rememberCoroutineScope()

    val context = LocalContext.current

    // The result callback runs when the picker returns. A cancelled pick or a missing Uri in
    // result.data leaves the avatar unchanged.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uri = result.data?.data ?: return@rememberLauncherForActivityResult

        // This uses the composition's scope, so if the screen leaves composition mid-decode the
        // work is cancelled and the avatar is not set.
        scope.launch {
            // Decoding and compressing run off the main thread, so a large photo does not freeze
            // the screen.
            val bitmap = withContext(Dispatchers.IO) {
                // openInputStream can yield null and decodeStream returns null for data it cannot
                // decode. Either way bitmap is null and the old avatar is kept; use closes the
                // stream.
                context.contentResolver.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(it)
                }
            }

            if (bitmap != null) {
                // Shrinking is CPU work, so it runs on Dispatchers.Default. The size argument is
                // 200 * 1024 = 204800.
                avatar = withContext(Dispatchers.Default) { compressToMaxSize(bitmap, 200 * 1024) }
                // A new avatar has not been uploaded yet.
                uploadedUrl = null
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = {
                        if (isNavigatingBack) return@IconButton
                        isNavigatingBack = true
                        onBack()
                    }) { Text("← 返回") }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp)
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(modifier = Modifier.padding(20.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        modifier = Modifier
                            .size(100.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(MaterialTheme.colorScheme.secondaryContainer)
                            .clickable {
                                launcher.launch(Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" })
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Uploading takes priority over showing the image, so during a submit the
                        // picked avatar is hidden behind the spinner.
                        if (isUploading) {
                            CircularProgressIndicator(modifier = Modifier.size(28.dp))
                        } else if (avatar != null) {
                            // avatar!! is read again in the same composition where the null check
                            // passed, so it holds a value here.
                            Image(
                                bitmap = avatar!!.asImageBitmap(),
                                contentDescription = "头像",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            Text("上传\n头像", textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
                        }
                    }

                    // Shown only after an upload has succeeded, and it stays visible even if the
                    // later createGroup call fails.
                    if (uploadedUrl != null) {
                        Text("✓ 头像上传成功", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp)
                    }

                    Spacer(Modifier.height(16.dp))

                    // district switch button
                    OutlinedButton(
                        onClick = { showDistrictDialog = true },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        // Reflects selectedDistrict, which the LaunchedEffect above may replace
                        // after the first frame.
                        Text("🌍 ${selectedDistrict.name} · ${selectedDistrict.province} · ${selectedDistrict.city}")
                    }

                    Spacer(Modifier.height(12.dp))

                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("你的蝠群名称", color = MaterialTheme.colorScheme.outline) },
                        label = { Text("用户名") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = Color(0xFF003153),
                            unfocusedBorderColor = Color(0xFFC0C0CC),
                            focusedTextColor = Color(0xFF003153),
                            unfocusedTextColor = Color(0xFF003153),
                            cursorColor = MaterialTheme.colorScheme.primary,
                        )
                    )

                    Spacer(Modifier.height(12.dp))

                    OutlinedTextField(
                        value = intro,
                        onValueChange = { intro = it },
                        modifier = Modifier.fillMaxWidth().height(120.dp),
                        placeholder = { Text("简介", color = MaterialTheme.colorScheme.outline) },
                        label = { Text("简介") },
                        textStyle = MaterialTheme.typography.bodyMedium,
                        maxLines = 5,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = Color(0xFF003153),
                            unfocusedBorderColor = Color(0xFFC0C0CC),
                            focusedTextColor = Color(0xFF003153),
                            unfocusedTextColor = Color(0xFF003153),
                            cursorColor = MaterialTheme.colorScheme.primary,
                        )
                    )

                    Spacer(Modifier.height(16.dp))

                    // The enabled rule requires a non-blank name, a picked avatar and no submit in
                    // progress.
                    Button(
                        onClick = {
                            scope.launch {
                                // With no avatar, the coroutine returns before isUploading is set,
                                // so nothing else changes.
                                val bitmap = avatar ?: return@launch
                                isUploading = true
                                try {
                                    // Reuses an earlier URL, otherwise uploads and keeps the URL.
                                    // A null upload returns early, and finally still clears
                                    // isUploading.
                                    val currentUrl = uploadedUrl ?: uploadCoverImage(bitmap, context)?.also { uploadedUrl = it } ?: return@launch
                                    // Name and intro are trimmed before sending, and tag_ids is
                                    // always an empty list from this screen.
                                    val response = QunApiClient.api.createGroup(
                                        CreateGroupRequest(
                                            name = name.trim(),
                                            tag_ids = emptyList(),
                                            cover_image = currentUrl,
                                            description = intro.trim(),
                                            district_id = selectedDistrict.id
                                        )
                                    )
                                    // A non-success response or null data shows the server's
                                    // message, and the screen stays open for another attempt.
                                    val g = response.body()?.data
                                    // Only a 2xx response whose body has data counts as created.
                                    // onCreated is called inside the try, so anything it throws
                                    // ends up in the network-error toast below.
                                    if (response.isSuccessful && g != null) onCreated(g.id, selectedDistrict)
                                    else Toast.makeText(context, response.body()?.message ?: "创建失败", Toast.LENGTH_SHORT).show()
                                } catch (_: Exception) {
                                    // Any exception lands here, whether from createGroup or from
                                    // uploadCoverImage, and uploadedUrl keeps whatever upload
                                    // already succeeded.
                                    Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
                                } finally {
                                    isUploading = false
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        enabled = name.isNotBlank() && avatar != null && !isUploading,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                    ) {
                        Text("创建我的蝠群")
                    }
                }
            }
        }
    }

    // The dialog is composed only while the flag is true. Its remembered keyword and lists are
    // discarded when it closes, so each opening starts fresh.
    if (showDistrictDialog) {
        DistrictPickerDialog(
            district = selectedDistrict,
            onSelect = {
                selectedDistrict = it
                showDistrictDialog = false
            },
            onDismiss = { showDistrictDialog = false }
        )
    }
}

// ==================== District Picker Dialog ====================

@Composable
private fun DistrictPickerDialog(
    district: District,
    onSelect: (District) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both lists are kept separately, so clearing the keyword shows recommendations again without
    // refetching.
    var keyword by remember { mutableStateOf("") }
    var districts by remember { mutableStateOf<List<District>>(emptyList()) }
    var recommended by remember { mutableStateOf<List<District>>(emptyList()) }
    // Starts true so the recommended section shows a spinner until loadRecommended finishes.
    // search and loadRecommended both write it, and whichever finishes last decides it.
    var loading by remember { mutableStateOf(true) }

    // Recomputed only when keyword changes. It picks which of the two lists the dialog body shows.
    val isSearching = remember(keyword) { keyword.isNotBlank() }

    val scope = rememberCoroutineScope()

    // Sends the given keyword, or the current one when kw is null. A blank text is sent as a null
    // keyword and filtered by the current district's city; a non-blank one is sent with city null.
    fun search(kw: String? = null) {
        loading = true
        scope.launch {
            try {
                val text = kw ?: keyword
                val city: String? = if (text.isNotBlank()) null else district.city
                val response = QunApiClient.api.searchDistricts(text.takeIf { it.isNotBlank() }, city)
                // An answer to an older keyword is dropped, so a slower earlier search cannot
                // overwrite the results for the current one.
                if (response.isSuccessful && text == keyword) {
                    districts = response.body()?.data?.list ?: emptyList()
                }
            } catch (_: Exception) {}
            // Reset even when the response was dropped as stale or failed, and failures keep the
            // previous results on screen.
            loading = false
        }
    }

    // Runs once per dialog opening through the LaunchedEffect below. A failed or non-2xx response
    // leaves the list empty, which shows the no-recommendations text once loading ends.
    fun loadRecommended() {
        scope.launch {
            try {
                val response = QunApiClient.api.getRecommendedDistricts()
                if (response.isSuccessful) {
                    recommended = response.body()?.data ?: emptyList()
                }
            } catch (_: Exception) {}
            loading = false
        }
    }

    LaunchedEffect(Unit) {
        loadRecommended()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            OutlinedButton(onClick = onDismiss) { Text("关闭") }
        },
        title = { Text("选择城市/区县") },
        text = {
            Column(modifier = Modifier.fillMaxWidth().heightIn(max = 500.dp)) {
                OutlinedTextField(
                    value = keyword,
                    onValueChange = {
                        keyword = it
                        if (it.isNotBlank()) {
                            // Only non-blank input searches. Clearing the field just switches back
                            // to the recommended view and leaves districts unchanged.
                            search(it)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("搜索区县名称...", fontSize = 13.sp) },
                    leadingIcon = { Text("🔍", fontSize = 14.sp) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color(0xFF1A1A1A),
                        unfocusedTextColor = Color(0xFF1A1A1A),
                        cursorColor = Color(0xFF1A1A1A),
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = Color(0xFFCCCCCC),
                    )
                )
                Spacer(Modifier.height(8.dp))
                HorizontalDivider()

                if (isSearching) {
                    // The spinner appears only before any results exist. During later searches the
                    // earlier results stay visible until the new ones replace them.
                    if (loading && districts.isEmpty()) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    } else if (districts.isEmpty()) {
                        Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                            Text("未找到匹配的区县", color = MaterialTheme.colorScheme.outline)
                        }
                    } else {
                        LazyColumn(
                            contentPadding = PaddingValues(vertical = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            // A row is marked selected when its id matches the district the dialog
                            // was opened with. Choosing a row calls onSelect, and the caller
                            // closes the dialog.
                            items(districts) { item ->
                                DistrictListItem(
                                    district = item,
                                    selected = item.id == district.id,
                                    onClick = { onSelect(item) },
                                )
                            }
                        }
                    }
                } else {
                    // Recommendations are checked before loading, so a loaded list is shown even
                    // while a search request is still in flight.
                    if (recommended.isNotEmpty()) {
                        Column {
                            Text("推荐区县", color = MaterialTheme.colorScheme.outline, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
                            LazyColumn(
                                contentPadding = PaddingValues(vertical = 2.dp),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                                modifier = Modifier.heightIn(max = 350.dp),
                            ) {
                                items(recommended) { item ->
                                    DistrictListItem(
                                        district = item,
                                        selected = item.id == district.id,
                                        onClick = { onSelect(item) },
                                    )
                                }
                            }
                        }
                    } else if (loading) {
                        Box(modifier = Modifier.fillMaxSize().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(28.dp))
                        }
                    } else {
                        Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                            Text("暂无推荐区县", color = MaterialTheme.colorScheme.outline)
                        }
                    }
                }
            }
        }
    )
}

@Composable
internal fun DistrictListItem(
    district: District,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // clickable is applied before background and padding, so the whole padded row, including its
    // tinted background, responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .background(
                if (selected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
                else MaterialTheme.colorScheme.surface
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text column take the remaining width, which pushes the check mark to
        // the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            // The selected row is shown in bold, has a tinted background and ends with a check
            // mark.
            Text(district.name, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
            Text("${district.province} · ${district.city}", color = MaterialTheme.colorScheme.outline, fontSize = 11.sp)
        }
        if (selected) {
            Text("✓", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        }
    }
}

// ==================== Upload & Compress helpers ====================

private suspend fun uploadCoverImage(bitmap: Bitmap, context: Context): String? {
    // Encodes the whole bitmap as JPEG at quality 85 into memory. The already-shrunk avatar is
    // re-encoded here, so the upload size can differ from the shrunk result.
    val baos = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
    val bytes = baos.toByteArray()

    val requestBody = bytes.toRequestBody("image/jpeg".toMediaType())
    // Sends the bytes as a multipart form field named image with file name avatar.jpg.
    val part = MultipartBody.Part.createFormData("image", "avatar.jpg", requestBody)

    val response = QunApiClient.api.uploadImage(part)
    // Success needs both a 2xx status and a body code of 0; anything else falls through to the
    // toast and a null return.
    if (response.isSuccessful && response.body()?.code == 0) {
        // If a successful response has no data or body, the !! throws NullPointerException, and
        // the caller's catch shows the network-error toast.
        return response.body()!!.data!!.url
    }

    val errMsg = response.body()?.message ?: "上传失败"
    // The toast is shown here because the caller returns silently on a null URL. Exceptions from
    // uploadImage are not caught here and reach the caller instead.
    Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show()
    return null
}
