/*
 * Draws the user at items[index] as a Material ListItem, with headline, supporting text and a
 * trailing actions menu that launches its work in scope.
 */
package com.calrodor.qun.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import com.calrodor.qun.data.models.UserInfo
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.ItemContent(items: List<UserInfo>, scope: CoroutineScope, index: Int) {
    // index must lie in 0 until items.size, or this throws.
    val user = items[index]
    val headline: @Composable () -> Unit = { UserHeadline(user) }
    val supporting: @Composable () -> Unit = { UserSupporting(user) }
    val actions: @Composable () -> Unit = { UserRowActions(scope, user) }
    ListItem(headlineContent = headline, supportingContent = supporting, trailingContent = actions)
}
