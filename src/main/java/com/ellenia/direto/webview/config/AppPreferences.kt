/*
 * Holds one SharedPreferences instance for saving and reading string values, and it must be
 * assigned before either call is made.
 */
package com.ellenia.direto.webview.config

import android.content.SharedPreferences

object AppPreferences {
    lateinit var preferences: SharedPreferences

    val isInitialized: Boolean
        get() = ::preferences.isInitialized

    fun save(key: String, value: String) {
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * A missing key reads as an empty string.
     */
    fun load(key: String): String = preferences.getString(key, "") ?: ""
}
