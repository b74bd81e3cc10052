package com.calrodor.qun.ui.admin

import com.calrodor.qun.data.api.GroupUpdateRequest
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.models.UserInfo

// Moves the user back to the "normal" group; request failures are ignored.
internal suspend fun updateUserGroupNormal(user: UserInfo) { try { QunApiClient.api.updateUserGroup(user.id, GroupUpdateRequest("normal")) } catch (_: Exception) {} }
