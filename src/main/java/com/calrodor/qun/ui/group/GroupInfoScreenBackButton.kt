/*
 * Shows a back arrow that calls onBack only while isNavigatingBack is false. The first tap sets
 * the flag, which also disables the button. Nothing here resets the flag.
 */
package com.calrodor.qun.ui.group

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class GroupInfoScreenBackButton(
    private val onBack: () -> Unit,
    private val isNavigatingBack: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = {
                // Ignore repeated taps while already navigating back.
                if (!isNavigatingBack.value) {
                    // The flag is set before onBack runs, so a second tap that lands before
                    // recomposition disables the button still fails the check.
                    isNavigatingBack.value = true
                    onBack.invoke()
                }
            },
            enabled = !isNavigatingBack.value,
            content = { Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "返回") }
        )
    }
}
