/*
 * Stores best reaction-game records and a chosen logo name in the shared preferences DataStore,
 * with one save/load pair per key. Each save runs a DataStore edit that writes only its own key,
 * and each load reads the first emitted snapshot once instead of watching for later changes.
 */
package com.example.reflexgames.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

// One preferences file holds the records and the chosen logo.
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "reflexgames")

/**
 * These name strings are what gets stored on disk, so renaming one leaves earlier saved values
 * unreachable under the new key.
 */
private val KEY_BEST_F1 = doublePreferencesKey("best_f1")
private val KEY_BEST_TILES = doublePreferencesKey("best_tiles")
private val KEY_BEST_TILES_TOTAL_S = doublePreferencesKey("best_tiles_total_s")
private val KEY_BEST_TILES_TAPS_10S = intPreferencesKey("best_tiles_taps_10s")
private val KEY_SELECTED_LOGO = stringPreferencesKey("selected_logo")

object DataStoreManager {

    // Overwrites unconditionally, so the caller must decide whether ms beats the stored best;
    // saving 250.0 after 200.0 replaces the better time.
    suspend fun saveBestF1(context: Context, ms: Double) {
        context.dataStore.edit { prefs -> prefs[KEY_BEST_F1] = ms }
    }

    // Returns null until saveBestF1 has run once, which a caller can treat as no record yet.
    suspend fun loadBestF1(context: Context): Double? {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_BEST_F1]
    }

    suspend fun saveBestTilesAvg(context: Context, ms: Double) {
        context.dataStore.edit { prefs -> prefs[KEY_BEST_TILES] = ms }
    }

    suspend fun loadBestTilesAvg(context: Context): Double? {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_BEST_TILES]
    }

    suspend fun saveBestTilesTotalSeconds(context: Context, seconds: Double) {
        context.dataStore.edit { prefs -> prefs[KEY_BEST_TILES_TOTAL_S] = seconds }
    }

    suspend fun loadBestTilesTotalSeconds(context: Context): Double? {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_BEST_TILES_TOTAL_S]
    }

    // Tap counts use an Int key, unlike the Double timings above.
    suspend fun saveBestTilesTaps10s(context: Context, taps: Int) {
        context.dataStore.edit { prefs -> prefs[KEY_BEST_TILES_TAPS_10S] = taps }
    }

    suspend fun loadBestTilesTaps10s(context: Context): Int? {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_BEST_TILES_TAPS_10S]
    }

    suspend fun saveSelectedLogo(context: Context, name: String) {
        context.dataStore.edit { prefs -> prefs[KEY_SELECTED_LOGO] = name }
    }

    // Null when no logo was ever saved, and the name comes back exactly as stored, with no check
    // here against any list of logos.
    suspend fun loadSelectedLogo(context: Context): String? {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_SELECTED_LOGO]
    }
}
