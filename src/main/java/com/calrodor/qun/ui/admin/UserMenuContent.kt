/*
 * Fills a user's dropdown with two items: one runs LaunchAdminGroupAction, and the other moves the
 * user to the normal group.
 */
package com.calrodor.qun.ui.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calrodor.qun.data.models.UserInfo
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.UserMenuContent(scope: CoroutineScope, user: UserInfo, showMenu: MutableState<Boolean>) {
    // Keyed on scope and user, so the action is rebuilt only when either of them changes.
    val setAdminGroup = remember(scope, user) { LaunchAdminGroupAction(scope, user, showMenu) }
    DropdownMenuItem(text = setAdminGroupLabel, onClick = setAdminGroup)
    val setNormalGroup = remember(scope, user) { LaunchNormalGroupAction(scope, user, showMenu) }
    DropdownMenuItem(text = setNormalGroupLabel, onClick = setNormalGroup)
}
