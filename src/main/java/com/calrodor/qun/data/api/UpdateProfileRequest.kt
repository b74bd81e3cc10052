/*
 * Holds optional profile edits; nickname, avatar_url and default_district_id each default to null.
 */
package com.calrodor.qun.data.api

data class UpdateProfileRequest(
    val nickname: String? = null,
    val avatar_url: String? = null,
    val default_district_id: Int? = null
)
