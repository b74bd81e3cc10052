/*
 * Turns a picked image URI into a square cover bitmap: it decodes the stream, center-crops to the
 * shorter side, copies the crop as a mutable ARGB_8888 bitmap, and compresses it before publishing
 * it to coverBitmap. Failures show a toast and leave the state untouched.
 */
package com.calrodor.qun.ui.group

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlin.math.min

fun loadCoverBitmap(context: Context, uri: Uri, coverBitmap: MutableState<Bitmap?>) {
    var source: Bitmap? = null
    var cropped: Bitmap? = null
    try {
        // 1. 读取原始图片
        var inputStream = context.contentResolver.openInputStream(uri)
            ?: run {
                Toast.makeText(context, "无法打开图片", Toast.LENGTH_SHORT).show()
                return
            }

        source = inputStream.use { BitmapFactory.decodeStream(it) }
        // decodeStream returns null for data it cannot decode, so unsupported files end here
        // without touching the state.
        if (source == null || source.isRecycled) {
            Toast.makeText(context, "图片读取失败，请尝试其他图片", Toast.LENGTH_SHORT).show()
            return
        }

        // 2. 中心裁剪为正方形
        val side = min(source.width, source.height)
        // Centers the crop on the longer axis, e.g. 1200x800 gives side 800, x 200, y 0.
        val x = (source.width - side) / 2
        val y = (source.height - side) / 2
        cropped = android.graphics.Bitmap.createBitmap(source, x, y, side, side)
            .copy(android.graphics.Bitmap.Config.ARGB_8888, true)

        // 3. 源 Bitmap 可以立即释放了（不再需要）
        source.recycle()
        // Nulling the reference keeps the catch block from recycling the bitmap a second time.
        source = null

        // 4. 压缩裁剪后的图片
        val compressed = compressToMaxSize(cropped, 50 * 1024)

        // 5. 设置状态
        coverBitmap.value = compressed
    } catch (e: Exception) {
        e.printStackTrace()
        cropped?.recycle()
        source?.recycle()
        Toast.makeText(context, "图片处理失败: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
