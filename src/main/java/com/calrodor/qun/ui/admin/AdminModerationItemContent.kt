/*
 * Renders one moderation list entry by index. invoke looks up the AdminMessage in the captured
 * items list and wraps AdminModerationCardContent in a full-width Card, passing on the scope,
 * context, loading and messages holders this object was built with.
 */
package com.calrodor.qun.ui.admin

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.calrodor.qun.data.models.AdminMessage
import kotlinx.coroutines.CoroutineScope

internal class AdminModerationItemContent(
    private val items: List<AdminMessage>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val messages: MutableState<List<AdminMessage>>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, since an out-of-range index throws here.
        val message = items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            AdminModerationCardContent(
                message = message,
                scope = scope,
                context = context,
                loading = loading,
                messages = messages,
            )
        }
    }
}
