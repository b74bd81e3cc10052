/*
 * Records a deleted count and an optional execution time under an id.
 */
package com.calrodor.qun.data.models

data class CleanupLog(
    val id: Int,
    val deleted_count: Int,
    val executed_at: String? = null
)
