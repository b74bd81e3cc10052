package com.calrodor.qun

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.calrodor.qun.data.store.DistrictStore
import com.calrodor.qun.ui.home.formatMessageTime
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J4 home group list, J5 district choice, and the time-label rules they rest on. */
class HomeTest : AppTest() {
    /**
     * Top edge of a row in root coordinates, used to compare list order.
     */
    private fun top(text: String) = waitFor(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun listShowsPinnedFirstThenNewestWithBadgeAndOpensChat() {
        val me = signIn()
        val (a, _) = otherUser()
        val (b, _) = otherUser()
        val (c, _) = otherUser()
        val pinned = createGroup(a, "置顶的群")
        val older = createGroup(b, "较早的群")
        val newer = createGroup(c, "最新的群")
        val mine = myToken()
        listOf(pinned, older, newer).forEach { http("POST", "/api/groups/$it/join", mine) }
        http("PUT", "/api/groups/$pinned/pin", mine)
        send(a, pinned, "置顶消息")
        send(b, older, "早")
        // Waits over a second, so the newer group's messages are later even at whole-second
        // precision.
        Thread.sleep(1100)
        send(c, newer, "新一")
        send(c, newer, "新二")
        launch()
        assertTrue(top("置顶的群") < top("最新的群"))
        assertTrue(top("最新的群") < top("较早的群"))
        waitFor("新二")
        // The unread badge counts the newer group's two messages.
        compose.onNodeWithText("2", useUnmergedTree = true).assertExists()
        // Today's label reads 上午 before noon and 下午 from noon on, by the device clock.
        waitFor(if (Calendar.getInstance()[Calendar.HOUR_OF_DAY] < 12) "上午" else "下午")
        compose.onNodeWithText("最新的群").performClick()
        waitFor("最新的群(2)")
        assertEquals(me.id, backend.members.first { it.group_id == newer && it.user_id == me.id }.user_id)
    }

    @Test fun choosingDistrictFromSearchSavesItUpdatesProfileAndReloads() {
        val me = signIn(withDistrict = false)
        val (a, _) = otherUser()
        send(a, createGroup(a, "蓬莱的群"), "蓬莱的消息")
        launch()
        waitFor("切换区县")
        waitFor("推荐县区")
        compose.onNodeWithText("搜索区县或省/市名称").performTextInput("西湖")
        click("西湖区")
        waitFor("暂无西湖区的生活群")
        // Choosing 西湖区 must store district id 15 both on my backend profile and locally.
        waitUntil { backend.users.first { it.id == me.id }.default_district_id == 15 }
        assertEquals(15, runBlocking { DistrictStore.getDistrictId() })
        // The header label opens the district picker again, where 蓬莱区 is offered.
        click("浙江·西湖区")
        waitFor("推荐县区")
        click("蓬莱区")
        waitFor("蓬莱的群")
    }

    @Test fun timeLabelsFollowTheDay() {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        // Noon on the day n days back keeps the time well away from midnight.
        fun daysAgo(n: Int) = fmt.format(Calendar.getInstance().apply { add(Calendar.DATE, -n); set(Calendar.HOUR_OF_DAY, 12) }.time)
        assertEquals("昨天", formatMessageTime(daysAgo(1)))
        val threeDays = Calendar.getInstance().apply { add(Calendar.DATE, -3) }
        // The weekday check runs only when three days back is still in the current year.
        if (threeDays[Calendar.YEAR] == Calendar.getInstance()[Calendar.YEAR]) {
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the empty first slot.
            assertEquals(arrayOf("", "周日", "周一", "周二", "周三", "周四", "周五", "周六")[threeDays[Calendar.DAY_OF_WEEK]], formatMessageTime(daysAgo(3)))
        }
        // A date in an earlier year is shown as year/month/day without leading zeros.
        assertEquals("2023/3/25", formatMessageTime("2023-03-25 10:00:00"))
        assertEquals("下午3:05", formatMessageTime(fmt.format(Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 15); set(Calendar.MINUTE, 5) }.time)))
        // Unparseable input gives an empty label.
        assertEquals("", formatMessageTime("not a time"))
        // A time with its offset, here 15:05 local written in another zone, is read at that offset.
        val other = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.CHINA).apply {
            // Picks a zone other than the device's: +05:00 when the device is at +8, otherwise
            // +08:00.
            timeZone = TimeZone.getTimeZone(if (TimeZone.getDefault().rawOffset == 8 * 3600_000) "GMT+05:00" else "GMT+08:00")
        }
        assertEquals("下午3:05", formatMessageTime(other.format(Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 15); set(Calendar.MINUTE, 5) }.time)))
    }
}
