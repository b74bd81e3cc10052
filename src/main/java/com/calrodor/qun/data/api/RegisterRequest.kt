package com.calrodor.qun.data.api

// ===== Request Models =====

data class RegisterRequest(
    val phone: String,
    val password: String
)
