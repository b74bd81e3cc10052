/*
 * Exercises the chat screen against the test backend. openChat signs me in, has another user
 * create a group and post one line, then opens that chat from home. It leaves ownerToken and
 * groupId for the tests. Most tests act through the Compose tree and then wait for the backend
 * lists to change. Polling is driven by advancing the main looper's clock. The last test calls
 * shouldShowTime directly, with no UI.
 */
package com.calrodor.qun

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import com.calrodor.qun.data.store.SettingsStore
import com.calrodor.qun.ui.chat.shouldShowTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** J6 chat screen, J7 sending, J10 delete and report, J11 mute, J12 search, J13 font size. */
class ChatTest : AppTest() {
    /**
     * My own token when openChat runs with asOwner, otherwise the other user's.
     */
    private var ownerToken = ""
    private var groupId = 0

    /** A group owned by another user, holding one message of theirs, opened from home by me. */
    private fun openChat(name: String, asOwner: Boolean = false): Int {
        val me = signIn()
        val (owner, _) = otherUser()
        ownerToken = if (asOwner) myToken() else owner
        groupId = createGroup(ownerToken, name)
        if (asOwner) http("POST", "/api/groups/$groupId/join", owner)
        send(owner, groupId, "大家好，苹果熟了")
        launch()
        click(name)
        waitFor("大家好，苹果熟了")
        return me.id
    }

    /**
     * Takes the last editable node as the message input.
     */
    private fun type(text: String) = compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(text)

    /** Holds the press while the main looper's clock passes the long-press timeout. */
    private fun longPress(text: String) {
        compose.onNodeWithText(text).performTouchInput { down(center) }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        compose.onNodeWithText(text).performTouchInput { up() }
    }

    @Test fun chatShowsTitleMessagesPollsAndOpensGroupInfo() {
        val myId = openChat("读书会")
        waitFor("读书会(1)")
        // Opening the chat alone gives me no member row, so the title count of 1 does not include
        // me.
        waitUntil { backend.members.any { it.group_id == groupId && it.user_id == myId }.not() }
        send(ownerToken, groupId, "轮询来的消息")
        // Advancing the main looper by 3.5 seconds lets the chat's polling fetch the new message.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS)
        waitFor("轮询来的消息")
        click2("群详情")
        waitFor("群资料")
    }

    @Test fun sendTextSkipsBlankAndRestoresRefusedText() {
        val myId = openChat("跑步群")
        type("   ")
        click("发送")
        // Clears the field so the next message is exactly 早上好.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextClearance()
        type("早上好")
        click("发送")
        waitUntil { backend.messages.any { it.group_id == groupId && it.content == "早上好" && it.user_id == myId } }
        // The owner's opening line plus this one; two in total shows that the blank send added
        // nothing.
        assertEquals(2, backend.messages.count { it.group_id == groupId })
        val myMember = backend.members.first { it.group_id == groupId && it.user_id == myId }
        // Mutes my member row directly on the backend under its lock, so the next send is refused.
        synchronized(backend) { myMember.muted = 1 }
        type("被拒绝的话")
        click("发送")
        waitForToast("您已被禁言")
        // The refused text is shown again after the refusal.
        waitFor("被拒绝的话")
    }

    @Test fun deleteOwnMessageAndReportAnother() {
        val myId = openChat("摄影群")
        type("我的消息")
        click("发送")
        waitFor("我的消息")
        longPress("我的消息")
        click("删除")
        waitForToast("已删除")
        waitUntil { backend.messages.none { it.user_id == myId } }
        longPress("大家好，苹果熟了")
        // Another user's message offers no 删除, only 举报.
        compose.onNodeWithText("删除").assertDoesNotExist()
        click("举报")
        waitForToast("举报信息已经提交")
        // The report pair's second element is the reporting user, here me.
        assertTrue(backend.reports.any { it.second == myId })
    }

    @Test fun ownerMutesAndUnmutesASenderFromTheChat() {
        openChat("管理群", asOwner = true)
        waitFor("管理群(2)")
        longPress("大家好，苹果熟了")
        click("禁言")
        waitFor("禁言管理")
        // Clicks the 禁言 button inside the 禁言管理 dialog, found in the unmerged tree.
        compose.onNodeWithText("禁言", useUnmergedTree = true).performClick()
        waitForToast("已禁言")
        val sender = backend.messages.first { it.group_id == groupId }.user_id
        waitUntil { backend.members.first { it.group_id == groupId && it.user_id == sender }.muted == 1 }
        longPress("大家好，苹果熟了")
        click("禁言")
        click("解除禁言")
        waitForToast("已解除禁言")
        waitUntil { backend.members.first { it.group_id == groupId && it.user_id == sender }.muted == 0 }
    }

    @Test fun searchFiltersAndCounts() {
        openChat("水果群")
        send(ownerToken, groupId, "香蕉也熟了")
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS)
        waitFor("香蕉也熟了")
        click2("搜索")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("苹果")
        // Only the first message contains 苹果, so the count reads 1 and the banana line is filtered
        // out.
        waitFor("1条结果")
        compose.onNodeWithText("香蕉也熟了").assertDoesNotExist()
        click2("关闭搜索")
        waitFor("香蕉也熟了")
    }

    @Test fun fontSizeAppliesAtOnceIsSavedAndReadOnReopen() {
        openChat("字体群")
        longPress("大家好，苹果熟了")
        click("字体大小")
        click("大 (21sp)")
        waitFor("大家好，苹果熟了")
        waitUntil { fontSizeOf("大家好，苹果熟了") == 21f }
        // The choice is also saved in SettingsStore, which the reopened chat must read back.
        waitUntil { runBlocking { SettingsStore.getFontSize() } == 21f }
        click2("返回")
        click("字体群")
        waitFor("大家好，苹果熟了")
        waitUntil { fontSizeOf("大家好，苹果熟了") == 21f }
    }

    private fun fontSizeOf(text: String): Float {
        val results = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the node's laid-out text, and its style holds
        // the font size actually used.
        compose.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(results)
        return results.first().layoutInput.style.fontSize.value
    }

    @Test fun timeHeaderNeedsAGapOfMoreThanFiveMinutes() {
        // With no earlier message the header shows. Exactly 5:00 apart hides it, 5:01 shows it,
        // and ISO times ending in Z that are an hour apart are parsed too.
        assertTrue(shouldShowTime(null, "2024-05-01 10:00:00"))
        assertFalse(shouldShowTime("2024-05-01 10:00:00", "2024-05-01 10:05:00"))
        assertTrue(shouldShowTime("2024-05-01 10:00:00", "2024-05-01 10:05:01"))
        assertTrue(shouldShowTime("2024-05-01T10:00:00.000Z", "2024-05-01T11:00:00.000Z"))
    }
}
