/*
 * One application with name, reason and integer status; user may be null, and only created_at
 * defaults.
 */
package com.calrodor.qun.data.models

data class CertApplication(
    val id: Int,
    val user_id: Int,
    val real_name: String,
    val reason: String,
    val status: Int,
    val created_at: String? = null,
    val user: UserInfo?
)
