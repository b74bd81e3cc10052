/*
 * Carries a single config_value string, which Gson serializes under that snake_case name.
 */
package com.calrodor.qun.data.api

data class ConfigUpdateRequest(val config_value: String)
