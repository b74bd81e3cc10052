/*
 * Renders a font-size picker with one row for each ChatFontSize entry, highlighting the current
 * size. Tapping a row applies the size at once through the optional callback, starts a background
 * save on the given scope, and closes the picker by clearing the shared flag. A failed save does
 * not stop the other two steps.
 */
package com.calrodor.qun.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrodor.qun.data.store.ChatFontSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FontSizeOptions(
    private val currentSize: ChatFontSize,
    private val onFontSizeChange: ((Float) -> Unit)?,
    private val fontScope: CoroutineScope,
    private val showFontPicker: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "当前：${currentSize.displayName}", color = Color.Gray, fontSize = 14.sp
            )
            Spacer(Modifier.height(12.dp))
            // Rows appear in the declaration order of ChatFontSize.entries.
            for (s in ChatFontSize.entries) {
                val isSelected = s == currentSize
                // Each loop iteration gets its own remembered interaction source, which persists
                // across recompositions.
                val source: MutableInteractionSource = remember { MutableInteractionSource() }
                // The background comes after padding in the modifier chain, so the highlight
                // covers only the area inside the 14dp vertical padding. The click target spans
                // the whole padded row, and indication = null removes the ripple.
                Box(
                    modifier = Modifier.fillMaxWidth().clickable(
                        interactionSource = source,
                        indication = null,
                        onClick = remember(onFontSizeChange, s, fontScope) {
                            {
                                // With a null callback this step is skipped, but the size is still
                                // saved and the picker still closes.
                                onFontSizeChange?.invoke(s.size)
                                // The save runs in its own coroutine, so the click handler does
                                // not wait for storage.
                                fontScope.launch { saveFontSizeQuietly(s) }
                                showFontPicker.value = false
                            }
                        }
                    ).padding(vertical = 14.dp)
                        .background(if (isSelected) Color(0xFFE3F2FD) else Color.Transparent),
                    contentAlignment = Alignment.Center
                ) {
                    // toInt truncates, so a size of 15.5f would be labelled 15sp.
                    Text(
                        text = "${s.displayName} (${s.size.toInt()}sp)",
                        color = if (isSelected) Color(0xFF2196F3) else Color(0xFF333333),
                        fontSize = 16.sp,
                        fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal
                    )
                }
                // Dividers appear only between rows, never after the last entry.
                if (s != ChatFontSize.entries.last()) { HorizontalDivider(thickness = 0.5f.dp, color = Color.LightGray.copy(alpha = 0.5f)) }
            }
        }
    }
}
