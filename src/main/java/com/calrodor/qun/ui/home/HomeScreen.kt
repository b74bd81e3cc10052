/*
 * Shows a scrollable list of groups for one selected district, with a top bar for creating a
 * group, opening the profile and switching district, plus pull-to-refresh. HomeScreen owns the
 * screen state and hands it to loadGroups, which fetches groups for the current district, sorts
 * them and writes them back; the same loading flag drives the refresh indicator and blocks
 * overlapping loads. DistrictPickerDialog lists recommended districts or live search results and
 * reports a choice through onSelect. HomeScreen then stores the choice and reloads. Each group row
 * is drawn by GroupCard, which uses resolveImageUrl for the cover and formatMessageTime for the
 * last-message time.
 */
package com.calrodor.qun.ui.home

import android.util.Log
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.models.District
import com.calrodor.qun.data.models.GroupInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hosts the whole home screen. Data loads on first composition and again each time refreshKey
 * changes, after a pull-to-refresh, and after a district is picked. All of these go through
 * loadGroups, so they share one loading guard.
 */
@OptIn(ExperimentalMaterialApi::class, ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    refreshKey: Int = 0,
    sharedDistrict: MutableState<District>? = null,
    hasLocalDistrict: Boolean = false,
    onDistrictSelected: (District) -> Unit = {},
    onGroupClick: (groupId: Int) -> Unit,
    onCreateGroup: () -> Unit,
    onProfileClick: () -> Unit
) {
    // Holds the sorted result of the last successful load; a failed load leaves it unchanged.
    val groups = remember { mutableStateOf<List<GroupInfo>>(emptyList()) }
    // Its blank value is sent to the API as no keyword; nothing on this screen edits it.
    val keyword = remember { mutableStateOf("") }
    // Set and cleared only by loadGroups; it also feeds the pull-refresh indicator and hides the
    // empty-state message while a load runs.
    val loading = remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }
    val showDistrictPicker = remember { mutableStateOf(false) }
    // Scroll state for the group list only; the top bar's LazyColumn keeps a separate state of its
    // own.
    val listState = rememberLazyListState()

    // When the caller passes sharedDistrict, selections write into the caller's state and survive
    // this screen. Otherwise a local state with a built-in default district is kept for the life
    // of this composition.
    val selectedDistrict = sharedDistrict
        ?: remember { mutableStateOf(District(1, "蓬莱区", "370614", "山东", "烟台", 1)) }
    // Coroutines started here are cancelled when HomeScreen leaves composition, which also ends
    // any pending group or district request.
    val scope = rememberCoroutineScope()

    // 下拉刷新状态
    val pullState = rememberPullRefreshState(
        refreshing = loading.value,
        onRefresh = { loadGroups(selectedDistrict, scope, loading, keyword, groups) }
    )

    // 首次进入：没有本地缓存区县时自动弹出选择
    LaunchedEffect(Unit) {
        // Runs once per entry into composition, because the key is Unit, so the picker opens on
        // entry only when no district was stored locally.
        if (!hasLocalDistrict) {
            showDistrictPicker.value = true
        }
    }

    // refreshKey 变化时自动刷新
    LaunchedEffect(refreshKey) {
        // This effect also runs on the first composition, so it performs the initial load even
        // when refreshKey keeps its default 0.
        loadGroups(selectedDistrict, scope, loading, keyword, groups)
    }

    // The header lives in topBar, so it stays fixed while the group list below scrolls and
    // refreshes.
    Scaffold(
        topBar = {
            Surface(
                color = Color(0xFFEDEDED),
                shadowElevation = 0.dp
            ) {
                // 顶部区域：标题 + 人物 + 区县切换（可滚动，与群列表各有滚动状态）
                LazyColumn(
                    state = rememberLazyListState(),
                    contentPadding = PaddingValues(bottom = 8.dp),
                    verticalArrangement = Arrangement.Top
                ) {
                    item {
                        // 标题栏
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                "生活群",
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f)
                            )
                            Box {
                                // Opens the menu; the menu state is cleared again by each item's
                                // click and by onDismissRequest.
                                IconButton(onClick = { showMenu.value = true }) {
                                    Icon(Icons.Default.Add, "更多")
                                }
                                DropdownMenu(
                                    expanded = showMenu.value,
                                    onDismissRequest = { showMenu.value = false }
                                ) {
                                    DropdownMenuItem(
                                        text = { Text("创建群") },
                                        onClick = { showMenu.value = false; onCreateGroup() }
                                    )
                                    DropdownMenuItem(
                                        text = { Text("我的") },
                                        onClick = { showMenu.value = false; onProfileClick() }
                                    )
                                }
                            }
                        }
                    }
                    item {
                        // 区县信息栏
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { showDistrictPicker.value = true }
                                .padding(horizontal = 16.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.LocationOn, null,
                                tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(4.dp))
                            // Rebuilds whenever selectedDistrict changes, so the label follows the
                            // district picked in the dialog.
                            Text("${selectedDistrict.value.province}·${selectedDistrict.value.name}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurface)
                            Spacer(Modifier.width(4.dp))
                            Icon(Icons.Default.ChevronRight, null,
                                tint = MaterialTheme.colorScheme.outline, modifier = Modifier.size(14.dp))
                            Spacer(Modifier.weight(1f))
                        }
                    }
                    item {
                        // 搜索框（暂不使用，保留占位）
                        Box(modifier = Modifier.fillMaxWidth()) { Spacer(Modifier.height(0.dp)) }
                    }
                }
            }
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pullRefresh(pullState)
                .padding(padding)
        ) {
            // --- 群列表 ---
            Column {
                // The empty message needs both conditions. During the first load the list is still
                // empty, but loading is true, so the empty LazyColumn shows instead of "no
                // groups".
                if (groups.value.isEmpty() && !loading.value) {
                    Box(modifier = Modifier.fillMaxSize().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("暂无${selectedDistrict.value.name}的生活群",
                                color = MaterialTheme.colorScheme.outline, fontSize = 15.sp)
                            Text("下拉刷新或切换其他县区",
                                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f), fontSize = 12.sp,
                                modifier = Modifier.padding(top = 4.dp))
                        }
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(top = 0.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(0.dp)
                    ) {
                        // Passes only the group id upward; the caller decides what opening a group
                        // means.
                        items(groups.value) { g ->
                            GroupCard(g, onClick = { onGroupClick(g.id) })
                        }
                    }
                }
            }
            // --- 下拉刷新指示器 ---
            PullRefreshIndicator(
                refreshing = loading.value,
                state = pullState,
                modifier = Modifier.align(Alignment.TopCenter),
                backgroundColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.primary
            )
        }
    }

    // --- 区县选择弹窗 ---
    if (showDistrictPicker.value) {
        // Stays in composition only while showDistrictPicker is true, so its remembered search
        // text and results reset each time it opens.
        DistrictPickerDialog(
            key = "",
            currentDistrict = selectedDistrict.value,
            onSelect = { d ->
                Log.d("HomeScreen", "选择县区: id=${d.id}, name=${d.name}")
                onDistrictSelected(d)
                selectedDistrict.value = d
                showDistrictPicker.value = false
                loadGroups(selectedDistrict, scope, loading, keyword, groups)
            },
            onDismiss = { showDistrictPicker.value = false }
        )
    }
}

