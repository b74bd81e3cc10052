/*
 * Wraps any payload type T with a code and message; data may be null.
 */
package com.calrodor.qun.data.models

data class ApiResponse<T>(val code: Int, val message: String, val data: T?)
