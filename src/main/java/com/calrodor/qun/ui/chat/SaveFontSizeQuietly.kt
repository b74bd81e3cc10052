/*
 * Saves the chat font size and swallows any Exception the save throws.
 */
package com.calrodor.qun.ui.chat

import com.calrodor.qun.data.store.ChatFontSize
import com.calrodor.qun.data.store.SettingsStore

suspend fun saveFontSizeQuietly(size: ChatFontSize) { try { SettingsStore.saveFontSize(size) } catch (_: Exception) { } }