// ====================================================
// 辅助函数
// ====================================================

private fun resolveImageUrl(url: String?): String {
    // Null, empty or blank input gives an empty string, which GroupCard swaps for its placeholder
    // image.
    if (url.isNullOrBlank()) return ""
    // Values starting with "http" (including https) pass through unchanged. Any other value is
    // appended directly to a fixed base, so a relative path needs its leading "/"; for example
    // "/c/1.jpg" becomes base + "/c/1.jpg".
    return if (url.startsWith("http")) url else "https://groups.example$url"
}

/**
 * Starts one background request for the groups of the selected district and returns at once. The
 * result lands in groups when it arrives, and loading goes back to false whether the request
 * succeeds or fails.
 */
private fun loadGroups(
    selectedDistrict: MutableState<District>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    keyword: MutableState<String>,
    groups: MutableState<List<GroupInfo>>
) {
    // A call made while a load is still running does nothing, so a pull-to-refresh, a refreshKey
    // change or a district pick during a load starts no second request.
    if (loading.value) return
    loading.value = true
    // A non-positive id is sent as no district filter: id 1 stays 1, while id 0 becomes null.
    val districtId = selectedDistrict.value.id.takeIf { it > 0 }
    Log.d("HomeScreen", "loadGroups: districtId=$districtId, keyword=${keyword.value}")
    scope.launch {
        try {
            // Reads keyword and district at launch time; a blank keyword is sent as null.
            val resp = QunApiClient.api.getGroupList(keyword = keyword.value.ifBlank { null }, districtId = districtId)
            // An HTTP error goes to the catch below, so the current groups stay.
            check(resp.isSuccessful)
            // A successful response with a missing body, data or list is treated as zero groups,
            // and it replaces the current list with an empty one.
            val result = resp.body()?.data?.list ?: emptyList()
            Log.d("HomeScreen", "API返回: ${result.size} 个群")
            // Sort keys in order: pinned groups first, then groups with is_people_life == 1, then
            // newest lm_time. Booleans sort true before false under descending order, so a pinned
            // group with an older time still comes before an unpinned newer one.
            groups.value = result.sortedWith(
                compareByDescending<GroupInfo> { it.is_pinned == 1 }
                    .thenByDescending { it.is_people_life == 1 }
                    .thenByDescending { it.lm_time ?: "" }
            )
        } catch (e: Exception) {
            // Network, parsing and non-success errors all end here and are only logged; the list
            // on screen stays as it was.
            Log.e("HomeScreen", "加载群列表失败", e)
        }
        // Placed after try/catch so the flag is cleared on both paths; without it the guard at the
        // top would block every later load.
        loading.value = false
    }
}

