/*
 * Phone number and password carried together for a login call.
 */
package com.calrodor.qun.data.api

data class LoginRequest(
    val phone: String,
    val password: String
)
