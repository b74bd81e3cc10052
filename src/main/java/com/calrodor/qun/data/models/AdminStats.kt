/*
 * Six integer counts in one value; every field is required, with no defaults.
 */
package com.calrodor.qun.data.models

data class AdminStats(
    val total_users: Int,
    val total_groups: Int,
    val total_messages: Int,
    val pending_certs: Int,
    val today_messages: Int,
    val active_groups: Int
)
