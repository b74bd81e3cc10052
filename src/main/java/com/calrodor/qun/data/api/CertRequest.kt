package com.calrodor.qun.data.api

/** 人工认证申请请求 */
data class CertRequest(
    val real_name: String,
    val id_number: String,
    val reason: String = ""
)
