/*
 * Builds the app's Compose navigation graph. Before any screen shows, it picks the start route
 * from the stored token and restores a saved district. A spinner stays up until that startup
 * effect finishes; then NavHost maps each route to its screen and passes navigation callbacks. The
 * selected district lives in state owned here and shared by the home and group-creation screens.
 * onDistrictChanged updates that state, then saves it locally and to the server on a background
 * scope. A receiver returns the user to login with an empty back stack when a session-expired
 * broadcast arrives.
 */
package com.calrodor.qun.ui.navigation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.calrodor.qun.data.api.QunApiClient
import com.calrodor.qun.data.api.UpdateProfileRequest
import com.calrodor.qun.data.models.District
import com.calrodor.qun.data.store.DistrictStore
import com.calrodor.qun.data.store.TokenStore
import com.calrodor.qun.ui.admin.AdminScreen
import com.calrodor.qun.ui.chat.ChatScreen
import com.calrodor.qun.ui.group.GroupCreateScreen
import com.calrodor.qun.ui.group.GroupInfoScreen
import com.calrodor.qun.ui.home.HomeScreen
import com.calrodor.qun.ui.login.LoginScreen
import com.calrodor.qun.ui.profile.CertificationScreen
import com.calrodor.qun.ui.profile.ProfileScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Composable
fun QunNavigation() {
    val navController = rememberNavController()

    // Default district, used until storage supplies one with a positive id.
    val currentDistrict = remember {
        mutableStateOf(District(
            id = 1, name = "\u84ec\u83b1\u533a", adcode = "370614",
            province = "\u5c71\u4e1c", city = "\u70df\u53f0", sort_order = 1
        ))
    }
    // Raised by one after each group creation and passed to HomeScreen as its first argument.
    val districtChangeKey = remember { mutableIntStateOf(0) }
    val startDest = remember { mutableStateOf("login") }
    val isReady = remember { mutableStateOf(false) }
    val hasLocalDistrictFromStorage = remember { mutableStateOf(false) }
    // The SupervisorJob keeps one failed launch from cancelling later district saves on this
    // scope.
    val coroutineScope = remember { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

    // startDest is written before isReady, so NavHost is first built with the final start route.
    LaunchedEffect(Unit) {
        val token = TokenStore.getToken()
        if (!token.isNullOrEmpty()) {
            startDest.value = "home"
        }
        try {
            val localDistrict = DistrictStore.getDistrict()
            // A null district or an id of 0 or less keeps the default. For a stored id of 5 the
            // copy is used, with sort_order reset to 0.
            if (localDistrict != null && localDistrict.id > 0) {
                currentDistrict.value = District(
                    id = localDistrict.id, name = localDistrict.name,
                    adcode = localDistrict.adcode, province = localDistrict.province,
                    city = localDistrict.city, sort_order = 0
                )
                hasLocalDistrictFromStorage.value = true
            }
        } catch (_: Exception) {}
        isReady.value = true
    }

    // Session expired BroadcastReceiver
    val context = LocalContext.current
    // Keyed on context, so a new context registers a new receiver and onDispose unregisters the
    // old one.
    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                navController.navigate("login") {
                    // popUpTo(0) inclusive empties the whole back stack, so Back from login cannot
                    // reach screens of the expired session.
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        val filter = IntentFilter("com.calrodor.qun.ACTION_SESSION_EXPIRED")
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app; the flagged
        // overload exists only from Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        onDispose { context.unregisterReceiver(receiver) }
    }

    // The early return means NavHost and its startDestination are read only after startup
    // finishes.
    if (!isReady.value) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    NavHost(navController = navController, startDestination = startDest.value) {
        composable("login") { LoginScreen(navController) }
        composable("home") {
            HomeScreen(
                districtChangeKey.intValue, currentDistrict, hasLocalDistrictFromStorage.value,
                onDistrictSelected = { onDistrictChanged(currentDistrict, coroutineScope, hasLocalDistrictFromStorage, it) },
                onGroupClick = { navController.navigate("chat/$it") },
                onCreateGroup = { navController.navigate("group_create") },
                onProfileClick = { navController.navigate("profile") }
            )
        }
        // IntType parses the path segment, so "chat/42" yields 42; the route pattern guarantees
        // the argument, which the !! relies on.
        composable("chat/{groupId}", arguments = listOf(navArgument("groupId") { type = NavType.IntType })) {
            ChatScreen(navController, it.arguments!!.getInt("groupId"))
        }
        composable("group_create") {
            GroupCreateScreen(
                currentDistrict.value.id, onBack = { navController.popBackStack() },
                onCreated = { id, district ->
                    onDistrictChanged(currentDistrict, coroutineScope, hasLocalDistrictFromStorage, district)
                    districtChangeKey.intValue++
                    navController.navigate("chat/$id") { popUpTo("group_create") { inclusive = true } }
                }
            )
        }
        composable("group_info/{groupId}", arguments = listOf(navArgument("groupId") { type = NavType.IntType })) {
            // After leaving, onExit pops this screen and the screen's own onBack then pops the chat.
            GroupInfoScreen(it.arguments!!.getInt("groupId"), onBack = { navController.popBackStack() },
                onExit = { navController.popBackStack() })
        }
        composable("profile") {
            ProfileScreen(
                onBack = { navController.popBackStack() },
                onCertificationClick = { navController.navigate("certification") },
                onAdminClick = { navController.navigate("admin") },
                onLogout = { navController.navigate("login") { popUpTo(0) { inclusive = true } } }
            )
        }
        composable("certification") { CertificationScreen(onBack = { navController.popBackStack() }) }
        composable("admin") { AdminScreen(navController) }
    }
}

/**
 * Applies a district chosen on home or returned by group creation. Memory state changes at once,
 * and saving to storage and the server runs afterward on the IO scope.
 */
private fun onDistrictChanged(
    currentDistrict: MutableState<District>,
    coroutineScope: CoroutineScope,
    hasLocalDistrictFromStorage: MutableState<Boolean>,
    district: District
) {
    // Only a different id replaces the state, so a district with the same id but other fields
    // keeps the old object. The flag and both saves still run.
    if (district.id != currentDistrict.value.id) {
        currentDistrict.value = district
    }
    hasLocalDistrictFromStorage.value = true
    // The two try blocks are separate, so a failed local save still attempts the server update.
    // Both failures are dropped without feedback.
    coroutineScope.launch {
        try {
            DistrictStore.saveDistrict(
                districtId = district.id, name = district.name,
                adcode = district.adcode, province = district.province, city = district.city
            )
        } catch (_: Exception) {}
        try {
            QunApiClient.api.updateProfile(UpdateProfileRequest(default_district_id = district.id))
        } catch (_: Exception) {}
    }
}
