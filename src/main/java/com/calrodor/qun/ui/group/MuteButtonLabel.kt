/*
 * Chooses the mute button text from the selected member. A muted value of 1 shows the unmute label
 * and any other value shows the mute label. It throws if no member is selected.
 */
package com.calrodor.qun.ui.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrodor.qun.data.models.Member

internal class MuteButtonLabel (
    private val selectedMember: MutableState<Member?>
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        val member = selectedMember.value!!
        Text(
            text = if (member.muted == 1) "解除禁言" else "禁言",
            color = MaterialTheme.colorScheme.primary
        )
    }
}
