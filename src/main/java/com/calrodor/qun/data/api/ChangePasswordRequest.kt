package com.calrodor.qun.data.api

/** 修改密码请求 */
data class ChangePasswordRequest(
    val current_password: String,
    val new_password: String
)
