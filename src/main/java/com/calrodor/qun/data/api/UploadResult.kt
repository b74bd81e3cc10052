/*
 * Wraps one non-null url string, which has no default and must be passed in.
 */
package com.calrodor.qun.data.api

data class UploadResult(
    val url: String
)
