/*
 * Shows a centered confirmation panel with a title, a circular preview of the bitmap held in
 * coverBitmap, a prompt and Cancel/Confirm buttons. Every input arrives as a MutableState owned by
 * the caller, so the writes made here, such as hiding the dialog through showAvatarConfirm or
 * clearing coverBitmap, reach the caller's composition. Confirm passes the state holders
 * themselves to updateGroupCover inside a coroutine on the caller's scope.
 */
package com.calrodor.qun.ui.group

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrodor.qun.data.models.GroupInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Dialog content asking the user to confirm the picked image as the new group avatar.
internal class CoverConfirmDialogContent(
    private val coverBitmap: MutableState<Bitmap?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val groupId: Int,
    private val showAvatarConfirm: MutableState<Boolean>,
    private val groupInfo: MutableState<GroupInfo?>
) {
    /**
     * The operator invoke lets a caller render this panel by calling the instance like a
     * composable function.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        )
        {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "确认更换群头像",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            Spacer(
                modifier = Modifier.height(20.dp)
            )
            // The caller must set coverBitmap before showing the panel, because the double-bang
            // throws a NullPointerException when it is null. Crop scaling plus the circle clip
            // fill the 120dp circle and trim any part of a non-square image that falls outside it.
            Image(
                bitmap = coverBitmap.value!!.asImageBitmap(),
                contentDescription = "头像预览",
                modifier = Modifier.size(120.dp).clip(
                    CircleShape),
                contentScale = ContentScale.Crop
            )
            Spacer(
                modifier = Modifier.height(16.dp)
            )
            Text(
                text = "是否使用此图片作为群头像？",
                fontSize = 14.sp,
                color = Color.Gray
            )
            Spacer(
                modifier = Modifier.height(24.dp)
            )
            // The row fills the full width, then wrapContentWidth shrinks it to the width of the
            // two buttons and centers it inside that space.
            Row(
                modifier = Modifier.fillMaxWidth().wrapContentWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cancel hides the panel and drops the picked image. recycle frees the pixel
                // memory. Setting the state to null afterwards keeps later code from drawing the
                // recycled bitmap. Hiding happens in the same handler because the preview above
                // cannot render a null bitmap.
                OutlinedButton(
                    onClick = {
                        showAvatarConfirm.value = false
                        coverBitmap.value?.recycle()
                        coverBitmap.value = null
                    },
                    modifier = Modifier.size(70.dp, 36.dp),
                    contentPadding = PaddingValues(0.dp),
                    content = { Text("取消") }
                )
                Spacer(
                    modifier = Modifier.width(16.dp)
                )
                // Confirm hides the dialog at once but leaves the bitmap in place; it is handed
                // over as state to updateGroupCover.
                Button(
                    onClick = {
                        showAvatarConfirm.value = false
                        scope.launch {
                            // The states are passed as holders, not as values, so the update can
                            // read the current bitmap and write new group data back into state the
                            // caller observes. The work runs in a job owned by scope.
                            updateGroupCover(
                                context = context,
                                groupId = groupId,
                                coverBitmap = coverBitmap,
                                groupInfo = groupInfo
                            )
                        }
                    },
                    modifier = Modifier.height(36.dp),
                    contentPadding = PaddingValues(16.dp, 0.dp),
                    content = { Text("确认") }
                )
            }
        }
    }
}
