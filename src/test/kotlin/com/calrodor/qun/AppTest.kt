package com.calrodor.qun

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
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
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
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
        /** One per Robolectric sandbox (each graphics mode has its own). */
        val backend: QunBackend by lazy { QunBackend().start() }
        private var phones = 0
        fun newPhone(): String = "139%08d".format(System.nanoTime() % 100000000 + phones++)
    }

    /** Effects run on the main dispatcher, as they do on a device. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    var scenario: ActivityScenario<MainActivity>? = null

    @Before fun clearStores() {
        // Set before every test: the app in this sandbox must reach this sandbox's stand-in.
        System.setProperty("qun.api.url", backend.baseUrl)
        System.setProperty("qun.crash.url", backend.baseUrl + "/api/crash/report")
        java.security.Security.addProvider(TestKeyStore)
        runBlocking {
            TokenStore.clear()
            DistrictStore.clear()
            SettingsStore.saveFontSize(17f)
        }
    }

    @After fun closeActivity() { scenario?.close() }

    /** Registers a user through the app's API and stores the session as the login screen does. */
    fun signIn(phone: String = newPhone(), password: String = "pass123", withDistrict: Boolean = true, districtId: Int = 1): UserInfo = runBlocking {
        val resp = QunApiClient.api.register(RegisterRequest(phone, password)).body()!!
        val auth = (if (resp.code == 0) resp else QunApiClient.api.login(LoginRequest(phone, password)).body()!!).data!!
        TokenStore.saveToken(auth.token)
        TokenStore.saveUser(auth.user.id.toString(), phone, auth.user.nickname, password)
        val d = backend.districts.first { it.id == districtId }
        if (withDistrict) DistrictStore.saveDistrict(d.id, d.name, d.adcode, d.province, d.city)
        auth.user
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun waitFor(text: String, timeout: Long = 10_000): SemanticsNodeInteraction {
        try {
            compose.waitUntil(timeout) { compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            val roots = compose.onAllNodes(isRoot())
            for (i in roots.fetchSemanticsNodes().indices) println(roots[i].printToString())
            throw AssertionError("'$text' not shown", e)
        }
        return compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)[0]
    }

    fun waitUntil(timeout: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeout) { ShadowLooper.idleMainLooper(); synchronized(backend) { condition() } }

    fun click(text: String) { waitFor(text); compose.onNodeWithText(text).performClick() }

    /** Another user, acting on the stand-in over plain HTTP: returns (token, user id). */
    fun otherUser(phone: String = newPhone()): Pair<String, Int> {
        val data = http("POST", "/api/auth/register", null, """{"phone":"$phone","password":"pass123"}""").getAsJsonObject("data")
        return data["token"].asString to data.getAsJsonObject("user")["id"].asInt
    }

    fun http(method: String, path: String, token: String?, body: String? = null): JsonObject {
        val conn = URL(backend.baseUrl + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        return JsonParser.parseString((if (conn.responseCode < 400) conn.inputStream else conn.errorStream).reader().readText()).asJsonObject
    }

    /** Creates a group owned by the given user's token, in 蓬莱区 unless told; returns its id. */
    fun createGroup(token: String, name: String, districtId: Int = 1): Int =
        http("POST", "/api/groups", token, """{"name":"$name","tag_ids":[],"description":"简介$name","district_id":$districtId}""")
            .getAsJsonObject("data")["id"].asInt

    fun send(token: String, groupId: Int, text: String) =
        http("POST", "/api/groups/$groupId/messages", token, """{"content":"$text","type":"text"}""")

    /** The token the app holds now. */
    fun myToken(): String = runBlocking { TokenStore.getToken()!! }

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
