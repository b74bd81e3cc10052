/*
 * Builds the admin panel: one screen holds every state in remember slots and shows a tab row whose
 * selected index picks one of six bodies. Each body starts its own load in a LaunchedEffect when
 * it enters composition. Its handlers call the API through QunApiClient, report results with
 * toasts and reload the affected list. Tag editing is shared: the new-tag button and each tag's
 * edit button fill the same edit states and open one dialog drawn after the Scaffold. The
 * certification tab reloads whenever the filter state is written, through a counter that the
 * filter's setter bumps.
 */
package com.calrodor.qun.ui.admin

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.calrodor.qun.data.api.ConfigUpdateRequest
import com.calrodor.qun.data.api.GroupUpdateRequest
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.models.AdminMessage
import com.calrodor.qun.data.models.AdminStats
import com.calrodor.qun.data.models.CertApplication
import com.calrodor.qun.data.models.ConfigItem
import com.calrodor.qun.data.models.GroupTag
import com.calrodor.qun.data.models.UserInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tab titles in display order; each index matches a branch of the when below, with index 5 falling
 * into its else branch.
 */
private val adminTabs = listOf("统计", "用户", "消息", "标签", "认证", "设置")

/** Certification status filters: the numbers the server keeps for pending, approved and rejected. */
private val certFilters = listOf("1" to "待审核", "2" to "已通过", "3" to "已拒绝")

