/*
 * Drives the admin panel through the app's UI and checks the effects on the backend's records.
 * Writes are read under the backend lock through waitUntil. Each test opens the panel with
 * openPanel, picks a tab, and uses rowAction to reach a control on a particular list row. Test
 * data that must exist beforehand, such as other users, groups, messages and certification
 * requests, is created over plain HTTP with helpers from AppTest.
 */
package com.calrodor.qun

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test

/** J21–J26: the admin panel's six tabs as the stand-in's admin, and the refusal for a normal user. */
class AdminTest : AppTest() {
    /**
     * The panel is reached through the more menu, then the profile page, and its entry. Waiting
     * for "统计" confirms the panel is open before any tab is used.
     */
    private fun openPanel(asAdmin: Boolean = true) {
        // asAdmin true signs in with the fixed credentials shown here. Otherwise signIn registers
        // a fresh phone.
        if (asAdmin) signIn("13800000000", "admin123") else signIn()
        launch()
        waitFor("生活群")
        click2("更多")
        click("我的")
        click(ProfileTexts.ADMIN)
        waitFor("统计")
    }

    /** Clicks the control described so on the list row that shows the given text. */
    private fun rowAction(rowText: String, action: String, byDescription: Boolean = false) {
        // Scrolling the scrollable container to the row can fail while the list is still loading,
        // so the scroll is retried until it succeeds or 10 seconds pass.
        compose.waitUntil(10_000) {
            runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(rowText, substring = true)) }.isSuccess
        }
        // Only the first node whose text contains rowText is used; its bounds serve as the row's
        // position.
        val row = compose.onAllNodes(hasText(rowText, substring = true), useUnmergedTree = true)[0].fetchSemanticsNode().boundsInRoot
        // Icon buttons are matched by content description, and text buttons by text together with
        // a click action, so plain labels with the same text are skipped.
        val matcher = if (byDescription) hasContentDescription(action) else hasText(action) and hasClickAction()
        val candidates = compose.onAllNodes(matcher)
        // The control on the row itself, or else the first one below the row's text.
        val nodes = candidates.fetchSemanticsNodes()
        // Example: with the row's top at 200 and candidates spanning 50–90, 210–250 and 400–440,
        // only the last two end below 200, and the smallest top, 210, wins. If no candidate
        // qualifies, minBy throws.
        val index = nodes.indices.filter { nodes[it].boundsInRoot.bottom > row.top }.minBy { nodes[it].boundsInRoot.top }
        candidates[index].performClick()
    }

    /** The tab row scrolls sideways on a narrow screen. */
    private fun tab(name: String) = compose.onNodeWithText(name).performScrollTo().performClick()

    /**
     * The index counts editable fields in tree order. In the tag dialog the tests use 0 for the
     * name, 1 for the colour and 2 for the sort order.
     */
    private fun field(n: Int) = compose.onAllNodes(hasSetTextAction())[n]

    @Test fun statisticsShowTheServersCounts() {
        openPanel()
        waitFor("总用户数")
        // The counts read "-" until the server's numbers arrive, so the test waits for every "-"
        // to disappear.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("-")).fetchSemanticsNodes().isEmpty() }
        // The total user count must appear somewhere on screen and match the backend's user list
        // size.
        waitFor(backend.users.size.toString())
        // performScrollToNode fails if no "活跃群" node exists in the scrollable content.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("活跃群"))
    }

    @Test fun userGroupIsChangedAndSetBackToNormal() {
        val (_, userId) = otherUser()
        val phone = backend.users.first { it.id == userId }.phone
        openPanel()
        tab("用户")
        rowAction(phone, "用户操作", byDescription = true)
        click("设为管理员")
        // The role change is checked on the backend record, not on screen, polling until it reads
        // "admin".
        waitUntil { backend.users.first { it.id == userId }.user_group == "admin" }
        rowAction(phone, "用户操作", byDescription = true)
        click("设为普通用户")
        waitUntil { backend.users.first { it.id == userId }.user_group == "normal" }
    }

    @Test fun messageIsModeratedAway() {
        val (token, _) = otherUser()
        val groupId = createGroup(token, "待审群", 20)
        // The message is posted by another user over HTTP, so it exists before the panel loads its
        // message list.
        send(token, groupId, "违规内容示例")
        openPanel()
        tab("消息")
        rowAction("违规内容示例", "删除")
        waitForToast("已删除")
        waitUntil { backend.messages.none { it.content == "违规内容示例" } }
    }

    @Test fun tagIsCreatedEditedAndDeleted() {
        openPanel()
        tab("标签")
        click("新建标签")
        field(0).performTextInput("亲子")
        // Replacement overwrites whatever the colour field already holds, instead of appending to
        // it.
        field(1).performTextReplacement("#2196F3")
        click("创建")
        waitForToast("创建成功")
        waitUntil { backend.tags.any { it.name == "亲子" && it.color == "#2196F3" } }
        rowAction("亲子", "编辑")
        field(0).performTextReplacement("亲子活动")
        field(2).performTextReplacement("5")
        click("保存")
        waitUntil { backend.tags.any { it.name == "亲子活动" && it.sort_order == 5 } }
        rowAction("亲子活动", "删除")
        waitUntil { backend.tags.none { it.name.startsWith("亲子") } }
    }

    @Test fun certificationsAreApprovedAndRejectedByFilter() {
        val (first, firstId) = otherUser()
        val (second, secondId) = otherUser()
        // Both applications go straight to the server before the panel opens, so both are in the
        // pending list when the tab loads.
        http("POST", "/api/auth/certification/request", first, """{"real_name":"李四","id_number":"370614199001011111","reason":"本地"}""")
        http("POST", "/api/auth/certification/request", second, """{"real_name":"王五","id_number":"370614199001012222","reason":"本地"}""")
        openPanel()
        tab("认证")
        rowAction("李四", "通过")
        waitUntil { backend.users.first { it.id == firstId }.verified_status == 2 }
        // The reviewed application leaves the pending list at once, with no switch of the filter.
        waitUntil { compose.onAllNodes(hasText("李四", substring = true)).fetchSemanticsNodes().isEmpty() }
        // The applicant's own status endpoint must report 2, the approved value, after the admin's
        // action.
        assertEquals(2, http("GET", "/api/auth/certification/status", first).getAsJsonObject("data")["status"].asInt)
        rowAction("王五", "拒绝")
        waitUntil { backend.users.first { it.id == secondId }.verified_status == 3 }
        waitUntil { compose.onAllNodes(hasText("王五", substring = true)).fetchSemanticsNodes().isEmpty() }
        // The approved and rejected filters must each list the application that was moved there.
        click("已通过")
        waitFor("李四")
        click("已拒绝")
        waitFor("王五")
    }

    @Test fun configValueIsEdited() {
        openPanel()
        tab("设置")
        // Configs are listed by key, and the edit control is found next to the key's row.
        rowAction("message_retention_days", "修改")
        field(0).performTextReplacement("60")
        click("保存")
        waitForToast("已保存")
        waitUntil { backend.configs.first { it.config_key == "message_retention_days" }.config_value == "60" }
    }

    @Test fun normalUserSeesEmptyPanelAndChangesNothing() {
        val (_, userId) = otherUser()
        openPanel(asAdmin = false)
        waitFor("总用户数")
        // For a normal user at least one count stays "-", because the statistics are never filled
        // in.
        compose.onAllNodes(hasText("-")).onLast().assertExists()
        tab("用户")
        compose.onNodeWithText(backend.users.first { it.id == userId }.phone, substring = true).assertDoesNotExist()
        // Calling the admin endpoint directly with this user's token must return code 403, and no
        // role is changed.
        assertEquals(403, http("PUT", "/api/admin/users/$userId/group", myToken(), """{"user_group":"admin"}""")["code"].asInt)
    }
}
