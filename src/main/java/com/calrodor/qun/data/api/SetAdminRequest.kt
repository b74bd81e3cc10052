/*
 * Body that names, by phone number, the member to make a group admin.
 */
package com.calrodor.qun.data.api

data class SetAdminRequest(
    val phone: String
)
