/*
 * Fetches admin messages and replaces the list with the response's list, or an empty list when the
 * body, data or list is null.
 */
package com.calrodor.qun.ui.admin

import androidx.compose.runtime.MutableState
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.models.AdminMessage

internal suspend fun loadMessages(
    messages: MutableState<List<AdminMessage>>,
    loading: MutableState<Boolean>,
) {
    try {
        val response = QunApiClient.api.adminGetMessages()
        // A failed HTTP status or a thrown exception leaves the current list untouched.
        if (response.isSuccessful) {
            setAdminModerationMessages(messages, response.body()?.data?.list ?: emptyList())
        }
    } catch (_: Exception) {
        // On failure the current list is kept
    } finally {
        // Clearing the flag in finally means loading ends false on every path.
        setAdminModerationLoading(loading, false)
    }
}
