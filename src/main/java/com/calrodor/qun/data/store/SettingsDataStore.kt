/*
 * Declares one Preferences DataStore extension on Context, stored under the name qun_settings, for
 * app-wide settings.
 */
package com.calrodor.qun.data.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "qun_settings")
