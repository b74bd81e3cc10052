/*
 * Draws the cover row of a group screen as a composable function object: a label filling the
 * remaining width, a 50dp circular picture and, for admins only, a trailing chevron. Both
 * MutableState inputs are read during composition, so setting coverBitmap or changing groupInfo
 * redraws the row. Tapping works only when isAdmin is true, and then hands a gallery pick intent
 * to the launcher supplied by the caller.
 */
package com.calrodor.qun.ui.group

import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.calrodor.qun.data.models.GroupInfo

class CoverRowContent(
    private val isAdmin: Boolean,
    private val imagePicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val coverBitmap: MutableState<Bitmap?>,
    private val groupInfo: MutableState<GroupInfo?>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // Only admins can open the gallery to pick a new cover
                .clickable(enabled = isAdmin) {
                    // ACTION_PICK on the external images collection lets the user choose an
                    // existing picture from the device.
                    val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    imagePicker.launch(intent)
                }
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the label all space left after the picture, spacer and chevron,
            // which pushes those to the row's end.
            Text("群头像", color = Color.DarkGray, fontSize = 16.sp, modifier = Modifier.weight(1f))
            // A picked bitmap takes priority as a local preview; only when it is null does the row
            // fall back to the stored cover.
            if (coverBitmap.value != null) {
                Image(
                    bitmap = coverBitmap.value!!.asImageBitmap(),
                    contentDescription = "新头像预览",
                    modifier = Modifier.size(50.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            } else {
                // While groupInfo is null, cover_image evaluates to null and resolveAvatarUrl is
                // called with null; the light gray background shows wherever the image draws
                // nothing.
                AsyncImage(
                    model = resolveAvatarUrl(groupInfo.value?.cover_image),
                    contentDescription = "群头像",
                    modifier = Modifier.size(50.dp).clip(CircleShape)
                        .background(Color.LightGray),
                    contentScale = ContentScale.Crop
                )
            }
            Spacer(Modifier.width(12.dp))
            // The chevron uses the same condition that enables the click, so non-admins see no tap
            // hint.
            if (isAdmin) Text(">", color = Color.Gray, fontSize = 16.sp)
        }
    }
}
