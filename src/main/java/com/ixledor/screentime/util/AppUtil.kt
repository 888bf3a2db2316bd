package com.ixledor.screentime.util

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

import java.util.Calendar

/** Usage ranges and durations, and what the package manager knows of an app. */
object AppUtil {

    /** [start, end] in milliseconds: from the range's first midnight to now (yesterday ends at today's). */
    fun getTimeRange(sort: SortEnum): LongArray {
        val now = System.currentTimeMillis()
        val start = Calendar.getInstance()
        start.timeInMillis = now
        start.set(Calendar.HOUR_OF_DAY, 0)
        start.set(Calendar.MINUTE, 0)
        start.set(Calendar.SECOND, 0)
        start.set(Calendar.MILLISECOND, 0)
        val today = start.timeInMillis
        when (sort) {
            SortEnum.TODAY -> {}
            SortEnum.YESTERDAY -> {
                start.add(Calendar.DAY_OF_YEAR, -1)
                return longArrayOf(start.timeInMillis, today)
            }
            SortEnum.THIS_WEEK -> start.set(Calendar.DAY_OF_WEEK, start.firstDayOfWeek)
            SortEnum.THIS_MONTH -> start.set(Calendar.DAY_OF_MONTH, 1)
        }
        return longArrayOf(start.timeInMillis, now)
    }

    /** For example 3,723,000 ms gives "1h 2m 3s"; leading zero units are left out. */
    fun formatMilliSeconds(milliSeconds: Long): String {
        val seconds = milliSeconds / 1000
        return when {
            seconds >= 3600 -> "${seconds / 3600}h ${seconds % 3600 / 60}m ${seconds % 60}s"
            seconds >= 60 -> "${seconds / 60}m ${seconds % 60}s"
            else -> "${seconds}s"
        }
    }

    fun getPackageIcon(context: Context?, packageName: String): Drawable? = try {
        context?.packageManager?.getApplicationIcon(packageName)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    fun isInstalled(packageManager: PackageManager, packageName: String): Boolean = try {
        packageManager.getApplicationInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** The app's label, or the package name when it is not installed. */
    fun parsePackageName(packageManager: PackageManager, packageName: String): String = try {
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        packageName
    }
}
