/*
 * Holds one key-value setting; description defaults to empty and updated_at to null.
 */
package com.calrodor.qun.data.models

data class ConfigItem(
    val id: Int,
    val config_key: String,
    val config_value: String,
    val description: String = "",
    val updated_at: String? = null
)
