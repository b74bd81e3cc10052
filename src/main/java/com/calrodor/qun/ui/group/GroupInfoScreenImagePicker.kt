/*
 * Turns the image at uri into a square cover bitmap. It opens and decodes the stream, center-crops
 * it to the shorter side, and copies the crop into a mutable ARGB_8888 bitmap. The result goes
 * through compressToMaxSize, is stored in coverBitmap, and showAvatarConfirm is raised to ask for
 * confirmation.
 */
package com.calrodor.qun.ui.group

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

class GroupInfoScreenImagePicker(
    private val context: Context,
    private val uri: Uri,
    private val coverBitmap: MutableState<Bitmap?>,
    private val showAvatarConfirm: MutableState<Boolean>
) {
    /**
     * Every failure path shows a toast and leaves before coverBitmap is assigned, so an earlier
     * cover stays in place.
     */
    suspend fun pick() {
        // Both bitmaps are declared outside the try so the catch block can recycle whichever one
        // was created.
        var finalBitmap: Bitmap? = null
        var original: Bitmap? = null
        try {
            val stream = context.contentResolver.openInputStream(uri)
            if (stream == null) {
                Toast.makeText(context, "无法打开图片", Toast.LENGTH_SHORT).show()
                return
            }
            // use closes the stream once decoding ends, and decodeStream returns null for data it
            // cannot decode.
            original = stream.use { BitmapFactory.decodeStream(it) }
            if (original == null || original.isRecycled) {
                Toast.makeText(context, "图片读取失败，请尝试其他图片", Toast.LENGTH_SHORT).show()
                return
            }

            // Center-crop to a square
            val size = minOf(original.width, original.height)
            val x = (original.width - size) / 2
            val y = (original.height - size) / 2
            val cropped = Bitmap.createBitmap(original, x, y, size, size)
            finalBitmap = cropped.copy(Bitmap.Config.ARGB_8888, true)
            original.recycle()

            // The target is 51,200 bytes.
            val targetBytes = 50 * 1024
            coverBitmap.value = compressToMaxSize(finalBitmap!!, targetBytes)
            showAvatarConfirm.value = true
        } catch (e: Exception) {
            e.printStackTrace()
            finalBitmap?.recycle()
            original?.recycle()
            // The exception message is appended and shown with the long duration.
            Toast.makeText(context, "图片处理失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
