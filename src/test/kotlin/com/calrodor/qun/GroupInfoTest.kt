/*
 * Covers the group info screen against the test backend. openInfo builds a group in district 11
 * whose other members are fresh users, and the first of them sends one message so the chat can be
 * opened. It then opens the info screen, fills others with (token, id) pairs and sets groupId,
 * which every backend check relies on. Helpers scroll the list to rows that appear late, retrying
 * for up to ten seconds, and drive the shared edit dialog. Some tests change backend state
 * directly under its lock to set roles or mutes, or to make a path unreachable.
 */
package com.calrodor.qun

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** J15 view and edit, J16 admins and transfer, J17 muting from the member list, J18 leaving. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupInfoTest : AppTest() {
    private var groupId = 0
    private val others = mutableListOf<Pair<String, Int>>()

    /** A group in 海阳市 with other members; I own it unless told otherwise. Opens its info screen. */
    private fun openInfo(name: String, iOwn: Boolean = true, extraMembers: Int = 1): Int {
        val me = signIn(districtId = 11)
        others.clear()
        repeat(extraMembers + if (iOwn) 0 else 1) { others += otherUser() }
        groupId = createGroup(if (iOwn) myToken() else others.last().first, name, 11)
        others.forEach { http("POST", "/api/groups/$groupId/join", it.first) }
        if (!iOwn) http("POST", "/api/groups/$groupId/join", myToken())
        send(others.first().first, groupId, "你好")
        launch()
        click(name)
        waitFor("你好")
        click2("群详情")
        waitFor("群号：1")
        waitFor(me.nickname)
        return me.id
    }

    /** Scrolls the info list to a row, waiting for the group's data to bring it. */
    private fun scrollTo(text: String) = compose.waitUntil(10_000) {
        // performScrollToNode throws until the row exists, and runCatching turns that into another
        // try of waitUntil.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    private fun editDialog(text: String) {
        // The dialog's field is the last editable node; clearing it first keeps the old value from
        // staying ahead of the new one.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextClearance()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(text)
        click("确定")
    }

    private fun memberRow(name: String) = compose.waitUntil(10_000) {
        runCatching {
            // Requiring both the name and a click action picks the member row rather than some
            // other text node with the name.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name) and hasClickAction())
            compose.onAllNodes(hasText(name) and hasClickAction())[0].performClick()
        }.isSuccess
    }

    private fun phoneOf(userId: Int) = backend.users.first { it.id == userId }.phone

    @Test fun managerEditsNameDescriptionCoverAndMemberSetsNicknameAndPins() {
        val myId = openInfo("编辑群")
        waitFor("群号：")
        click("修改群名称")
        editDialog("新名字")
        waitUntil { backend.groups.first { it.id == groupId }.name == "新名字" }
        click("群简介")
        editDialog("新的简介")
        waitUntil { backend.groups.first { it.id == groupId }.description == "新的简介" }
        click("我在本群的昵称")
        editDialog("阿明")
        waitUntil { backend.members.first { it.group_id == groupId && it.user_id == myId }.nickname_in_group == "阿明" }
        // The pin switch is a drawn control on the row of its label, right of it.
        scrollTo("置顶该聊天")
        val label = compose.onNodeWithText("置顶该聊天", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        val switches = compose.onAllNodes(hasClickAction(), useUnmergedTree = true)
        // Picks the first clickable node that starts at or right of the label's right edge and
        // spans the label's vertical centre.
        val index = switches.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.left >= label.right && it.boundsInRoot.top < label.center.y && it.boundsInRoot.bottom > label.center.y }
        switches[index].performClick()
        waitForToast("已置顶")
        assertEquals(1, backend.members.first { it.group_id == groupId && it.user_id == myId }.is_pinned)

        val cover = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "group.png")
        cover.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithText("📷 点击方框选择群封面").performClick()
        scenario!!.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(cover)))
        }
        // A network failure during the upload shows a message and keeps the dialog for a retry.
        synchronized(backend) { backend.unreachable += "/api/upload/group-cover" }
        click("设置")
        waitForToast("保存失败")
        synchronized(backend) { backend.unreachable.clear() }
        click("设置")
        waitForToast("封面设置成功")
        assertTrue(backend.groups.first { it.id == groupId }.cover_image.startsWith(backend.baseUrl + "/uploads/cover-"))
    }

    @Test fun ownerAddsRemovesAdminsAndTransfersOwnership() {
        openInfo("管理群", extraMembers = 2)
        val (_, firstId) = others[0]
        val (_, secondId) = others[1]
        scrollTo("管理员设置")
        click("管理员设置")
        // The counter shows the number of admins against a limit of three.
        waitFor("管理员列表 (0/3)")
        compose.onNodeWithText("输入用户手机号").performTextInput("13000000000")
        click("添加")
        // No user has this phone, so the add is refused.
        waitForToast("用户不存在")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextClearance()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(phoneOf(firstId))
        click("添加")
        waitForToast("已设为管理员")
        waitFor("管理员列表 (1/3)")
        click("移除")
        waitForToast("已移除管理员")
        waitFor("管理员列表 (0/3)")
        click("关闭")
        // The owner can't leave before handing the group over.
        scrollTo("退出群聊")
        click("退出群聊")
        waitForToast("退出失败")
        scrollTo("转让群主")
        // The last 转让 node belongs to the second other member's row, as the owner check that
        // follows requires.
        compose.onAllNodes(hasText("转让")).onLast().performScrollTo().performClick()
        waitUntil { backend.groups.first { it.id == groupId }.owner_id == secondId }
        // No longer the owner: the owner's sections go.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("转让群主")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun adminLimitIsThreeAndOnlyTheOwnerSeesOwnerSections() {
        openInfo("满员群", extraMembers = 4)
        // Makes three of the four others admins directly on the backend, reaching the limit
        // without the UI.
        others.take(3).forEach { (_, id) -> synchronized(backend) { backend.members.first { it.group_id == groupId && it.user_id == id }.role = "admin" } }
        scrollTo("管理员设置")
        click("管理员设置")
        waitFor("管理员已达上限（3人）")
        // Finds the owner's token by matching the owner id among backend.tokens values, so the
        // direct call is made as the owner.
        val (ownerToken, _) = backend.tokens.entries.first { it.value == backend.groups.first { g -> g.id == groupId }.owner_id }.toPair()
        val refused = http("POST", "/api/groups/$groupId/admins", ownerToken, """{"phone":"${phoneOf(others[3].second)}"}""")
        // Even called directly, adding a fourth admin is refused with the limit message.
        assertEquals("管理员已达上限（3人）", refused["message"].asString)
    }

    @Test fun memberSeesNoOwnerSections() {
        openInfo("普通成员群", iOwn = false)
        waitFor("我在本群的昵称")
        compose.onNodeWithText("修改群名称").assertDoesNotExist()
        compose.onNodeWithText("管理员设置").assertDoesNotExist()
        compose.onNodeWithText("转让群主").assertDoesNotExist()
    }

    @Test fun managerMutesAndUnmutesAMemberFromTheList() {
        openInfo("禁言群")
        val (memberToken, memberId) = others[0]
        val name = backend.users.first { it.id == memberId }.nickname
        memberRow(name)
        waitFor("是否禁言")
        // Takes the last 禁言 node as the confirm choice in the 是否禁言 dialog.
        compose.onAllNodes(hasText("禁言")).onLast().performClick()
        waitForToast("已禁言")
        waitUntil { backend.members.first { it.group_id == groupId && it.user_id == memberId }.muted == 1 }
        // Sent with the member's own token straight to the backend, not through the UI.
        assertEquals("您已被禁言", send(memberToken, groupId, "还能说话吗")["message"].asString)
        // After the toast, 已禁言 must also appear on the screen.
        waitFor("已禁言")
        memberRow(name)
        click("解除禁言")
        waitForToast("已解除禁言")
        waitUntil { backend.members.first { it.group_id == groupId && it.user_id == memberId }.muted == 0 }
    }

    @Test fun leavingReturnsHomeAndDropsMembership() {
        val myId = openInfo("要退的群", iOwn = false)
        scrollTo("退出群聊")
        click("退出群聊")
        // Leaving closes the info screen and returns to home.
        waitFor("生活群")
        waitUntil { backend.members.none { it.group_id == groupId && it.user_id == myId } }
    }
}