// ====================================================
// 群聊卡片
// ====================================================

@Composable
fun GroupCard(info: GroupInfo, onClick: () -> Unit) {
    // A row's whole width is the click target. The click modifier comes before background, so the
    // ripple is drawn under the white fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(Color.White)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 群封面 + 角标
            val avatarModel = resolveImageUrl(info.cover_image).ifBlank { "https://via.placeholder.com/52" }
            Box {
                AsyncImage(
                    model = avatarModel,
                    contentDescription = null,
                    modifier = Modifier.size(46.dp).clip(RoundedCornerShape(6.dp)),
                    contentScale = ContentScale.Crop
                )
                // 未读消息角标
                if (info.unread_count > 0) {
                    Box(modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 5.dp, y = -2.dp)
                    ) {
                        // Caps the badge text at three characters: 5 shows "5", 99 shows "99", and
                        // 150 shows "99+".
                        val badgeText = if (info.unread_count > 99) "99+" else info.unread_count.toString()
                        Box(
                            modifier = Modifier
                                .size(16.dp)
                                .background(color = Color.Red, shape = CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = badgeText,
                                color = Color.White,
                                fontSize = 9.sp,
                                textAlign = TextAlign.Center,
                                style = TextStyle(
                                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                                )
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            // 信息区
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // 群名称
                    Text(
                        info.name,
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.Medium,
                        fontSize = 16.sp,
                        color = if (info.is_pinned == 1) Color(0xFFFF0000) else Color(0xFF1A1A1A),
                        maxLines = 1
                    )
                    // 时间
                    val timeText = formatMessageTime(info.lm_time)
                    // formatMessageTime returns "" for a missing or unparseable time, and the time
                    // label is then left out of the row.
                    if (timeText.isNotEmpty()) {
                        Text(
                            timeText,
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.outline,
                            maxLines = 1
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                // 最新消息预览
                Text(
                    info.latest_message?.takeIf { it.isNotBlank() } ?: "暂无消息",
                    fontSize = 13.sp,
                    color = Color(0xFF999999),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        // 分割线
        HorizontalDivider(
            color = Color(0xFFF0F0F0),
            thickness = 0.5.dp
        )
    }
}

@Composable
private fun TagItem(index: Int, name: String, colorHex: String?, selected: Boolean, onClick: () -> Unit) {
    // The custom colour applies only when the tab is selected and colorHex is not null. A string
    // that parseColor rejects falls back to the theme's primary colour; an unselected tab always
    // uses onSurface.
    val textColor = if (selected && colorHex != null) {
        try { Color(android.graphics.Color.parseColor(colorHex)) }
        catch (e: Exception) { MaterialTheme.colorScheme.primary }
    } else {
        MaterialTheme.colorScheme.onSurface
    }
    val fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal

    // Tab supplies the selection indicator and click handling; the Text inside only restyles the
    // label for the selected state.
    Tab(
        selected = selected,
        onClick = onClick
    ) {
        Text(
            text = name,
            modifier = Modifier.padding(horizontal = 16.dp),
            style = MaterialTheme.typography.bodyLarge.copy(
                color = textColor,
                fontWeight = fontWeight
            )
        )
    }
}

// ====================================================
// 区县选择弹窗
// ====================================================

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DistrictPickerDialog(
    key: String,
    currentDistrict: District,
    onSelect: (District) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on key, so a different key starts a fresh empty query. HomeScreen always passes the
    // same empty key, so reset in practice comes from the dialog leaving composition.
    val searchQuery = remember(key) { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<District>>(emptyList()) }
    // The recommended list and search results are kept apart, so clearing the query returns to
    // recommendations without another request.
    val recommendedDistricts = remember { mutableStateOf<List<District>>(emptyList()) }
    // Starts true so the spinner shows before the recommendations arrive. Searches later reuse the
    // same flag.
    val loadingState = remember { mutableStateOf(true) }
    // Recomputed only when the query text changes, which switches the body between search results
    // and recommendations.
    val showSearchResults = remember(searchQuery.value) { searchQuery.value.isNotBlank() }
    val scope = rememberCoroutineScope()

    // 弹窗打开时自动加载推荐区县
    LaunchedEffect(Unit) { loadRecommended(scope, recommendedDistricts, loadingState) }

    // An empty onDismissRequest means the only ways out are picking a district or pressing the
    // confirm button.
    AlertDialog(
        onDismissRequest = {},  // 不能通过返回键或点击外部关闭
        title = { Text("切换区县") },
        text = {
            Column(modifier = Modifier.fillMaxWidth().heightIn(max = 500.dp)) {
                // 搜索框
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = { q ->
                        searchQuery.value = q
                        if (q.isNotBlank()) search(scope, loadingState, currentDistrict, searchQuery, searchResults, q)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("搜索区县或省/市名称") },
                    leadingIcon = { Icon(Icons.Default.Search, null, modifier = Modifier.size(20.dp)) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color(0xFF1A1A1A),
                        unfocusedTextColor = Color(0xFF1A1A1A),
                        cursorColor = Color(0xFF1A1A1A),
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = Color(0xFFCCCCCC)
                    )
                )
                Spacer(Modifier.height(8.dp))
                HorizontalDivider()

                if (showSearchResults) {
                    // --- 搜索结果 ---
                    if (loadingState.value && searchResults.value.isEmpty()) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    } else if (searchResults.value.isEmpty()) {
                        Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                            Text("未找到匹配的县区", color = MaterialTheme.colorScheme.outline)
                        }
                    } else {
                        LazyColumn(contentPadding = PaddingValues(vertical = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            items(searchResults.value) { d ->
                                DistrictListItem(d, currentDistrict) { onSelect(d) }
                            }
                        }
                    }
                } else {
                    // --- 默认显示：推荐区县列表 ---
                    if (recommendedDistricts.value.isNotEmpty()) {
                        Column {
                            Text("推荐县区", fontSize = 13.sp, color = MaterialTheme.colorScheme.outline,
                                modifier = Modifier.padding(vertical = 6.dp))
                            // Capped at 350dp so the heading and the list fit inside the column's
                            // 500dp limit together with the search field.
                            LazyColumn(modifier = Modifier.heightIn(max = 350.dp),
                                contentPadding = PaddingValues(vertical = 2.dp),
                                verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                items(recommendedDistricts.value) { d ->
                                    DistrictListItem(d, currentDistrict) { onSelect(d) }
                                }
                            }
                        }
                    } else if (loadingState.value) {
                        Box(modifier = Modifier.fillMaxSize().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(28.dp))
                        }
                    } else {
                        Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                            Text("暂无推荐县区", color = MaterialTheme.colorScheme.outline)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSelect(currentDistrict) }) { Text("确定") }
        }
    )
}

/**
 * Fetches districts that match a query and stores them only if the query is still the text in the
 * search box. The shared loading flag is raised before the request and lowered once the request
 * ends.
 */
private fun search(
    scope: CoroutineScope, loadingState: MutableState<Boolean>,
    currentDistrict: District, searchQuery: MutableState<String>,
    searchResults: MutableState<List<District>>, query: String? = null
) {
    loadingState.value = true
    scope.launch {
        try {
            // An explicit query wins; otherwise the current text in the search box is used.
            val q = query ?: searchQuery.value
            // The current district's city is sent as a hint only when the query is blank.
            // HomeScreen's dialog calls this only with non-blank text, so the hint is null there.
            val hint = if (q.isNotBlank()) null else currentDistrict.city
            val resp = QunApiClient.api.searchDistricts(
                keyword = q.takeIf { it.isNotBlank() }, city = hint
            )
            // A non-success response or an exception leaves the previous results unchanged, and
            // an answer to an older query is dropped.
            if (resp.isSuccessful && q == searchQuery.value) {
                searchResults.value = resp.body()?.data?.list ?: emptyList()
            }
        } catch (_: Exception) {}
        // Cleared after every request, including failed and discarded ones, so the spinner branch
        // cannot stay shown.
        loadingState.value = false
    }
}

/**
 * Loads the recommended districts once per dialog opening. On a non-success response or an
 * exception the list stays empty and only the loading flag is cleared.
 */
private fun loadRecommended(
    scope: CoroutineScope, recommendedDistricts: MutableState<List<District>>,
    loadingState: MutableState<Boolean>
) {
    scope.launch {
        try {
            val resp = QunApiClient.api.getRecommendedDistricts()
            if (resp.isSuccessful) {
                // Unlike the search and group responses, this body carries the list directly in
                // data, with no nested list field.
                recommendedDistricts.value = resp.body()?.data ?: emptyList()
            }
        } catch (_: Exception) {}
        loadingState.value = false
    }
}

/**
 * Marks the row whose id matches the current district with a tinted background, bold name and
 * check mark. Matching uses ids only, so names and other fields play no part.
 */
@Composable
fun DistrictListItem(district: District, currentDistrict: District, onClick: () -> Unit) {
    val isSelected = district.id == currentDistrict.id
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .background(if (isSelected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f) else MaterialTheme.colorScheme.surface)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(district.name, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
            // The second line gives province and city, which helps tell apart districts with the
            // same name in the results.
            Text("${district.province} · ${district.city}", fontSize = 11.sp,
                color = MaterialTheme.colorScheme.outline)
        }
        if (isSelected) {
            Text("✓", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        }
    }
}

// 消息时间格式化：
// - 今天: 上午8:30 / 下午3:15
// - 昨天: 昨天
// - 2 到 6 天前: 周一/周二 ...
// - 今年更早: 3/25
// - 往年: 2023/3/25
fun formatMessageTime(timeStr: String?): String {
    // Turns a server timestamp into a short label relative to now, in the device's local time.
    // Null or blank input, or input that none of the patterns can parse, gives "".
    if (timeStr.isNullOrBlank()) return ""
    return try {
        // 统一处理时间格式：T 换成空格并去掉毫秒
        val normalized = timeStr.replace("T", " ").replace(Regex("\\.\\d+"), "")
        // Patterns run from most to least detailed. DateFormat.parse reads from the start and
        // ignores leftover text, so a shorter pattern placed first would match every full
        // timestamp and drop its time part.
        val formats = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")
        var date: Date? = null
        // 处理 Z 结尾或 +时区 的情况，只去掉 Z/z 结尾；+时区 的偏移（如 +08:00）作为解析时区
        val hasZone = normalized.endsWith("Z") || timeStr.contains("+")
        // The zone is built from the text after the last '+', so "+08:00" gives "GMT+08:00". A
        // trailing Z finds no '+' and gives "GMT+0", which is UTC.
        val zone = "GMT+" + timeStr.substringAfterLast('+', "0")
        // The '+' offset is left in the string on purpose: parse stops after the matched pattern,
        // so the offset is ignored as text and takes effect only through the time zone set below.
        val cleaned = normalized.replace(Regex("[Zz]$"), "")
        for (f in formats) {
            try {
                val sdf = SimpleDateFormat(f, Locale.CHINA)
                // Without Z or '+', the parser keeps the device's default time zone, so the string
                // is read as local time.
                if (hasZone) sdf.timeZone = TimeZone.getTimeZone(zone)
                // The first pattern that parses wins. Each failing pattern throws and is skipped,
                // leaving date null if all of them fail.
                date = sdf.parse(cleaned)
                break
            } catch (_: Exception) {}
        }
        if (date == null) return ""

        val today = Calendar.getInstance()
        // From here on, every comparison uses the device's default time zone, whatever zone the
        // string was parsed in.
        val msgTime = Calendar.getInstance().apply { time = date }

        // Today, yesterday and weekday labels apply only within the current calendar year; older
        // messages go straight to year/month/day.
        if (msgTime[Calendar.YEAR] == today[Calendar.YEAR]) {
            val todayStart = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
            }
            val yesterdayStart = Calendar.getInstance().apply {
                add(Calendar.DATE, -1)
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
            }
            // Any time at or after today's midnight gets a clock time.
            if (!msgTime.before(todayStart)) {
                val h = msgTime[Calendar.HOUR_OF_DAY]
                val am = if (h < 12) "上午" else "下午"
                var hr = h
                // Converts to a 12-hour clock: hour 0 becomes 上午12, 12 stays 下午12, and 15 becomes
                // 下午3.
                if (hr == 0) hr = 12 else if (hr > 12) hr -= 12
                // Only minutes are zero-padded, so 8:05 shows as 上午8:05.
                val min = String.format(Locale.CHINA, "%02d", msgTime[Calendar.MINUTE])
                return "$am$hr:$min"
            }
            // At or after yesterday's midnight, but before today's, shows as 昨天.
            if (!msgTime.before(yesterdayStart)) return "昨天"
            // Calendar days back, both dates in this year: the day before yesterday is 2, and a
            // weekday name is shown up to 6 days back. Other values fall through to month/day.
            val days = today[Calendar.DAY_OF_YEAR] - msgTime[Calendar.DAY_OF_YEAR]
            // 按 Calendar.DAY_OF_WEEK 取值（1 = 周日 … 7 = 周六）
            val weekDays = arrayOf("", "周日", "周一", "周二", "周三", "周四", "周五", "周六")
            // For example, a message from 4 calendar days ago shows its weekday name, while one
            // from 10 days ago shows month/day.
            if (days in 2..6) return weekDays[msgTime[Calendar.DAY_OF_WEEK]]
            // Calendar.MONTH counts from zero, hence the +1.
            return "${msgTime[Calendar.MONTH] + 1}/${msgTime[Calendar.DATE]}"
        }
        "${msgTime[Calendar.YEAR]}/${msgTime[Calendar.MONTH] + 1}/${msgTime[Calendar.DATE]}"
    } catch (_: Exception) {
        ""
    }
}
