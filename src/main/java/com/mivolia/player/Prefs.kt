/*
 * Wraps two private preference files, general settings and per-track resume positions. init must
 * run before any accessor.
 */
package com.mivolia.player

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private lateinit var sp: SharedPreferences
    private lateinit var pos: SharedPreferences

    fun init(c: Context) {
        // Only sp is checked, but both are set together, so a repeated init does nothing.
        if (!::sp.isInitialized) {
            sp = c.getSharedPreferences("mivolia", Context.MODE_PRIVATE)
            pos = c.getSharedPreferences("mivolia_pos", Context.MODE_PRIVATE)
        }
    }
    /**
     * The Elvis fallback keeps the result non-null even when a null is stored.
     */
    fun str(k: String, d: String) = sp.getString(k, d) ?: d
    fun putStr(k: String, v: String) = sp.edit().putString(k, v).apply()
    fun flt(k: String, d: Float) = sp.getFloat(k, d)
    fun putFlt(k: String, v: Float) = sp.edit().putFloat(k, v).apply()
    fun bool(k: String, d: Boolean) = sp.getBoolean(k, d)
    fun putBool(k: String, v: Boolean) = sp.edit().putBoolean(k, v).apply()

    /** Per-track resume position in ms; values <= 0 remove the entry. */
    fun getPos(key: String): Long = pos.getLong(key, 0L)
    fun putPos(key: String, v: Long) {
        if (v <= 0) pos.edit().remove(key).apply() else pos.edit().putLong(key, v).apply()
    }
}
