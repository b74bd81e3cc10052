/*
 * Group creation fields; name and tag_ids are required, and the other three have defaults.
 */
package com.calrodor.qun.data.api

data class CreateGroupRequest(
    val name: String,
    val tag_ids: List<Int>,
    val cover_image: String? = null,
    val description: String = "",
    val district_id: Int? = null,
)
