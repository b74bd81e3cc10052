/*
 * Holds an admin's certification review decision as a free-form action string.
 */
package com.calrodor.qun.data.api

data class ReviewCertRequest(
    val action: String
)
