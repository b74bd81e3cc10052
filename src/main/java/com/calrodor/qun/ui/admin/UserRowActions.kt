/*
 * Shows a row's action button, which opens a dropdown of group actions; a single remembered
 * boolean drives opening, dismissing and item clicks.
 */
package com.calrodor.qun.ui.admin

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.calrodor.qun.data.models.UserInfo
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun UserRowActions(scope: CoroutineScope, user: UserInfo) {
    val showMenu = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        val openMenu = remember { ShowMenuAction(showMenu) }
        IconButton(onClick = openMenu, content = userActionsIcon)
        val dismissMenu = remember { DismissMenuAction(showMenu) }
        // The menu's visibility reads showMenu.value, so any write to it recomposes and opens or
        // closes the menu.
        DropdownMenu(expanded = showMenu.value, onDismissRequest = dismissMenu, content = { UserMenuContent(scope, user, showMenu) })
    }
}
