/*
 * Reads the picked image, center-crops it to a square, shrinks it through compressToMaxSize with a
 * 50 * 1024 limit, and stores the result in pendingAvatarBitmap before setting showAvatarConfirm,
 * so the confirm step has the bitmap ready. A failure at any step shows a toast instead.
 */
package com.calrodor.qun.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * 处理用户选择的头像图片：裁剪 + 压缩 + 弹出确认
 */
internal fun processPickedAvatar(
    context: Context,
    uri: Uri,
    pendingAvatarBitmap: MutableState<Bitmap?>,
    showAvatarConfirm: MutableState<Boolean>
) {
    var src: Bitmap? = null
    var cropped: Bitmap? = null
    try {
        val input = context.contentResolver.openInputStream(uri)
            ?: run { Toast.makeText(context, "无法打开图片", Toast.LENGTH_SHORT).show(); return }
        src = input.use { BitmapFactory.decodeStream(it) }
        if (src == null || src.isRecycled) {
            Toast.makeText(context, "图片读取失败，请尝试其他图片", Toast.LENGTH_SHORT).show()
            return
        }
        // The square side is the shorter edge, and the offsets center it: a 1200x800 image gives
        // size 800, x 200, y 0.
        val size = minOf(src.width, src.height)
        val x = (src.width - size) / 2
        val y = (src.height - size) / 2
        cropped = Bitmap.createBitmap(src, x, y, size, size).copy(Bitmap.Config.ARGB_8888, true)
        // Clearing src and cropped once they are released or handed on keeps the catch block from
        // recycling them a second time.
        src.recycle(); src = null
        val compressed = compressToMaxSize(cropped!!, 50 * 1024)
        cropped = null
        pendingAvatarBitmap.value = compressed
        showAvatarConfirm.value = true
    } catch (e: Exception) {
        e.printStackTrace()
        cropped?.recycle()
        src?.recycle()
        Toast.makeText(context, "图片处理失败: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
