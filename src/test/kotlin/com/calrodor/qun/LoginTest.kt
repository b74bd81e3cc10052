/*
 * Tests login, registration and silent session renewal through the UI and TokenStore. Registering
 * caches the phone. Logging in stores a token and the password, and the test reads TokenStore's
 * private DataStore by reflection to check that no stored value contains the plain password. After
 * backend.forgetTokens, the next screen load must get a new token with the cached password. If
 * that password no longer matches, it must go back to login with the token cleared.
 */
package com.calrodor.qun

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.calrodor.qun.data.store.TokenStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** J2 login and registration, J3 session expiry. */
class LoginTest : AppTest() {
    private fun typeCredentials(phone: String, password: String) {
        waitFor("注册新账号")
        compose.onNodeWithText("手机号").performTextInput(phone)
        compose.onNodeWithText("密码").performTextInput(password)
    }

    @Test fun registerThenLoginReachesHomeAndCachesPassword() {
        val phone = newPhone()
        launch()
        typeCredentials(phone, "secret1")
        click("注册新账号")
        waitFor("切换区县")
        assertEquals(phone, runBlocking { TokenStore.getCachedPhone() })
        // Closes the activity and clears the stored session, so the next launch shows the login
        // screen.
        scenario!!.close()
        runBlocking { TokenStore.clear() }
        launch()
        typeCredentials(phone, "secret1")
        click("登录")
        waitFor("切换区县")
        assertNotNull(runBlocking { TokenStore.getToken() })
        assertEquals("secret1", runBlocking { TokenStore.getCachedPassword() })
        // What the preferences file holds: the password only encrypted.
        @Suppress("UNCHECKED_CAST")
        val store = TokenStore::class.java.getDeclaredField("_dataStore").apply { isAccessible = true }.get(TokenStore) as DataStore<Preferences>
        // No stored value, taken as text, may contain secret1.
        assertFalse(runBlocking { store.data.first() }.asMap().values.any { it.toString().contains("secret1") })
    }

    @Test fun emptyFieldAndWrongPasswordStayOnLogin() {
        val phone = newPhone()
        signIn(phone, "right12")
        // signIn leaves a stored session; clearing it makes launch show login.
        runBlocking { TokenStore.clear() }
        launch()
        waitFor("注册新账号")
        // Pressing 登录 with both fields empty is stopped with a toast.
        click("登录")
        waitForToast("请输入手机号和密码")
        typeCredentials(phone, "wrong12")
        click("登录")
        waitForToast("手机号或密码错误")
        waitFor("注册新账号")
        assertNull(runBlocking { TokenStore.getToken() })
    }

    @Test fun forgottenSessionIsRenewedSilently() {
        val user = signIn()
        launch()
        waitFor("山东·蓬莱区")
        val oldToken = runBlocking { TokenStore.getToken() }
        // Opening 我的 afterwards must still load the profile and leave a token different from the
        // old one.
        backend.forgetTokens()
        click2("更多")
        click("我的")
        waitFor(user.nickname)
        val newToken = runBlocking { TokenStore.getToken() }
        assertNotNull(newToken)
        assert(newToken != oldToken)
    }

    @Test fun invalidCachedPasswordReturnsToLoginWithTokenCleared() {
        val user = signIn()
        launch()
        waitFor("山东·蓬莱区")
        // Changing the password on the backend makes the cached one fail when the session is
        // renewed.
        synchronized(backend) { backend.users.first { it.id == user.id }.password = "changed" }
        backend.forgetTokens()
        click2("更多")
        click("我的")
        waitFor("注册新账号")
        assertNull(runBlocking { TokenStore.getToken() })
    }
}
