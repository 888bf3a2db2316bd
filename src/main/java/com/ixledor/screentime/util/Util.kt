/*
 * Reads and writes the app's flags, numbers and pattern in the default SharedPreferences store,
 * and starts the system screens for links, sharing and email. AppUtils writes through prefs, so
 * flags set there and read here share one store.
 */
package com.ixledor.screentime.util

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Vibrator
import android.preference.PreferenceManager
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import com.arainyday.pubgmode.gamemode.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's settings (one SharedPreferences store), and the system screens it opens. */
object Util {

    /** The one store of the app's settings and flags. */
    fun prefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun getBoolean(context: Context, key: String, defValue: Boolean): Boolean =
        prefs(context).getBoolean(key, defValue)

    fun getInt(context: Context, key: String, defValue: Int): Int =
        prefs(context).getInt(key, defValue)

    /**
     * apply updates the in-memory store at once, so a getInt right after sees the value;
     * DowntimeTest relies on it.
     */
    fun setInt(context: Context, key: String, value: Int) =
        prefs(context).edit().putInt(key, value).apply()

    /** The SHA-1 of the lock pattern, or "" when none is stored. */
    fun getPattern(context: Context): String =
        prefs(context).getString("PATTERN", "")!!

    fun setPattern(context: Context, pattern: String) =
        prefs(context).edit().putString("PATTERN", pattern).apply()

    /**
     * MainActivity reads this to open the lock screen first.
     */
    fun isPatternEnable(context: Context) = getBoolean(context, "PATTERN_ENABLE", false)

    /**
     * Writes through AppUtils into the same store isPatternEnable reads.
     */
    fun enablePattern(context: Context, enable: Boolean) = AppUtils.setBoolean(context, "PATTERN_ENABLE", enable)

    fun isFingerprintEnable(context: Context) = getBoolean(context, "FINGERPRINT_ENABLE", false)

    fun enableFingerprint(context: Context, enable: Boolean) = AppUtils.setBoolean(context, "FINGERPRINT_ENABLE", enable)

    /**
     * Vibrates for 100 ms through the deprecated one-argument call.
     */
    @Suppress("DEPRECATION")
    fun vibrate(context: Context) = (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(100)

    fun log(message: String) {
        Log.d("ScreenTime", message)
    }

    /**
     * Formats in the device locale and time zone as year-month-day hours:minutes:seconds on a
     * 24-hour clock.
     */
    fun getStandardDayFromTimeStick(time: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(time))

    /** Whether the package is a home screen (launcher) app. */
    fun isHomePackage(context: Context, packageName: String): Boolean =
        context.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
            .any { it.activityInfo.packageName == packageName }

    /** Whether the user gave this app's notification listener access. */
    fun isNotificationServiceEnabled(context: Context): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)

    /**
     * The page URLs come from string resources, which AboutTest compares with the started intent.
     */
    fun viewDevPage(context: Context) = view(context, context.getString(R.string.dev_page_url))

    fun viewPrivacy(context: Context) = view(context, context.getString(R.string.privacy_policy_url))

    private fun view(context: Context, url: String) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    fun share(context: Context) {
        // The share text takes the package name as its format argument; the chooser wraps this
        // intent, and AboutTest unwraps it again.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, context.packageName))
        context.startActivity(Intent.createChooser(send, context.getString(R.string.share)))
    }

    fun sendEmail(context: Context) {
        // Sends the app name as subject to the feedback address from resources.
        context.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.feedback_email)))
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
        )
    }
}
