package com.calrodor.qun

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrodor.qun.data.api.LoginRequest
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.api.RegisterRequest
import com.calrodor.qun.data.models.UserInfo
import com.calrodor.qun.data.store.DistrictStore
import com.calrodor.qun.data.store.SettingsStore
import com.calrodor.qun.data.store.TokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import qunstub.QunBackend

/**
 * Base of the job tests: the app's MainActivity under Robolectric against the backend stand-in,
 * started once per JVM on a free loopback port, with the app's settings pointed at it.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    companion object {
        val backend: QunBackend by lazy {
            QunBackend().start().also {
                System.setProperty("qun.api.url", it.baseUrl)
                System.setProperty("qun.crash.url", it.baseUrl + "/api/crash/report")
            }
        }
        private var phones = 0
        fun newPhone(): String = "139%08d".format(System.nanoTime() % 100000000 + phones++)
    }

    /** Effects run on the main dispatcher, as they do on a device. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    var scenario: ActivityScenario<MainActivity>? = null

    @Before fun clearStores() {
        backend
        runBlocking {
            TokenStore.clear()
            DistrictStore.clear()
            SettingsStore.saveFontSize(17f)
        }
    }

    @After fun closeActivity() { scenario?.close() }

    /** Registers a user through the app's API and stores the session as the login screen does. */
    fun signIn(phone: String = newPhone(), password: String = "pass123", withDistrict: Boolean = true): UserInfo = runBlocking {
        val resp = QunApiClient.api.register(RegisterRequest(phone, password)).body()!!
        val auth = (if (resp.code == 0) resp else QunApiClient.api.login(LoginRequest(phone, password)).body()!!).data!!
        TokenStore.saveToken(auth.token)
        TokenStore.saveUser(auth.user.id.toString(), phone, auth.user.nickname, password)
        if (withDistrict) DistrictStore.saveDistrict(1, "蓬莱区", "370614", "山东", "烟台")
        auth.user
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun waitFor(text: String, timeout: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)[0]
    }

    fun waitUntil(timeout: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeout) { ShadowLooper.idleMainLooper(); synchronized(backend) { condition() } }

    fun click(text: String) { waitFor(text); compose.onNodeWithText(text).performClick() }

    /** Clicks a node found by its content description, such as an icon button. */
    fun click2(description: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription(description))[0].performClick()
    }

    fun waitForToast(text: String) = try {
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.showedToast(text) }
    } catch (e: Throwable) {
        throw AssertionError("no toast '$text'; last: '${ShadowToast.getTextOfLatestToast()}'", e)
    }
}
