/*
 * Keeps one chosen district (id, name, adcode, province, city) in a preferences DataStore and
 * reads it back as a one-time snapshot. init must run before any other call, because every method
 * reaches the store through ds. saveDistrict and clear each change all five keys in a single edit.
 * getDistrict builds a DistrictData from the stored values.
 */
package com.calrodor.qun.data.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate gives one shared DataStore per process for the file
 * "qun_district".
 */
private val Context.districtDataStore: DataStore<Preferences> by preferencesDataStore(name = "qun_district")

/**
 * 行政区划数据持久化
 *
 * 存储内容：
 * - district_id: 行政区划ID
 * - district_name: 区县名称（如"西湖区"）
 * - adcode: 区划编码
 * - province / city: 省市名称
 */
object DistrictStore {

    private val DISTRICT_ID_KEY = intPreferencesKey("district_id")
    private val DISTRICT_NAME_KEY = stringPreferencesKey("district_name")
    private val ADCODE_KEY = stringPreferencesKey("adcode")
    private val PROVINCE_KEY = stringPreferencesKey("province")
    private val CITY_KEY = stringPreferencesKey("city")

    // 使用前必须调用 init(context) 初始化
    private lateinit var _dataStore: DataStore<Preferences>

    fun init(context: Context) {
        _dataStore = context.districtDataStore
    }

    // Reading this before init throws UninitializedPropertyAccessException, because _dataStore is
    // lateinit.
    private val ds: DataStore<Preferences> get() = _dataStore

    /** 保存完整区划信息 */
    suspend fun saveDistrict(districtId: Int, name: String, adcode: String, province: String, city: String) {
        // All five keys change in one edit transaction, so a reader never sees a mix of old and
        // new values.
        ds.edit { prefs ->
            prefs[DISTRICT_ID_KEY] = districtId
            prefs[DISTRICT_NAME_KEY] = name
            prefs[ADCODE_KEY] = adcode
            prefs[PROVINCE_KEY] = province
            prefs[CITY_KEY] = city
        }
    }

    /** 获取区划ID，null 表示未设置 */
    suspend fun getDistrictId(): Int? {
        // first() returns the stored value now rather than watching for changes. A stored 0 or
        // negative id comes back as it is.
        return ds.data.map { prefs -> prefs[DISTRICT_ID_KEY] }.first()
    }

    /** 获取完整区划信息，null 表示未设置 */
    suspend fun getDistrict(): DistrictData? {
        return ds.data.map { prefs ->
            val id = prefs[DISTRICT_ID_KEY]
            // An id of zero or below counts as unset. For example, after saveDistrict(0, ...),
            // getDistrict returns null but getDistrictId returns 0. Any missing text field becomes
            // "".
            if (id == null || id <= 0) null
            else DistrictData(
                id = id,
                name = prefs[DISTRICT_NAME_KEY] ?: "",
                adcode = prefs[ADCODE_KEY] ?: "",
                province = prefs[PROVINCE_KEY] ?: "",
                city = prefs[CITY_KEY] ?: ""
            )
        }.first()
    }

    /** 清除区划信息 */
    suspend fun clear() {
        // After this, both getters return null.
        ds.edit { prefs ->
            prefs.remove(DISTRICT_ID_KEY)
            prefs.remove(DISTRICT_NAME_KEY)
            prefs.remove(ADCODE_KEY)
            prefs.remove(PROVINCE_KEY)
            prefs.remove(CITY_KEY)
        }
    }

    data class DistrictData(
        val id: Int,
        val name: String,
        val adcode: String,
        val province: String,
        val city: String
    )
}
