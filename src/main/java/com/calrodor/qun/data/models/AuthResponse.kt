/*
 * Pairs a token string with a UserInfo; both are required and non-null.
 */
package com.calrodor.qun.data.models

data class AuthResponse(val token: String, val user: UserInfo)
