/*
 * Top app bar with an empty title and only a back button. It forwards onBack and the shared
 * isNavigatingBack flag, so the double-tap guarding stays in AdminNavigationIcon.
 */
package com.calrodor.qun.ui.admin

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AdminPanelTopBar(
    onBack: () -> Unit,
    isNavigatingBack: MutableState<Boolean>,
) {
    TopAppBar(
        title = {},
        navigationIcon = {
            AdminNavigationIcon(
                onBack = onBack,
                isNavigatingBack = isNavigatingBack,
            )
        },
    )
}
