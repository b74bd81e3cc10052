/*
 * A white settings row that sets the caller's showAdminDialog to true when tapped anywhere across
 * its width; whoever owns that state shows the dialog.
 */
package com.calrodor.qun.ui.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * List item that opens the admin settings dialog owned by the caller.
 */
internal class AdminItem(private val showAdminDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Surface(color = Color.White) {
            // clickable comes before padding, so the 16 dp padding is inside the tap area; the
            // flag is only set here, never cleared.
            Row(modifier = Modifier.fillMaxWidth().clickable { showAdminDialog.value = true }.padding(16.dp)) {
                Text("管理员设置", modifier = Modifier.weight(1.0f), color = Color.DarkGray, fontSize = 16.sp)
                Text(">", color = Color.Gray, fontSize = 16.sp)
            }
        }
    }
}
