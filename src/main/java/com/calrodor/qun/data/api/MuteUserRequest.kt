/*
 * Carries one targetUserId, keyed in camelCase unlike MuteRequest's snake_case user_id.
 */
package com.calrodor.qun.data.api

data class MuteUserRequest(val targetUserId: Int)
