/*
 * UI tests for the profile page and certification. They are driven through Compose test actions
 * and checked against the backend's in-memory records, its login API or TokenStore. Every test
 * starts with openProfile, which returns the signed-in user's id so later checks can find that
 * user's entry in backend.users or backend.certs. Text is entered through field. Saves are awaited
 * with waitUntil because the requests finish after the click returns. The avatar test plays the
 * document picker itself, answering the started activity through Robolectric's shadow.
 */
package com.calrodor.qun

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.calrodor.qun.data.store.TokenStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** J19 profile (nickname, password, avatar, logout) and J20 certification. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest : AppTest() {
    /**
     * Order matters here. signIn comes before launch so the app starts with a session and lands on
     * home, the same order StartTest uses. Waiting for the home text before clicking makes sure
     * the menu is there to click.
     */
    private fun openProfile(): Int {
        val me = signIn()
        launch()
        waitFor("山东·蓬莱区")
        click2("更多")
        click("我的")
        // The profile page shows the user's nickname, so its appearance marks the page as ready.
        waitFor(me.nickname)
        return me.id
    }

    /**
     * Takes the last node that accepts text input. The tests use it to reach the input of the
     * dialog just opened rather than any earlier field.
     */
    private fun field() = compose.onAllNodes(hasSetTextAction()).onLast()

    @Test fun nicknameChangeIsSavedAndShown() {
        val myId = openProfile()
        click(ProfileTexts.NICKNAME)
        field().performTextClearance()
        field().performTextInput("小明同学")
        click(ProfileTexts.CONFIRM)
        // The backend record is checked first, so the test knows the save reached the server; then
        // the page must show the new name too.
        waitUntil { backend.users.first { it.id == myId }.nickname == "小明同学" }
        waitFor("小明同学")
    }

    @Test fun nicknameAndPasswordLengthRules() {
        openProfile()
        click(ProfileTexts.NICKNAME)
        field().performTextClearance()
        // With the field cleared the nickname is empty, and confirm stays disabled.
        compose.onNodeWithText(ProfileTexts.CONFIRM).assertIsNotEnabled()
        // An edit past 20 characters is refused whole.
        field().performTextInput("一二三四五六七八九十一二三四五六七八九十多")
        // The attempted text was 21 characters, one over the limit. The field stayed empty instead
        // of keeping the first 20, while the 20-character input below is kept as typed.
        field().assertTextContains("", substring = false)
        field().performTextInput("一二三四五六七八九十一二三四五六七八九十")
        field().assertTextContains("一二三四五六七八九十一二三四五六七八九十", substring = false)
    }

    @Test fun passwordChangeLetsTheNewPasswordLogIn() {
        val myId = openProfile()
        click(ProfileTexts.PASSWORD)
        field().performTextInput("12345")
        // Five characters are too few to confirm; the sixth, typed next, makes the password
        // 123456.
        compose.onNodeWithText(ProfileTexts.CONFIRM_PASSWORD).assertIsNotEnabled()
        field().performTextInput("6")
        // An edit past 10 characters is refused whole.
        field().performTextInput("78901")
        // 123456 plus 78901 would be 11 characters, so the whole edit is dropped and the field
        // still reads 123456.
        field().assertTextContains("123456")
        click(ProfileTexts.CONFIRM_PASSWORD)
        waitForToast(ProfileTexts.PASSWORD_SAVED)
        val phone = backend.users.first { it.id == myId }.phone
        // Logging in over the backend's HTTP API with the new password must give code 0. That
        // proves the server stored the password, not only the screen.
        assertEquals(0, http("POST", "/api/auth/login", null, """{"phone":"$phone","password":"123456"}""")["code"].asInt)
    }

    @Test fun avatarIsPickedConfirmedAndUploaded() {
        val myId = openProfile()
        // A 32 by 32 green PNG in the cache directory serves as the picked image; its Uri is what
        // the picker result carries.
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "me.png")
        file.outputStream().use { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        click2(ProfileTexts.UPLOAD)
        // The upload click must have started an ACTION_OPEN_DOCUMENT activity for result. The test
        // returns RESULT_OK with the file's Uri, as the picker would.
        scenario!!.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        click(ProfileTexts.SATISFIED)
        // The saved avatar URL must begin with the backend's base URL and its avatar upload
        // prefix. That shows the bytes went through the avatar upload and onto the user.
        waitUntil { backend.users.first { it.id == myId }.avatar_url.startsWith(backend.baseUrl + "/uploads/avatar-") }
        // The camera button opens the picker again for another avatar.
        click2(ProfileTexts.UPLOAD)
        // The earlier started activity was already taken from the shadow's queue above, so a
        // non-null result here is a new picker launch.
        scenario!!.onActivity { assertNotNull(shadowOf(it).nextStartedActivityForResult) }
    }

    @Test fun logoutClearsTheSessionAndShowsLogin() {
        openProfile()
        click(ProfileTexts.LOGOUT)
        // The login screen's register text shows the app left the session, and the token store
        // must then be empty as well.
        waitFor("注册新账号")
        assertNull(runBlocking { TokenStore.getToken() })
    }

    @Test fun certificationIsSubmittedAndItsStatusShown() {
        val myId = openProfile()
        click(ProfileTexts.CERT)
        waitFor("当前状态：未认证")
        // A submit with the fields empty only gives the toast; the fields are then filled and the
        // form is submitted again.
        click("提交认证")
        waitForToast("请填写姓名和身份证号")
        compose.onNodeWithText("真实姓名").performTextInput("张三")
        compose.onNodeWithText("身份证号").performTextInput("370614199001011234")
        compose.onNodeWithText("申请理由").performTextInput("本地居民")
        click("提交认证")
        waitFor("当前状态：审核中")
        // The backend keeps the request by user id. Status 1 is the value a new request starts
        // with, matching the status line awaited above.
        val cert = backend.certs.first { it.user_id == myId }
        assertEquals("张三", cert.real_name)
        assertTrue(cert.status == 1)
    }
}

/** ProfileScreen's own control texts, copied exactly as that file writes them. */
object ProfileTexts {
    const val NICKNAME = "\u00e4\u00bf\u00ae\u00e6\u201d\u00b9\u00e6\u02dc\u00b5\u00e7\u00a7\u00b0"
    const val PASSWORD = "\u00e4\u00bf\u00ae\u00e6\u201d\u00b9\u00e5\u00af\u2020\u00e7 "
    const val CERT = "\u00e8\u00ae\u00a4\u00e8\u00af\u00e7\u201d\u00b3\u00e8\u00af\u00b7"
    const val ADMIN = "\u00e7\u00ae\u00a1\u00e7\u2020\u00e5\u00e5\u00b0"
    const val LOGOUT = "\u00e9\u20ac\u20ac\u00e5\u2021\u00ba\u00e7\u2122\u00bb\u00e5\u00bd\u2022"
    const val CONFIRM = "\u00e7\u00a1\u00ae\u00e8\u00ae\u00a4"
    const val CONFIRM_PASSWORD = "\u00e7\u00a1\u00ae\u00e8\u00ae\u00a4\u00e4\u00bf\u00ae\u00e6\u201d\u00b9"
    const val UPLOAD = "\u00e4\u00b8\u0160\u00e4\u00bc \u00e5\u00a4\u00b4\u00e5\u0192"
    const val PASSWORD_SAVED = "\u00e5\u00af\u2020\u00e7 \u00e4\u00bf\u00ae\u00e6\u201d\u00b9\u00e6\u02c6\u00e5\u0160\u0178"
    const val SATISFIED = "\u00e6\u00bb\u00a1\u00e6\u201e"
}
