/*
 * Draws the top bar of a group chat as a search bar or a title bar, depending on the caller's
 * isSearching flag. Every piece of state arrives as a MutableState owned by the caller. Clicks
 * here write straight into that state, and the recomposition that follows swaps the bar or updates
 * its text. For example, tapping Search sets isSearching to true and the search row replaces the
 * title bar, while tapping Close sets it back to false and empties searchQuery. A thin divider
 * sits below whichever bar is showing.
 */
package com.calrodor.qun.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrodor.qun.data.models.Member
import com.calrodor.qun.data.models.Message

/**
 * Of the three flags, this composable only ever sets isNavigatingBack to true, and it never clears
 * it. isSearching and searchQuery are switched both ways from within the two bars.
 */
@Composable
    internal fun GroupChatTopBarContent(
        isSearching: MutableState<Boolean>,
        filteredMessages: List<Message>,
        searchQuery: MutableState<String>,
        searchFocusRequester: FocusRequester,
        onBack: () -> Unit,
        isNavigatingBack: MutableState<Boolean>,
        members: MutableState<List<Member>>,
        groupName: MutableState<String>,
        onGroupInfo: () -> Unit
    ) {
        // The two bars share this one Column, so the divider at its end is drawn under both modes
        // without being repeated.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Reading isSearching.value here ties the branch to that state, so any write to it,
            // from here or from the caller, swaps which bar is composed on the next recomposition.
            if (isSearching.value) {
                // 搜索模式的顶部栏
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .statusBarsPadding(), // 添加状态栏内边距
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Clearing the query together with the flag means a reopened search starts
                    // with an empty query. With an empty query the result count below stays
                    // hidden.
                    IconButton(
                        onClick = {
                            isSearching.value = false
                            searchQuery.value = ""
                        },
                        modifier = Modifier.size(40.dp)
                    ) {
                        Icon(
                            Icons.Default.Close,
                            contentDescription = "关闭搜索",
                            tint = Color(0xFF2E2E2E),
                            modifier = Modifier.size(24.dp)
                        )
                    }

                    // weight(1f) gives the field whatever width is left after the 40dp close
                    // button and the trailing count or spacer.
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .height(32.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = Color(0xFFF5F5F5)
                    ) {
                        // The input gets the same searchQuery state that the Close button resets,
                        // plus the focus requester passed in by the caller.
                        GroupChatSearchContent(searchFocusRequester, searchQuery)
                    }

                    // 结果计数
                    if (searchQuery.value.isNotBlank()) {
                        // The number is filteredMessages.size as passed in, so it matches whatever
                        // list the caller derived. For example, query "hi" with 3 matching
                        // messages shows "3条结果".
                        Text(
                            text = "${filteredMessages.size}条结果",
                            modifier = Modifier.padding(start = 8.dp, end = 4.dp),
                            color = Color(0xFF1989FA),
                            fontSize = 12.sp
                        )
                    } else {
                        // This branch also covers whitespace-only queries, because isNotBlank
                        // treats "  " as empty. In that case no count is shown, and this 12dp gap
                        // keeps the field off the edge.
                        Spacer(modifier = Modifier.width(12.dp))
                    }
                }
            } else {
                // 普通模式的顶部栏
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .statusBarsPadding(), // 添加状态栏内边距
                    contentAlignment = Alignment.TopStart
                ) {
                    // 左侧返回按钮
                    IconButton(
                        onClick = {
                            // 防止连续点击导航
                            if (!isNavigatingBack.value) {
                                // The flag is set before onBack runs. A second tap that lands
                                // before recomposition has disabled the button still reaches this
                                // check, sees true and does nothing.
                                isNavigatingBack.value = true
                                onBack()
                            }
                        },
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .size(40.dp),
                        enabled = !isNavigatingBack.value
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回",
                            tint = Color(0xFF2E2E2E),
                            modifier = Modifier.size(24.dp)
                        )
                    }

                    // 中间标题
                    val title = if (!members.value.isEmpty()) {
                        "${groupName.value}(${members.value.size})"
                    } else {
                        // The member count is added only when the list is non-empty. For example,
                        // group "Team" with 5 members gives "Team(5)", and with no members it
                        // gives just "Team".
                        groupName.value
                    }

                    // The title is centred across the whole Box rather than between the buttons.
                    // The 50dp horizontal padding and the single ellipsized line keep a long name
                    // off the back button.
                    Text(
                        text = title,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(horizontal = 50.dp),
                        color = Color(0xFF1A1A1A),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )

                    // 右侧图标按钮
                    Row(
                        modifier = Modifier.align(Alignment.CenterEnd),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // 搜索按钮
                        if (!isSearching.value) {
                            // This sets only the flag. The search row that takes over brings its
                            // own input, which is given searchFocusRequester.
                            IconButton(
                                onClick = { isSearching.value = true },
                                modifier = Modifier.size(40.dp)
                            ) {
                                Icon(
                                    Icons.Default.Search,
                                    contentDescription = "搜索",
                                    tint = Color(0xFF2E2E2E),
                                    modifier = Modifier.size(24.dp)
                                )
                            }
                        }

                        // 群详情按钮
                        IconButton(
                            onClick = { onGroupInfo() },
                            modifier = Modifier.size(40.dp)
                        ) {
                            // This button does nothing but call onGroupInfo, and it stays enabled
                            // whatever state the back button is in.
                            Icon(
                                Icons.Filled.Groups,
                                contentDescription = "群详情",
                                tint = Color(0xFF2E2E2E),
                                modifier = Modifier.size(24.dp)
                            )
                        }
                    }
                }
            }

            // 底部分隔线
            HorizontalDivider(
                thickness = 0.5.dp,
                color = Color(0xFFD9D9D9)
            )
        }
    }
