/*
 * Keeps the chat font size in the settings DataStore and offers it as a flow, as a one-shot read
 * and through two writers. init() must run before any other member is used, because every access
 * goes through the lateinit store and would otherwise throw.
 */
package com.calrodor.qun.data.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * 全局设置存储
 *
 * 通过 init() 初始化后调用。
 */
object SettingsStore {

    private lateinit var _dataStore: DataStore<Preferences>

    fun init(context: Context) {
        _dataStore = context.settingsDataStore
    }

    private val ds get() = _dataStore

    private val FONT_SIZE_KEY = floatPreferencesKey("chat_font_size")

    /** 聊天字体大小 */
    val fontSizeFlow: Flow<Float>
        get() = ds.data.map { prefs ->
            prefs[FONT_SIZE_KEY] ?: ChatFontSize.STANDARD.size
        }

    /**
     * Suspends until the store emits its first value, then returns the saved size or, if none is
     * saved, the STANDARD size.
     */
    suspend fun getFontSize(): Float {
        return fontSizeFlow.first()
    }

    suspend fun saveFontSize(size: Float) {
        ds.edit { prefs -> prefs[FONT_SIZE_KEY] = size }
    }

    suspend fun saveFontSize(size: ChatFontSize) {
        ds.edit { prefs -> prefs[FONT_SIZE_KEY] = size.size }
    }
}
