package com.ixledor.screentime.util

import android.content.Context
import android.preference.PreferenceManager

/** Flags in the same store as [Util]. */
object AppUtils {

    fun getBoolean(context: Context, key: String, defValue: Boolean) = Util.getBoolean(context, key, defValue)

    fun setBoolean(context: Context, key: String, value: Boolean) =
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply()
}
