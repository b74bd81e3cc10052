/*
 * Uploads a compressed cover bitmap, then asks the group API to set the returned URL as the
 * group's cover, mirroring success into the shared group state and toasting the outcome. The
 * bitmap is recycled and cleared before the API call, whatever the upload returned.
 */
package com.calrodor.qun.ui.group

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.api.UpdateGroupRequest
import com.calrodor.qun.data.models.GroupInfo

internal suspend fun updateGroupCover(groupId: Int, context: Context, coverBitmap: MutableState<Bitmap?>, groupInfo: MutableState<GroupInfo?>) {
            // 压缩 Bitmap 并上传
            val url = uploadCompressedBitmap(coverBitmap.value!!, context)
            coverBitmap.value?.recycle()
            coverBitmap.value = null
            if (url == null) return

            try {
                val resp = QunApiClient.api.updateGroup(groupId, UpdateGroupRequest(cover_image = url))
                if (resp.isSuccessful && resp.body()?.code == 0) {
                    // Only cover_image changes, and a null group state stays null.
                    groupInfo.value = groupInfo.value?.copy(cover_image = url)
                    Toast.makeText(context, "群头像修改成功", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, resp.body()?.message ?: "更新失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
            }
        }
