/*
 * Carries one user_id, keyed in snake_case unlike MuteUserRequest's camelCase targetUserId.
 */
package com.calrodor.qun.data.api

data class MuteRequest(val user_id: Int)
