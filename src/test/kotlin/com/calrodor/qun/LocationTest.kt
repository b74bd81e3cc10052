/*
 * Tests LocationUtil's permission and provider checks and getCurrentLocation under Robolectric,
 * without the AppTest base. Coarse permission alone counts, and the network provider alone counts
 * as location being on. getCurrentLocation runs on the IO dispatcher while the test thread runs
 * the main looper. This goes on until the call completes or 20 seconds pass, and here the result
 * is the default coordinates.
 */
package com.calrodor.qun

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrodor.qun.util.LocationUtil
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** J28: permission and provider checks, and getCurrentLocation's chain ending in a coordinate pair. */
@RunWith(AndroidJUnit4::class)
class LocationTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun permissionIsFineOrCoarse() {
        // No location permission is granted at first, so the check is false.
        assertFalse(LocationUtil.hasLocationPermission(context))
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(LocationUtil.hasLocationPermission(context))
    }

    @Test fun enabledFollowsGpsOrNetworkProvider() {
        val manager = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // With both providers off the check is false; turning on only the network provider is
        // enough.
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertFalse(LocationUtil.isLocationEnabled(context))
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        assertTrue(LocationUtil.isLocationEnabled(context))
    }

    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    @Test fun currentLocationAlwaysReturnsACoordinatePair() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Runs the call off the test thread, which has to stay free to run the looper.
        val result = GlobalScope.async(Dispatchers.IO) { LocationUtil.getCurrentLocation(context) }
        val deadline = System.currentTimeMillis() + 20_000
        // The location client answers on the main looper, which this thread has to run.
        while (!result.isCompleted && System.currentTimeMillis() < deadline) {
            // Runs 100 ms of main-looper time per turn, and the short sleep lets the IO thread
            // move on.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        assertTrue(result.isCompleted)
        // Under this test setup, the pair returned is the default one.
        assertEquals(LocationUtil.DEFAULT_LAT to LocationUtil.DEFAULT_LNG, result.getCompleted())
    }
}
