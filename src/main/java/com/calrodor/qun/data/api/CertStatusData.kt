package com.calrodor.qun.data.api

/** 认证状态响应 */
data class CertStatusData(
    val status: Int,
    val remark: String? = null,
    val reviewed_at: String? = null
)
