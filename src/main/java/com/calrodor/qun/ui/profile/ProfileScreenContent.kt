/*
 * Renders the profile screen body as a composable function value that takes the scaffold padding.
 * While loading is true it shows only a centred spinner. Otherwise it shows a scrolling column
 * with the avatar, nickname, phone, a verification card, an account card and a logout button. All
 * state comes in as MutableState holders owned by the caller, and invoke reads them, so changes
 * recompose the screen. The content writes only the nickname buffer and the dialog flags. Other
 * actions go to the launcher or to the supplied callbacks.
 */
package com.calrodor.qun.ui.profile

import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.calrodor.qun.data.models.UserInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the composable function type itself, so an instance can be passed wherever content
 * taking PaddingValues is expected. Every constructor argument is a reference held for the
 * lifetime of the instance, and the caller keeps ownership of the state.
 */
private class ProfileScreenContent(
    private val loading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val onLogout: () -> Unit,
    private val imagePicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val pendingAvatarBitmap: MutableState<Bitmap?>,
    private val user: MutableState<UserInfo?>,
    private val uploading: MutableState<Boolean>,
    private val tempNickname: MutableState<String>,
    private val showNicknameDialog: MutableState<Boolean>,
    private val onCertificationClick: () -> Unit,
    private val onAdminClick: () -> Unit,
    private val showPasswordDialog: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(paddingValues: PaddingValues) {
        // The early return keeps the whole profile column out of composition until loading becomes
        // false, so no avatar or user fields are read meanwhile.
        if (loading.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
            return
        }

        // The padding is applied before fillMaxSize and scrolling, so scrolled content stays
        // inside the scaffold insets. rememberScrollState keeps the scroll position across
        // recompositions.
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(24.dp))
            Box(modifier = Modifier.size(80.dp)) {
                // A picked but not yet committed bitmap takes priority over the stored URL, so the
                // new avatar shows at once. This preview Image has no click handler, so the picker
                // cannot be reopened while a pending bitmap is set.
                if (pendingAvatarBitmap.value != null) {
                    Image(
                        bitmap = pendingAvatarBitmap.value!!.asImageBitmap(),
                        contentDescription = "新头像预览",
                        modifier = Modifier
                            .size(80.dp)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // With no user or no avatar_url, null is passed to resolveAvatarUrl, and its
                    // result, whatever it is, becomes the model that AsyncImage loads.
                    val avatarUrl = user.value?.avatar_url
                    val resolvedUrl = resolveAvatarUrl(avatarUrl)
                    AsyncImage(
                        model = resolvedUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .size(80.dp)
                            .clip(CircleShape)
                            .clickable(enabled = !uploading.value) {
                                // ACTION_PICK on the external images URI asks a gallery app for
                                // one image. The result is delivered to the callback the launcher
                                // was registered with, not returned here.
                                imagePicker.launch(
                                    Intent(
                                        Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    ),
                                )
                            },
                        contentScale = ContentScale.Crop,
                    )
                }
                // The overlay sits in the same 80dp box after the image, so it draws on top of
                // either the preview or the remote avatar. It is a half-transparent black circle
                // with a small white spinner.
                if (uploading.value) {
                    Box(
                        modifier = Modifier
                            .size(80.dp)
                            .clip(CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Surface(
                            modifier = Modifier.matchParentSize(),
                            shape = CircleShape,
                            color = Color.Black.copy(alpha = 0.5f),
                        ) {}
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = user.value?.nickname ?: "未登录",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable {
                    // Seeds the edit buffer with the current nickname, or empty when there is
                    // none, before raising the dialog flag. This way the dialog opens on the
                    // present value rather than on text left from an earlier edit.
                    tempNickname.value = user.value?.nickname ?: ""
                    showNicknameDialog.value = true
                },
            )
            Text(
                text = user.value?.phone ?: "",
                color = MaterialTheme.colorScheme.outline,
            )

            Card(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                // certName is non-null only when verified_status is exactly 2. Any other value,
                // including a missing user, falls back to the prompt text in onSurface colour.
                val certName = if (user.value?.verified_status == 2) "已认证" else null

                // The whole row calls onCertificationClick whether or not the user is verified.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onCertificationClick)
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = certName ?: "点击使用身份证明",
                        color = if (certName != null) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.Medium,
                    )
                    Text("使用身份证明 >", color = MaterialTheme.colorScheme.outline)
                }
            }

            Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                // The admin row and its divider are composed only for the "admin" user group, so
                // the divider never appears without the row above it.
                if (user.value?.user_group == "admin") {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onAdminClick)
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "管理员面板",
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.Medium,
                        )
                        Text("进入 >", color = MaterialTheme.colorScheme.outline)
                    }
                    Divider()
                }

                // Tapping only raises showPasswordDialog. Showing the dialog and clearing the flag
                // are left to whoever observes that state.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showPasswordDialog.value = true }
                        .padding(16.dp),
                ) {
                    Text(
                        text = "修改密码",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
            // onLogout is not called directly in the click handler. It runs in a coroutine started
            // on scope, so it executes on that scope's dispatcher and is skipped if the scope is
            // already cancelled.
            Button(
                onClick = { scope.launch { onLogout() } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFE8E8E8),
                ),
            ) {
                Text("退出登录")
            }
            // The bottom spacer keeps a margin under the button when the column is scrolled to its
            // end.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