/** The admin panel: owns the states of the ui/admin parts and shows them under six tabs. */
@Composable
fun AdminScreen(navController: NavController) {
    // Scope tied to this composition; coroutines launched from it are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Handed to the top bar together with the back action; the accessor pair further down reads
    // and writes the same state.
    val isNavigatingBack = remember { mutableStateOf(false) }
    // Index into adminTabs; 0 opens the statistics tab first.
    val selectedTab = remember { mutableIntStateOf(0) }
    // All states are held here, above the tab branches, so switching tabs keeps the last loaded
    // data and shows it while that tab's effect reloads.
    val stats = remember { mutableStateOf<AdminStats?>(null) }
    val users = remember { mutableStateOf<List<UserInfo>>(emptyList()) }
    val messages = remember { mutableStateOf<List<AdminMessage>>(emptyList()) }
    // Shared busy flag: the messages code, the tags code and the dialog save all receive this one
    // state.
    val loading = remember { mutableStateOf(false) }
    val tags = remember { mutableStateOf<List<GroupTag>>(emptyList()) }
    // Null means the dialog creates a new tag; a GroupTag means it edits that tag, which also
    // picks the dialog title.
    val editingTag = remember { mutableStateOf<GroupTag?>(null) }
    val editName = remember { mutableStateOf("") }
    // Default colour for a new tag, restored again by the new-tag button.
    val editColor = remember { mutableStateOf("#666666") }
    val editSortOrder = remember { mutableStateOf(0) }
    // Controls the single tag dialog below the Scaffold; both the new-tag and edit buttons set it.
    val showEditDialog = remember { mutableStateOf(false) }
    // Counts the writes of filterStatus, so that the handlers' re-set of the same value reloads the list too.
    val certLoads = remember { mutableIntStateOf(0) }
    // Every MutableState member goes to status except value, whose setter also bumps certLoads.
    // Writing "2" over "2" changes nothing in status, yet certLoads goes from, say, 3 to 4 and
    // restarts the tab's load. Destructuring uses component2 of status directly, so only
    // assignments to value bump the counter.
    val filterStatus = remember {
        val status = mutableStateOf("1")
        object : MutableState<String> by status {
            override var value: String
                get() = status.value
                set(value) { status.value = value; certLoads.intValue++ }
        }
    }
    // Filled by loadAdminCerts for the current filter; approve and reject never edit it directly
    // and rely on the reload instead.
    val certs = remember { mutableStateOf<List<CertApplication>>(emptyList()) }
    // Loaded by adminSettingsLoadConfigs, both on entering the tab and through
    // adminSettingsRowAction after a save.
    val configs = remember { mutableStateOf<List<ConfigItem>>(emptyList()) }

    // popBackStack pops only this destination; the top bar also receives the isNavigatingBack
    // state.
    Scaffold(topBar = { AdminPanelTopBar(onBack = { navController.popBackStack() }, isNavigatingBack = isNavigatingBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The row highlights selectedTab, and the when below reads the same state, so one
            // write changes both the indicator and the body.
            ScrollableTabRow(selectedTabIndex = selectedTab.intValue) { AdminPanelTabs(adminTabs, selectedTab) }
            // Only the chosen branch is in composition, so leaving a tab cancels its
            // LaunchedEffect and returning starts it again: every visit to a tab reloads its data.
            when (selectedTab.intValue) {
                0 -> {
                    // Keyed on Unit, so it runs once per visit to the tab, not on each
                    // recomposition.
                    LaunchedEffect(Unit) { scope.adminStatsTabLaunch(stats) }
                    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        item { AdminStatsTabItem(stats)(this, currentComposer, 0) }
                        item { StatTotalGroupsItem(stats)(this) }
                        item { StatTotalMessagesItem(stats)(this) }
                        item { StatPendingCertsItem(stats)(this) }
                        item { StatTodayMessagesItem(stats)(this) }
                        item { StatActiveGroupsItem(stats)(this) }
                    }
                }
                1 -> {
                    // Failures are silent: a non-2xx reply or an exception keeps the previous user
                    // list, while a 2xx reply with no body or data clears it.
                    LaunchedEffect(Unit) {
                        try {
                            val r = QunApiClient.api.getUsers()
                            if (r.isSuccessful) users.value = r.body()?.data ?: emptyList()
                        } catch (_: Exception) {}
                    }
                    // Read once per composition, so the item count and the item content use the
                    // same list instance.
                    val list = users.value
                    LazyColumn {
                        items(list.size, key = ItemKeyOf({ it.id }, list), contentType = ItemContentTypeOf(DefaultContentType, list)) { i ->
                            ItemContent(list, scope, i)
                        }
                    }
                }
                2 -> {
                    // Sets loading before the fetch so the busy flag is up from the first frame of
                    // the visit; the same loadMessages call is reused after a delete.
                    LaunchedEffect(Unit) { loading.value = true; loadMessages(messages, loading) }
                    val list = messages.value
                    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(list.size, key = AdminModerationItemKey({ it.id }, list), contentType = AdminModerationItemContentType(DefaultContentType, list)) { i ->
                            AdminModerationItemContent(list, scope, context, loading, messages).invoke(this, i)
                        }
                    }
                }
                3 -> {
                    // The trailing () invokes the value that AdminTagsLoadEffect returns, inside
                    // the effect's coroutine.
                    LaunchedEffect(Unit) { AdminTagsLoadEffect(scope, tags, loading)() }
                    // Resets every edit field and clears editingTag before opening the dialog, so
                    // values left from an earlier edit never reach a new tag.
                    Button(onClick = {
                        editingTag.value = null; editName.value = ""; editColor.value = "#666666"; editSortOrder.value = 0
                        showEditDialog.value = true
                    }, modifier = Modifier.padding(12.dp)) { Text("新建标签") }
                    // AdminTagsListContent is a (LazyListScope) -> Unit object holding the states,
                    // passed as the list's content and forwarding to adminPanelListContent.
                    LazyColumn(content = AdminTagsListContent(tags, scope, context, loading, editingTag, editName, editColor, editSortOrder, showEditDialog))
                }
                4 -> {
                    // Keyed on the write counter, not the filter text, so choosing a chip and
                    // re-setting the same status both relaunch the load. loadAdminCerts launches
                    // in the screen scope, so a restart of this effect does not cancel a request
                    // already sent.
                    LaunchedEffect(certLoads.intValue) { loadAdminCerts(scope, filterStatus, certs) }
                    Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each chip compares its status code with filterStatus, and a click writes
                        // through the counting setter above.
                        certFilters.forEach { (status, label) ->
                            FilterChip(selected = filterStatus.value == status, onClick = { filterStatus.value = status }, label = { Text(label) })
                        }
                    }
                    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(certs.value.size) { i ->
                            val cert = certs.value[i]
                            Card(Modifier.fillMaxWidth()) {
                                Column(Modifier.padding(12.dp)) {
                                    // A missing user leaves an empty phone after the two spaces.
                                    Text("${cert.real_name}  ${cert.user?.phone ?: ""}", fontWeight = FontWeight.Medium)
                                    Text(cert.reason, fontSize = 13.sp, color = Color.Gray)
                                    // Only status 1 entries get approve and reject buttons; other
                                    // entries show name and reason only.
                                    if (cert.status == 1) {
                                        Row {
                                            // Each handler re-sets filterStatus after its request,
                                            // which bumps certLoads and reloads this list.
                                            TextButton(onClick = approveCertOnClick(scope, cert, context, filterStatus)) { Text("通过") }
                                            TextButton(onClick = rejectCertOnClick(scope, cert, context, filterStatus)) { Text("拒绝") }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else -> {
                    LaunchedEffect(Unit) { adminSettingsLoadConfigs(configs) }
                    val list = configs.value
                    LazyColumn {
                        items(list.size, key = AdminSettingsItemKey({ it.id }, list), contentType = AdminSettingsItemContentType(AdminSettingsNoContentType, list)) { i ->
                            AdminSettingsItemContent(list, context, scope, configs)(this, i, currentComposer, 0)
                        }
                    }
                }
            }
        }
    }

    // The dialog sits outside the Scaffold, so it draws over whichever tab is open; only the tags
    // tab's buttons set its flag.
    if (showEditDialog.value) {
        AlertDialog(
            onDismissRequest = { showEditDialog.value = false },
            title = { Text(if (editingTag.value == null) "新建标签" else "编辑标签") },
            text = {
                Column {
                    // Colour is free text; any string parseColor cannot read is shown gray in the
                    // tags list.
                    OutlinedTextField(editName.value, { editName.value = it }, label = { Text("名称") }, singleLine = true)
                    OutlinedTextField(editColor.value, { editColor.value = it }, label = { Text("颜色") }, singleLine = true)
                    // An edit that does not parse as an Int, including an empty field, is dropped,
                    // so the field keeps its last number: typing "12a" after "12" leaves 12.
                    OutlinedTextField(editSortOrder.value.toString(), { v -> v.toIntOrNull()?.let { editSortOrder.value = it } }, label = { Text("排序") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(onClick = { scope.launch { SaveTagEffect(context, editingTag, editName, editColor, editSortOrder, showEditDialog, scope, tags, loading)() } }) {
                    SaveTagButtonLabel(editingTag)(this)
                }
            },
            dismissButton = { TextButton(onClick = { showEditDialog.value = false }) { Text("取消") } }
        )
    }
}

/**
 * Plain getters and setters over the screen's state objects, for code that holds the states but
 * not AdminScreen's locals.
 */
internal fun adminPanelIsNavigatingBack(isNavigatingBack: MutableState<Boolean>): Boolean = isNavigatingBack.value
internal fun setAdminPanelIsNavigatingBack(isNavigatingBack: MutableState<Boolean>, value: Boolean) { isNavigatingBack.value = value }
internal fun MutableIntState.adminPanelSelectedTab(): Int = intValue
internal fun MutableIntState.setAdminPanelSelectedTab(index: Int) { intValue = index }
internal fun statsOf(stats: MutableState<AdminStats?>): AdminStats? = stats.value
internal fun editingTagOf(editingTag: MutableState<GroupTag?>): GroupTag? = editingTag.value
internal fun editNameOf(editName: MutableState<String>): String = editName.value
internal fun editColorOf(editColor: MutableState<String>): String = editColor.value
internal fun editSortOrderOf(editSortOrder: MutableState<Int>): Int = editSortOrder.value
internal fun setAdminModerationMessages(messages: MutableState<List<AdminMessage>>, list: List<AdminMessage>) { messages.value = list }
internal fun setAdminModerationLoading(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }

/**
 * One statistic row: a primary-tinted icon, a label taking the spare width, and the value in large
 * bold text.
 */
@Composable
internal fun StatCard(label: String, value: String, icon: ImageVector) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(28.dp))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the label all leftover width, pushing the value to the row's end.
            Text(label, modifier = Modifier.weight(1f))
            Text(value, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Holding StatCard as a lambda value lets the composer-taking overload below invoke it directly.
 */
private val statCardContent: @Composable (String, String, ImageVector) -> Unit = { label, value, icon -> StatCard(label, value, icon) }

/** StatCard in its compiled form, for the parts that call it with the composer themselves. */
@JvmName("StatCardComposed")
internal fun StatCard(label: String, value: String, icon: ImageVector, composer: Composer, changed: Int) {
    (statCardContent as ComposableLambda).invoke(label, value, icon, composer, changed)
}

@Composable
internal fun UserHeadline(user: UserInfo) {
    Text("${user.nickname} (${user.phone})")
}

@Composable
internal fun UserSupporting(user: UserInfo) {
    Text("用户组：${user.user_group}", fontSize = 12.sp, color = Color.Gray)
}

/** Menu action that moves the user out of "normal" into the admin group. */
internal class LaunchAdminGroupAction(private val scope: CoroutineScope, private val user: UserInfo, private val showMenu: MutableState<Boolean>) : () -> Unit {
    /**
     * The menu closes at once, before the request finishes; a failed or refused request gives no
     * feedback and the user list is not reloaded.
     */
    override fun invoke() {
        // Runs in the caller's scope, so leaving that scope's composition cancels the request.
        scope.launch { try { QunApiClient.api.updateUserGroup(user.id, GroupUpdateRequest("admin")) } catch (_: Exception) {} }
        showMenu.value = false
    }
}

/**
 * Menu toggles as callable objects, each capturing only the showMenu state it flips.
 */
internal class ShowMenuAction(private val showMenu: MutableState<Boolean>) : () -> Unit { override fun invoke() { showMenu.value = true } }

internal class DismissMenuAction(private val showMenu: MutableState<Boolean>) : () -> Unit { override fun invoke() { showMenu.value = false } }

/**
 * Shared composable lambdas for the user-row menu: its icon and the two menu labels.
 */
internal val userActionsIcon: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, contentDescription = "用户操作") }
internal val setAdminGroupLabel: @Composable () -> Unit = { Text("设为管理员") }
internal val setNormalGroupLabel: @Composable () -> Unit = { Text("设为普通用户") }

/** A moderated message with its group and sender; delete removes it and reloads the list. */
@Composable
internal fun AdminModerationCardContent(
    message: AdminMessage,
    scope: CoroutineScope,
    context: Context,
    loading: MutableState<Boolean>,
    messages: MutableState<List<AdminMessage>>,
) {
    // The text column takes the spare width, so the delete button stays at the row's end.
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A null nickname falls back to 用户 plus the user id, and a null group name to nothing:
            // user 7 with neither shows "用户7 · ".
            Text("${message.user_nickname ?: "用户${message.user_id}"} · ${message.group_name ?: ""}", fontSize = 12.sp, color = Color.Gray)
            // Only text messages show their content; any other type shows its type name in
            // brackets, e.g. "[image]".
            Text(if (message.type == "text") message.content else "[${message.type}]")
            Text(message.created_at ?: "", fontSize = 11.sp, color = Color.Gray)
        }
        TextButton(onClick = {
            scope.launch {
                try {
                    val r = QunApiClient.api.adminDeleteMessage(message.id)
                    // Success needs HTTP success and body code 0; an HTTP success with another
                    // code shows the server's message, or a generic failure if there is none.
                    if (r.isSuccessful && r.body()?.code == 0) {
                        Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
                        // Reloads through the same loadMessages the tab's effect uses, so the
                        // deleted message leaves the list only after a refetch.
                        loadMessages(messages, loading)
                    } else {
                        Toast.makeText(context, r.body()?.message ?: "删除失败", Toast.LENGTH_SHORT).show()
                    }
                } catch (_: Exception) {
                    // Any exception thrown inside the try, including one from the reload, ends
                    // here with a network error toast.
                    Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
                }
            }
        }) { Text("删除", color = Color(0xFFFA5151)) }
    }
}

/**
 * Returns at once; the launched coroutine raises loading around the fetch and is cancelled with
 * the given scope.
 */
internal fun loadTags(scope: CoroutineScope, tags: MutableState<List<GroupTag>>, loading: MutableState<Boolean>) {
    scope.launch {
        loading.value = true
        try {
            val r = QunApiClient.api.adminGetTags()
            // A failed reply keeps the old tags; a successful reply with a null body or data
            // clears them.
            if (r.isSuccessful) tags.value = r.body()?.data ?: emptyList()
        } catch (_: Exception) {}
        // Runs after every outcome of the try, because the catch swallows all exceptions.
        loading.value = false
    }
}

/** The tags list: each tag with its edit (fills the dialog's states) and delete. */
internal fun adminPanelListContent(
    tags: MutableState<List<GroupTag>>,
    scope: CoroutineScope,
    context: Context,
    loading: MutableState<Boolean>,
    editingTag: MutableState<GroupTag?>,
    editName: MutableState<String>,
    editColor: MutableState<String>,
    editSortOrder: MutableState<Int>,
    showEditDialog: MutableState<Boolean>,
    listScope: LazyListScope,
) {
    // Items index into tags.value at call time; a delete refetches the whole list instead of
    // removing one entry.
    listScope.items(tags.value.size) { i ->
        val tag = tags.value[i]
        // A colour that parseColor rejects, such as "abc", falls back to gray instead of breaking
        // the row.
        val tagColor = try { Color(android.graphics.Color.parseColor(tag.color)) } catch (_: Exception) { Color.Gray }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(tag.name, color = tagColor, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            Text("排序 ${tag.sort_order}", fontSize = 12.sp, color = Color.Gray)
            // Edit copies the tag's fields into the shared dialog states and sets editingTag,
            // which makes the dialog edit rather than create.
            TextButton(onClick = {
                editingTag.value = tag
                editName.value = tag.name
                editColor.value = tag.color
                editSortOrder.value = tag.sort_order
                showEditDialog.value = true
            }) { Text("编辑") }
            TextButton(onClick = {
                scope.launch {
                    try {
                        val r = QunApiClient.api.adminDeleteTag(tag.id)
                        // Same success test as message delete; on success loadTags refetches the
                        // list in the captured scope.
                        if (r.isSuccessful && r.body()?.code == 0) {
                            Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
                            loadTags(scope, tags, loading)
                        } else {
                            Toast.makeText(context, r.body()?.message ?: "删除失败", Toast.LENGTH_SHORT).show()
                        }
                    } catch (_: Exception) {
                        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
                    }
                }
            }) { Text("删除", color = Color(0xFFFA5151)) }
        }
    }
}

/** Both settings lists reload the configs after a value is saved. */
internal fun adminSettingsRowAction(scope: CoroutineScope, configs: MutableState<List<ConfigItem>>): () -> Unit =
    { scope.launch { adminSettingsLoadConfigs(configs) } }

/**
 * Same action as adminSettingsRowAction, under a second name.
 */
internal fun adminSettingsRowAction2(scope: CoroutineScope, configs: MutableState<List<ConfigItem>>): () -> Unit =
    adminSettingsRowAction(scope, configs)

/** One config with its value, edited in a dialog and saved through updateConfig. */
@Composable
internal fun ConfigItemRow(item: ConfigItem, context: Context, coroutineScope: CoroutineScope, onConfigChanged: () -> Unit) {
    val editing = remember { mutableStateOf(false) }
    // Keyed on item: when a reload brings a changed ConfigItem, the draft resets to the new value;
    // a cancelled edit keeps its draft until then.
    val value = remember(item) { mutableStateOf(item.config_value) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(item.config_key, fontWeight = FontWeight.Medium)
            // The description line appears only for non-empty text.
            if (item.description.isNotEmpty()) Text(item.description, fontSize = 12.sp, color = Color.Gray)
        }
        // Shows the stored value, not the draft, so a save appears here only after the reload
        // replaces item.
        Text(item.config_value)
        TextButton(onClick = { editing.value = true }) { Text("修改") }
    }
    if (editing.value) {
        AlertDialog(
            onDismissRequest = { editing.value = false },
            title = { Text(item.config_key) },
            text = { OutlinedTextField(value.value, { value.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    coroutineScope.launch {
                        try {
                            val r = QunApiClient.api.updateConfig(item.config_key, ConfigUpdateRequest(value.value))
                            // On code 0 the dialog closes and onConfigChanged runs; any other
                            // outcome leaves the dialog open with the draft.
                            if (r.isSuccessful && r.body()?.code == 0) {
                                Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
                                editing.value = false
                                onConfigChanged()
                            } else {
                                Toast.makeText(context, r.body()?.message ?: "保存失败", Toast.LENGTH_SHORT).show()
                            }
                        } catch (_: Exception) {
                            Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
                        }
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editing.value = false }) { Text("取消") } }
        )
    }
}

/**
 * Lambda form of ConfigItemRow, invoked by the composer-taking overload below.
 */
private val configItemRowContent: @Composable (ConfigItem, Context, CoroutineScope, () -> Unit) -> Unit =
    { item, context, scope, onChanged -> ConfigItemRow(item, context, scope, onChanged) }

/** ConfigItemRow in its compiled form, for the parts that call it with the composer themselves. */
@JvmName("ConfigItemRowComposed")
internal fun ConfigItemRow(
    item: ConfigItem, context: Context, coroutineScope: CoroutineScope, onConfigChanged: () -> Unit, composer: Composer, changed: Int
) {
    (configItemRowContent as ComposableLambda).invoke(item, context, coroutineScope, onConfigChanged, composer, changed)
}
