/*
 * Shows the user's certification status and sends a new application. The status is fetched once
 * when the screen enters composition and fetched again after each submit that returns a response.
 * A failed fetch keeps whatever status is already shown. The form fields are held only in
 * composition state and are not cleared after submitting.
 */
package com.calrodor.qun.ui.profile

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calrodor.qun.data.api.CertRequest
import com.calrodor.qun.data.api.CertStatusData
import com.calrodor.qun.data.api.QunApiClient
import kotlinx.coroutines.launch

/** Status numbers as the server keeps them: 0 none, 1 pending, 2 approved, 3 rejected. */
private fun certStatusText(status: CertStatusData?): String = when (status?.status) {
    // Example: a status of 1 maps to "审核中". Null data and any unlisted number both fall through to
    // "未认证".
    1 -> "审核中"
    2 -> "已认证"
    // The remark is appended after a full-width colon only when it is non-null. A null remark
    // leaves just "已拒绝".
    3 -> "已拒绝" + (status.remark?.let { "：$it" } ?: "")
    else -> "未认证"
}

/** Shows the current certification status and submits a new application. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CertificationScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the first fetch returns, and certStatusText shows null as "未认证".
    var status by remember { mutableStateOf<CertStatusData?>(null) }
    var realName by remember { mutableStateOf("") }
    var idNumber by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }

    // Shared by the initial load and the post-submit refresh. It overwrites status only on an HTTP
    // success; in that case a body with no data resets the status to null.
    suspend fun loadStatus() {
        try {
            val r = QunApiClient.api.getCertStatus()
            if (r.isSuccessful) status = r.body()?.data
        } catch (_: Exception) {}
    }
    // The Unit key makes this run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { loadStatus() }

    Scaffold(topBar = { TopAppBar(title = { Text("认证申请") }, navigationIcon = { TextButton(onClick = onBack) { Text("返回") } }) }) { pv ->
        Column(Modifier.fillMaxSize().padding(pv).padding(16.dp)) {
            Text("当前状态：${certStatusText(status)}")
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(realName, { realName = it }, label = { Text("真实姓名") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(idNumber, { idNumber = it }, label = { Text("身份证号") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(reason, { reason = it }, label = { Text("申请理由") }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(16.dp))
            // Only the name and the ID number are required. The reason may be left empty.
            Button(onClick = {
                if (realName.isBlank() || idNumber.isBlank()) {
                    Toast.makeText(context, "请填写姓名和身份证号", Toast.LENGTH_SHORT).show()
                    return@Button
                }
                scope.launch {
                    try {
                        // All three fields are trimmed before sending, so a name padded with
                        // spaces is sent without them.
                        val r = QunApiClient.api.submitCert(CertRequest(realName.trim(), idNumber.trim(), reason.trim()))
                        // By precedence, the else branch is the server message, or "提交失败" when
                        // there is none. The message is shown even when the HTTP status is a
                        // success but the code is not 0.
                        Toast.makeText(context, if (r.isSuccessful && r.body()?.code == 0) "已提交" else r.body()?.message ?: "提交失败", Toast.LENGTH_SHORT).show()
                        // The status is reloaded whether the submit was accepted or rejected, but
                        // not when the call threw.
                        loadStatus()
                    } catch (_: Exception) {
                        // Any exception from the submit lands here, and the status is not
                        // reloaded.
                        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
                    }
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("提交认证") }
        }
    }
}
