/*
 * Builds a group settings section: a tappable nickname row, an inset divider, and a pin switch
 * drawn by hand on a Canvas. All mutable state is owned by the caller and passed in as
 * MutableState objects. Tapping the nickname row writes into nicknameInput and showNicknameDialog,
 * which the caller reads to show its dialog. The switch position is read from myMember's is_pinned
 * field and mirrored into a local pinState. A tap launches togglePinChat on the given scope with
 * groupId, pinState and context.
 */
package com.calrodor.qun.ui.group

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrodor.qun.data.models.Member
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class keeps no state of its own beyond its constructor values, so a fresh instance on each
 * recomposition loses nothing.
 */
class NicknameRowContent(
    private val displayNickname: String,
    private val nicknameInput: MutableState<String>,
    private val showNicknameDialog: MutableState<Boolean>,
    private val myMember: MutableState<Member?>,
    private val scope: CoroutineScope,
    private val groupId: Int,
    private val context: Context
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Seeds the input with the shown nickname so the dialog opens with the
                        // current value rather than text left from an earlier edit.
                        nicknameInput.value = displayNickname
                        showNicknameDialog.value = true
                    }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the label take all leftover width, which pushes the nickname and
                // arrow to the right edge.
                Text("我在本群的昵称", color = Color.DarkGray, fontSize = 16.sp, modifier = Modifier.weight(1f))
                Text(displayNickname, color = Color.Gray, fontSize = 14.sp)
                Spacer(Modifier.width(8.dp))
                Text(">", color = Color.Gray, fontSize = 16.sp)
            }
            // The 16dp inset matches the rows' horizontal padding, so the line starts and ends
            // with the row text.
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp, end = 16.dp),
                thickness = 0.5.dp,
                color = Color(0xFFECECEC)
            )
            // 置顶聊天
            val isPinned = myMember.value?.is_pinned
            // Keyed on isPinned, so the state is rebuilt whenever is_pinned changes. Until then
            // togglePinChat can flip it locally. A null member, a null is_pinned or any value
            // other than 1 starts the switch off.
            val pinState = remember(isPinned) {
                mutableStateOf(isPinned == 1)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("置顶该聊天", color = Color.DarkGray, fontSize = 16.sp, modifier = Modifier.weight(1f))
                // Animates 0 to 1 over 200 ms, and this single value drives both the track colour
                // and the knob position.
                val pinProgress by animateFloatAsState(
                    targetValue = if (pinState.value) 1f else 0f,
                    animationSpec = tween(200),
                    label = "pin"
                )
                // The green track is drawn with alpha p and the grey track over it with alpha 1 -
                // p, so the two cross-fade. The knob has a 12dp radius and travels from leftX =
                // 14dp to rightX = 46 - 14 = 32dp. At p = 0.5 it sits at 23dp, the centre. In the
                // 26dp height it leaves 1dp above and below.
                Canvas(
                    modifier = Modifier
                        .width(46.dp)
                        .height(26.dp)
                        .clickable {
                            // The click only launches togglePinChat on the supplied scope; the
                            // switch moves when pinState changes, not when it is tapped.
                            scope.launch { togglePinChat(groupId, pinState, context) }
                        },
                    onDraw = {
                        val p = pinProgress
                        drawRoundRect(
                            color = Color(0xFF07C160).copy(alpha = p.coerceIn(0f, 1f)),
                            cornerRadius = CornerRadius(size.height / 2)
                        )
                        drawRoundRect(
                            color = Color(0xFFE9E9EA).copy(alpha = (1f - p).coerceIn(0f, 1f)),
                            cornerRadius = CornerRadius(size.height / 2)
                        )
                        val pad = 12.dp.toPx()
                        val stroke = 2.dp.toPx()
                        val leftX = pad + stroke
                        val rightX = size.width - pad - stroke
                        val circleX = leftX + p * (rightX - leftX)
                        drawCircle(Color.White, pad, Offset(circleX, size.height / 2))
                    }
                )
            }
        }
    }
}
