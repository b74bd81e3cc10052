/*
 * Bundles the coroutine scope, tag list state and loading flag so one no-argument call reruns
 * loadTags against them.
 */
package com.calrodor.qun.ui.admin

import com.calrodor.qun.data.models.GroupTag

internal class AdminTagsLoadEffect(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val tags: androidx.compose.runtime.MutableState<List<GroupTag>>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>
) {
    operator fun invoke() {
        loadTags(scope, tags, loading)
    }
}
