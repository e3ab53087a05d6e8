/*
 * Wraps one private preferences file named after the package. init must run before getInstance
 * gives non-null, and each later init replaces the instance.
 */
package com.drasalio.university.android.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's preferences, one instance set up by [init] at the app's start.
 */
class SharedPrefManager private constructor(context: Context) {
    private val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    val sharedPreferenceEditor: SharedPreferences.Editor?
        get() = preferences.edit()

    /**
     * A missing key reads as an empty string here, and getInteger gives 0, so callers can't tell
     * an absent key from a stored empty string or zero.
     */
    fun getString(key: String): String? = preferences.getString(key, "")

    fun getInteger(key: String): Int = preferences.getInt(key, 0)

    fun putPreference(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    fun putPreference(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    companion object {
        private var instance: SharedPrefManager? = null

        fun init(context: Context) {
            // The application context is kept so that the static field holds no activity.
            instance = SharedPrefManager(context.applicationContext)
        }

        fun getInstance(): SharedPrefManager? = instance
    }
}
