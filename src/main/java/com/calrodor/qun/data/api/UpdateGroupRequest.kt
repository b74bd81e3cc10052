/*
 * Holds optional group edits, including a list of tag ids, each null unless set.
 */
package com.calrodor.qun.data.api

data class UpdateGroupRequest(
    val name: String? = null,
    val tag_ids: List<Int>? = null,
    val cover_image: String? = null,
    val description: String? = null
)
