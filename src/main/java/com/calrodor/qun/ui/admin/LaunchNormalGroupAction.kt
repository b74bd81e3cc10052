/*
 * A click action that starts moving the user to the normal group in scope, then hides the menu at
 * once without awaiting the request.
 */
package com.calrodor.qun.ui.admin

import androidx.compose.runtime.MutableState
import com.calrodor.qun.data.models.UserInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchNormalGroupAction(private val scope: CoroutineScope, private val user: UserInfo, private val showMenu: MutableState<Boolean>) : () -> Unit { override fun invoke() { scope.launch { updateUserGroupNormal(user) }; showMenu.value = false } }
