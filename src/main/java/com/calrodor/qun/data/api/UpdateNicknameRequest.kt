/*
 * Wraps one required, non-null nickname string, with no default value.
 */
package com.calrodor.qun.data.api

data class UpdateNicknameRequest(val nickname: String)
