/*
 * Adds a Bearer header taken from TokenStore to each outgoing OkHttp request and recovers from 401
 * responses. On a 401, the first thread to win the isRefreshing flag logs in again with the cached
 * phone and password through attemptRelogin, saves the new token and user, and retries once. Other
 * threads that get a 401 during that time retry with whatever token is stored at that moment. If
 * relogin yields no token, the stored token is cleared, a session-expired broadcast is sent and
 * the request is resent with no header.
 */
package com.calrodor.qun.data.api

import android.content.Intent
import android.util.Log
import com.calrodor.qun.QunApplication
import com.calrodor.qun.data.store.TokenStore
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * 认证拦截器：
 * - 请求时自动注入 Bearer Token
 * - 收到 401 时：尝试用缓存的手机号+密码自动重新登录，无感恢复
 * - 仅当无缓存凭据或自动重登失败时才真正清除 Token 并发送登出广播
 *
 * 使用原子标志防止并发 401 导致多次重登请求：
 * - 第一个 401 请求触发重登
 * - 后续并发 401 直接用当前 Token 重试
 */
class AuthInterceptor : Interceptor {

    companion object {
        private const val TAG = "AuthInterceptor"
    }

    /** 是否正在执行自动重登（防止并发401风暴） */
    private val isRefreshing = AtomicBoolean(false)

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // runBlocking bridges the suspending store read, so this OkHttp thread blocks until it
        // returns; a null or empty token sends the request unchanged.
        val token = runBlocking { TokenStore.getToken() }
        val request = if (!token.isNullOrEmpty()) {
            originalRequest.newBuilder()
                .addHeader("Authorization", "Bearer $token")
                .build()
        } else {
            originalRequest
        }

        val response = chain.proceed(request)

        // Only status 401 takes the recovery path; every other status, error codes included, goes
        // back to the caller as is.
        if (response.code == 401) {
            // 关闭原始响应再重试（正在重登时由 handleAuthFailure 用当前 Token 重试）
            response.close()
            // The untouched request is passed on, so every retry builds its Authorization header
            // from scratch.
            return handleAuthFailure(chain, originalRequest)
        }

        return response
    }

    /**
     * 处理 401：尝试自动重登获取新 Token，用新 Token 重试请求。
     * 如果自动重登也失败，才真正登出用户。
     */
    private fun handleAuthFailure(chain: Interceptor.Chain, originalRequest: Request): Response {
        // compareAndSet lets just one concurrent caller run the relogin; the finally block resets
        // the flag on return or throw, so a later 401 can try again.
        if (isRefreshing.compareAndSet(false, true)) {
            try {
                val newToken = runBlocking { attemptRelogin() }
                if (newToken != null) {
                    Log.d("AuthInterceptor", "Token自动恢复成功，重试请求")
                    // 用新 Token 重试原始请求
                    val newRequest = originalRequest.newBuilder()
                        .removeHeader("Authorization")
                        .addHeader("Authorization", "Bearer $newToken")
                        .build()
                    return chain.proceed(newRequest)
                }
            } catch (e: java.io.IOException) {
                // 重登已成功、重试请求本身的网络错误照常抛给调用方，不算重登失败
                throw e
            } catch (e: Exception) {
                // Any non-IO failure falls through to the logout path below.
                Log.w("AuthInterceptor", "Token自动恢复失败: ${e.message}")
            } finally {
                isRefreshing.set(false)
            }
        } else {
            // 另一个线程正在重登，直接用当前Token重试
            return chain.proceed(addToken(originalRequest))
        }

        // 自动重登失败 → 清除 Token 并登出
        Log.w("AuthInterceptor", "自动重登失败，需要用户重新登录")
        // Reached when the cached credentials are missing, the login is rejected, or a non-IO
        // exception occurred.
        runBlocking { TokenStore.clear() }

        try {
            val intent = Intent("com.calrodor.qun.ACTION_SESSION_EXPIRED")
            QunApplication.getInstance().sendBroadcast(intent)
            Log.d("AuthInterceptor", "已发送SESSION_EXPIRED广播")
        } catch (e: Exception) {
            Log.e("AuthInterceptor", "发送登出广播异常: ${e.message}")
        }

        // 不带 Token 重新发出原始请求
        return chain.proceed(originalRequest)
    }

    /**
     * 使用缓存的手机号和密码执行登录请求，成功则返回新 Token。
     */
    private suspend fun attemptRelogin(): String? {
        // With no cached phone or password, null is returned without any network call.
        val phone = TokenStore.getCachedPhone() ?: return null
        val password = TokenStore.getCachedPassword() ?: return null

        try {
            val response = QunApiClient.api.loginRaw(
                com.calrodor.qun.data.api.LoginRequest(phone, password)
            )
            if (response.isSuccessful) {
                val apiResp = response.body()
                // Success needs both an HTTP 2xx status and a body code of 0.
                if (apiResp != null && apiResp.code == 0) {
                    val authData = apiResp.data!!
                    // 保存新 Token
                    TokenStore.saveToken(authData.token)
                    TokenStore.saveUser(
                        authData.user.id.toString(),
                        authData.user.phone,
                        authData.user.nickname,
                        password
                    )
                    return authData.token
                }
            }
        } catch (e: Exception) {
            Log.e("AuthInterceptor", "自动重登异常: ${e.message}", e)
        }
        return null
    }

    /**
     * 给请求注入 Token
     */
    private fun addToken(request: Request): Request {
        val token = runBlocking { TokenStore.getToken() }
        return if (!token.isNullOrEmpty()) {
            request.newBuilder()
                .removeHeader("Authorization")
                .addHeader("Authorization", "Bearer $token")
                .build()
        } else {
            request
        }
    }
}
