/*
 * Creates a group from form state. A pending cover bitmap is uploaded first; otherwise the
 * existing cover URL is reused. The request sends the name, description and selected district with
 * an empty tag list. Success shows a toast and calls onCreated with the new id and district.
 * Failure shows the server message or a fallback text. The caller owns every MutableState passed
 * in; this function clears coverBitmap after uploading and resets loading on every exit.
 */
package com.calrodor.qun.ui.group

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.calrodor.qun.data.api.CreateGroupRequest
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.models.District

suspend fun submitGroup(
    context: Context,
    onCreated: (groupId: Int, district: District) -> Unit,
    coverUrl: MutableState<String>,
    coverBitmap: MutableState<Bitmap?>,
    name: MutableState<String>,
    description: MutableState<String>,
    selectedDistrict: MutableState<District>,
    loading: MutableState<Boolean>
) {
    try {
        // 有新封面时上传压缩后的内存 Bitmap，否则沿用已有的封面地址
        var url: String? = coverUrl.value
        if (coverBitmap.value != null) {
            // A failing upload throws into the catch below, so no create request is sent.
            url = uploadCompressedBitmap(coverBitmap.value!!, context)
            // 上传完成，释放 Bitmap
            coverBitmap.value?.recycle()
            // Clearing the state stops a later submit from reusing the recycled bitmap.
            coverBitmap.value = null
        }

        val response = QunApiClient.api.createGroup(
            CreateGroupRequest(
                name = name.value,
                tag_ids = emptyList(),
                cover_image = url,
                description = description.value,
                district_id = selectedDistrict.value.id
            )
        )
        val body = response.body()
        // All three must hold: HTTP success, a parsed body, and an application code of 0.
        if (response.isSuccessful && body != null && body.code == 0) {
            Toast.makeText(context, "创建成功", Toast.LENGTH_SHORT).show()
            onCreated(body.data!!.id, selectedDistrict.value)
        } else {
            Toast.makeText(context, body?.message ?: "创建失败", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "网络错误: ${e.message}", Toast.LENGTH_LONG).show()
    } finally {
        // Runs after success, error and exception alike, so the button label always leaves its
        // loading state.
        loading.value = false
    }
}
