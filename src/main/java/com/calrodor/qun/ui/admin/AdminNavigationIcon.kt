/*
 * Back-arrow button that calls onBack only while the shared isNavigatingBack flag is unset, then
 * disables itself.
 */
package com.calrodor.qun.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AdminNavigationIcon(
    onBack: () -> Unit,
    isNavigatingBack: MutableState<Boolean>,
) {
    IconButton(onClick = {
        if (!adminPanelIsNavigatingBack(isNavigatingBack)) {
            setAdminPanelIsNavigatingBack(isNavigatingBack, true)
            onBack()
        }
    }, enabled = !adminPanelIsNavigatingBack(isNavigatingBack)) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "")
    }
}
