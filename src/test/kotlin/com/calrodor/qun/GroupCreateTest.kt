/*
 * Walks group creation from the home screen. With district 18 chosen, home starts empty. The
 * create button stays disabled after a name and description are entered and enables only once a
 * cover is picked. The cover is a PNG written to the cache and handed back as the picker's result.
 * After creating, the chat opens with one member, and the backend group must hold the description,
 * my district, my id as owner and a cover URL that points at an upload. NATIVE graphics mode lets
 * Bitmap really encode the PNG.
 */
package com.calrodor.qun

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** J14: create a group with a picked cover; the new chat opens and home lists the group. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupCreateTest : AppTest() {
    @Test fun createWithCoverOpensChatAndHomeListsIt() {
        val me = signIn(districtId = 18)
        launch()
        waitFor("暂无朝阳区的生活群")
        click2("更多")
        click("创建群")
        waitFor("上传")
        compose.onNodeWithText("用户名").performTextInput("朝阳跑团")
        compose.onNodeWithText("简介").performTextInput("每周六晨跑")
        compose.onNodeWithText("创建我的蝠群").assertIsNotEnabled()

        val cover = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "cover.png")
        // Writes a real 64×48 red PNG, so the picked file decodes as an image.
        cover.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithText("上传", substring = true).performClick()
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            val started = shadow.nextStartedActivityForResult
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(cover)))
        }
        // Waits up to ten seconds for the button to enable once the cover arrives.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("创建我的蝠群").assertIsEnabled() }.isSuccess }
        // Scrolls first, because the button can lie below the visible part of the form.
        compose.onNodeWithText("创建我的蝠群").performScrollTo().performClick()
        waitFor("朝阳跑团(1)")

        val group = backend.groups.first { it.name == "朝阳跑团" }
        assertEquals("每周六晨跑", group.description)
        assertEquals(18, group.district_id)
        assertEquals(me.id, group.owner_id)
        // cover_image is a full URL; stripping baseUrl gives the upload key.
        assertNotNull(backend.uploads[group.cover_image.removePrefix(backend.baseUrl)])
        click2("返回")
        waitFor("朝阳跑团")
        // Back on home, the new group is listed with no message yet.
        waitFor("暂无消息")
    }
}
