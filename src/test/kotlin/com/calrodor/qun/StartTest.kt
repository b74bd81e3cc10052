/*
 * Checks the two start paths. With no stored token the login screen, with its register text,
 * appears; after signIn the home screen appears and TokenStore holds a token. The first test also
 * renders the window to a PNG at the path in the qun.screenshot property, target/start.png by
 * default.
 */
package com.calrodor.qun

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import com.calrodor.qun.data.store.TokenStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** J1: the start shows login without a token and home with one. Writes the start screenshot. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test fun withoutTokenLoginShowsAndScreenshotIsWritten() {
        launch()
        waitFor("注册新账号")
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // PixelCopy reports through a callback posted to the main looper, so idling the looper
            // runs the callback before the assert. The -1 remains only if the callback never ran.
            var result = -1
            PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
            ShadowLooper.idleMainLooper()
            assertEquals(PixelCopy.SUCCESS, result)
            val out = File(System.getProperty("qun.screenshot", "target/start.png"))
            out.parentFile?.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test fun withTokenHomeShows() {
        signIn()
        launch()
        waitFor("山东·蓬莱区")
        assertEquals(true, runBlocking { TokenStore.getToken() } != null)
    }
}
