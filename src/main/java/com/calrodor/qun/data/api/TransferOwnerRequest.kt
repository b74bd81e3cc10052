package com.calrodor.qun.data.api

/**
 * The member named by user_id becomes the group owner.
 */
data class TransferOwnerRequest(val user_id: Int)
