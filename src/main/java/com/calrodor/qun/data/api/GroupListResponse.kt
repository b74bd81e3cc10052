package com.calrodor.qun.data.api

import com.calrodor.qun.data.models.GroupInfo

// ─── 群管理 ────────────────────────────────────────────────────────────────────
data class GroupListResponse(
    val list: List<GroupInfo>,
    val total: Int,
    val page: Int,
    val limit: Int,
)
