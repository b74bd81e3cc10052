/*
 * Shows the group cover row as a lazy-list item by wrapping CoverRowContent in a white Surface. It
 * forwards the admin flag, the image-picker launcher and the shared cover-bitmap and group-info
 * state it was built with.
 */
package com.calrodor.qun.ui.group

import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.calrodor.qun.data.models.GroupInfo

internal class CoverHeaderItem(
    private val isAdmin: Boolean,
    private val imagePicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val coverBitmap: MutableState<Bitmap?>,
    private val groupInfo: MutableState<GroupInfo?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Surface(color = Color.White) {
            // A fresh CoverRowContent is built and invoked on every recomposition. The
            // MutableState holders are passed by reference, so any writes it makes reach the
            // caller that owns them.
            CoverRowContent(isAdmin, imagePicker, coverBitmap, groupInfo)()
        }
    }
}
