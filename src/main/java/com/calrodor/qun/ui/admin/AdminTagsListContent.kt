/*
 * Wraps the admin tag list's states and coroutine scope in a function object of LazyListScope, so
 * this instance can be passed wherever a list-content lambda is expected.
 */
package com.calrodor.qun.ui.admin

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.calrodor.qun.data.models.GroupTag
import kotlinx.coroutines.CoroutineScope

public class AdminTagsListContent(
    public val tags: MutableState<List<GroupTag>>,
    public val scope: CoroutineScope,
    public val context: Context,
    public val loading: MutableState<Boolean>,
    public val editingTag: MutableState<GroupTag?>,
    public val editName: MutableState<String>,
    public val editColor: MutableState<String>,
    public val editSortOrder: MutableState<Int>,
    public val showEditDialog: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    public override operator fun invoke(listScope: LazyListScope) {
        // Passes the held MutableState objects themselves, not their current values.
        adminPanelListContent(tags, scope, context, loading, editingTag, editName, editColor, editSortOrder, showEditDialog, listScope)
    }
}
