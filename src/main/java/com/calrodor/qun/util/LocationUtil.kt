/*
 * Resolves the device position as a (latitude, longitude) pair for foreground use, and offers two
 * checks callers can run first: one for location permission and one for the system location
 * providers being on. getCurrentLocation tries four sources in a fixed order and stops at the
 * first one that gives a result: a high-accuracy fix, then a balanced-power fix, then the last
 * cached location, then the built-in default coordinates. Each step wraps a Play Services task in
 * a cancellable coroutine and turns a null location or a failed task into null, so a failed step
 * only moves the chain on to the next one.
 */
package com.calrodor.qun.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.Log
import androidx.core.app.ActivityCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * 定位工具类
 *
 * 使用 Google Play Services FusedLocationProviderClient。
 * - 前台模式：getCurrentLocation()
 */
object LocationUtil {

    private const val TAG = "LocationUtil"

    // 默认坐标（蓬莱）
    const val DEFAULT_LAT = 37.8234
    const val DEFAULT_LNG = 120.7835

    // 默认行政区域名称
    const val DEFAULT_DISTRICT_NAME = "蓬莱区"

    /**
     * 检查定位权限是否已授予
     */
    fun hasLocationPermission(context: Context): Boolean {
        // Returns true when either fine or coarse permission is granted, so a coarse-only grant
        // passes this check.
        return ActivityCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 检查系统定位服务是否已开启
     */
    fun isLocationEnabled(context: Context): Boolean {
        // A missing service, or one that is not a LocationManager, counts as disabled instead of
        // throwing.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
        // Either the GPS provider or the network provider being on is enough; no other provider is
        // consulted.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * 协程方式获取当前位置（前台模式）
     *
     * 优先级: HIGH_ACCURACY → BALANCED → LastKnown → 默认坐标
     */
    suspend fun getCurrentLocation(context: Context): Pair<Double, Double> {
        // 1. 高精度定位
        tryGetLocation(context, Priority.PRIORITY_HIGH_ACCURACY)?.let { return it }
        // 2. 平衡定位（省电）
        tryGetLocation(context, Priority.PRIORITY_BALANCED_POWER_ACCURACY)?.let { return it }
        // 3. 最后已知位置
        getLastKnownLocation(context)?.let { return it }
        // 4. 兜底默认值
        Log.w(TAG, "所有定位方式均失败，使用默认坐标 (蓬莱)")
        // Reached only after both fresh requests and the cached lookup return null; the result can
        // be told apart from a real fix only by comparing it with DEFAULT_LAT and DEFAULT_LNG.
        return DEFAULT_LAT to DEFAULT_LNG
    }

    /**
     * 尝试定位
     */
    private suspend fun tryGetLocation(context: Context, priority: Int): Pair<Double, Double>? {
        // Suspends until the success listener or the failure listener resumes the continuation;
        // the result is a pair or null.
        return suspendCancellableCoroutine { cont ->
            val client = LocationServices.getFusedLocationProviderClient(context)

            // With a null cancellation token, cancelling the coroutine does not cancel the task;
            // it only stops waiting, and kotlinx ignores a later resume on a cancelled
            // continuation.
            client.getCurrentLocation(priority, null)
                .addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        Log.d(TAG, "定位成功 (priority=$priority): ${location.latitude}, ${location.longitude}")
                        cont.resume(location.latitude to location.longitude)
                    } else {
                        Log.w(TAG, "getCurrentLocation 返回 null (priority=$priority)")
                        // A null result makes getCurrentLocation fall through to the next, lower
                        // priority.
                        cont.resume(null)
                    }
                }
                .addOnFailureListener { e: Exception ->
                    when (e) {
                        is ApiException -> {
                            // The status code is only logged; every kind of failure ends in the
                            // same null result below.
                            val status = e.statusCode
                            Log.e(TAG, "定位失败 [$status]: ${e.message}")
                        }
                        else -> {
                            Log.e(TAG, "定位异常: ${e.message}", e)
                        }
                    }
                    cont.resume(null)
                }
        }
    }

    /**
     * 获取最后已知位置
     */
    suspend fun getLastKnownLocation(context: Context): Pair<Double, Double>? {
        // This function is public, so callers can use it on its own and skip the fresh-fix
        // attempts.
        val client = LocationServices.getFusedLocationProviderClient(context)
        return suspendCancellableCoroutine { cont ->
            @Suppress("MissingPermission")
            try {
                // Gives whatever location was last cached, which is null when none exists yet.
                client.lastLocation.addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        Log.d(TAG, "最后已知位置: ${location.latitude}, ${location.longitude}")
                        cont.resume(location.latitude to location.longitude)
                    } else {
                        cont.resume(null)
                    }
                }.addOnFailureListener { e: Exception ->
                    Log.e(TAG, "获取最后已知位置失败", e)
                    cont.resume(null)
                }
            } catch (e: SecurityException) {
                // A SecurityException thrown while starting the request gives the same null result
                // as a failed task.
                Log.e(TAG, "权限不足", e)
                cont.resume(null)
            }
        }
    }
}
