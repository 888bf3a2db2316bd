package com.ixledor.screentime.util

import android.content.Context

/** Flags in the same store as [Util]. */
object AppUtils {

    fun getBoolean(context: Context, key: String, defValue: Boolean) = Util.getBoolean(context, key, defValue)

    fun setBoolean(context: Context, key: String, value: Boolean) =
        Util.prefs(context).edit().putBoolean(key, value).apply()
}
