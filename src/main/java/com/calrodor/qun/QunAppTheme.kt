/*
 * Supplies the app's Material 3 theme by picking one of two fixed color schemes; the dark flag
 * defaults to the system setting.
 */
package com.calrodor.qun

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
public fun QunAppTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable
    () -> Unit) {
  val colorScheme: ColorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
  MaterialTheme(colorScheme = colorScheme, content = content)
}

/**
 * The positional arguments fill primary and onPrimary; any role not given keeps the library's
 * light default.
 */
private val LightColorScheme: ColorScheme = lightColorScheme(Color(0xFF07C160), Color.White, background
    = Color(0xFFF5F5F5), surface = Color.White)

/**
 * Primary and onPrimary match the light scheme, so of the roles set here only background and
 * surface change between modes.
 */
private val DarkColorScheme: ColorScheme = darkColorScheme(Color(0xFF07C160), Color.White, background
    = Color(0xFF121212), surface = Color(0xFF1E1E1E))
