/*
 * Logs in or registers a user from one phone and password form. Both buttons call the same local
 * submit function, which runs the request in the composition's coroutine scope. The loading flag
 * keeps both buttons disabled until that request finishes. All results are reported by toast,
 * except success, which stores the session and navigates away.
 */
package com.calrodor.qun.ui.login

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.calrodor.qun.data.api.LoginRequest
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.api.RegisterRequest
import com.calrodor.qun.data.store.TokenStore
import kotlinx.coroutines.launch

/**
 * Phone + password login and registration. On success the token and the user, with the password
 * that AuthInterceptor's silent re-login reads, are saved and home replaces this screen.
 */
@Composable
fun LoginScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }

    // One path serves both actions. The register flag picks the endpoint and the default failure
    // text, and nothing else.
    fun submit(register: Boolean) {
        // isBlank treats whitespace-only input as empty, so no request is sent and loading stays
        // false.
        if (phone.isBlank() || password.isBlank()) {
            Toast.makeText(context, "请输入手机号和密码", Toast.LENGTH_SHORT).show()
            return
        }
        // Set before the launch so both buttons are disabled before a second tap can start a
        // parallel request.
        loading = true
        scope.launch {
            try {
                // Only the phone is trimmed. The password is sent exactly as typed, and that same
                // untrimmed value is what gets stored below.
                val resp = if (register) QunApiClient.api.register(RegisterRequest(phone.trim(), password))
                else QunApiClient.api.login(LoginRequest(phone.trim(), password))
                val auth = resp.body()?.data
                // Success needs all three: an HTTP success status, code 0 in the body and a
                // non-null data payload. Anything else goes to the failure toast.
                if (resp.isSuccessful && resp.body()?.code == 0 && auth != null) {
                    TokenStore.saveToken(auth.token)
                    TokenStore.saveUser(auth.user.id.toString(), auth.user.phone, auth.user.nickname, password)
                    // popUpTo with inclusive removes the login entry itself, so pressing back from
                    // home does not come back to this form.
                    navController.navigate("home") { popUpTo("login") { inclusive = true } }
                } else {
                    // The server's message wins when present. Otherwise the text depends on the
                    // action, for example "注册失败" when register is true.
                    Toast.makeText(context, resp.body()?.message ?: if (register) "注册失败" else "登录失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // This also catches failures thrown while saving to TokenStore, not just network
                // errors, and they all show the same text.
                Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
            }
            // Reached after success, failure and caught exceptions alike, so the buttons are
            // enabled again even after navigating away.
            loading = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("生活群", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(32.dp))
        OutlinedTextField(
            value = phone, onValueChange = { phone = it }, label = { Text("手机号") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password, onValueChange = { password = it }, label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(24.dp))
        Button(onClick = { submit(false) }, enabled = !loading, modifier = Modifier.fillMaxWidth()) { Text("登录") }
        TextButton(onClick = { submit(true) }, enabled = !loading) { Text("注册新账号") }
    }
}
