/*
 * Checks the App usage list and one app's detail screen against usage events planted in
 * Robolectric's UsageStatsManager. Before each test, addUsage installs the packages and adds
 * resume and pause events as offsets from yesterday's midnight. The screens load in the
 * background, and waitLoaded polls until their loading view is gone. The planted events give Mail
 * 60 minutes in one session and chat 40 minutes in two, and every other package is left out.
 * Totals, order and counts can therefore be asserted exactly.
 */
package com.ixledor.screentime

import android.app.usage.UsageEvents.Event.ACTIVITY_PAUSED
import android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.arainyday.pubgmode.gamemode.R
import com.ixledor.screentime.feature.home.HomeFragment
import com.ixledor.screentime.feature.usagedetails.AppUsageDetailFragment
import com.ixledor.screentime.feature.usagedetails.AppUsageFragment
import com.ixledor.screentime.util.AppUtil
import com.ixledor.screentime.util.SortEnum
import com.ixledor.screentime.util.Util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.util.Calendar

/** App usage over yesterday, and one app's details. */
@RunWith(RobolectricTestRunner::class)
class UsageTest {

    /**
     * Index 0 is the range's start; eachSpinnerPositionHasItsRange shows that this is yesterday's
     * midnight.
     */
    private val yesterday = AppUtil.getTimeRange(SortEnum.YESTERDAY)[0]
    private val minute = 60_000L
    private val hour = 60 * minute
    private lateinit var activity: MainActivity

    @Before
    fun addUsage() {
        installApp("com.chat", "chat")
        installApp("com.mail", "Mail")
        installApp("com.short", "Short")
        // Launcher also gets a home category below, and its hour of use never appears in the
        // results.
        installApp("com.launcher", "Launcher")
        shadowOf(app.packageManager).addIntentFilterForActivity(ComponentName("com.launcher", "com.launcher.Main"),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) })
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // chat resumes at 1h and again at 1h05 before pausing at 1h30. That counts as one 30
        // minute session from the first resume, and with 3h to 3h10 it makes 40 minutes in 2
        // sessions. Mail's pause at 59m has no resume before it and adds nothing, so its 2h to 3h
        // session gives 60 minutes. com.short is used for 999 ms.
        val events = listOf(
            Triple("com.mail", 1 * hour - minute, ACTIVITY_PAUSED),
            Triple("com.chat", 1 * hour, ACTIVITY_RESUMED),
            Triple("com.chat", 1 * hour + 5 * minute, ACTIVITY_RESUMED),
            Triple("com.chat", 1 * hour + 30 * minute, ACTIVITY_PAUSED),
            Triple("com.mail", 2 * hour, ACTIVITY_RESUMED),
            Triple("com.mail", 3 * hour, ACTIVITY_PAUSED),
            Triple("com.chat", 3 * hour, ACTIVITY_RESUMED),
            Triple("com.chat", 3 * hour + 10 * minute, ACTIVITY_PAUSED),
            Triple("com.short", 4 * hour, ACTIVITY_RESUMED),
            Triple("com.short", 4 * hour + 999, ACTIVITY_PAUSED)
        ) + listOf("android", "com.gone", "com.launcher").flatMap {
            // One hour each for android, the uninstalled com.gone and the home launcher; none of
            // them appear in the results.
            listOf(Triple(it, 5 * hour, ACTIVITY_RESUMED), Triple(it, 6 * hour, ACTIVITY_PAUSED))
        }
        // Times are shifted by yesterday's midnight, so every event falls in the yesterday range.
        for ((pkg, time, type) in events) usage.addEvent(pkg, yesterday + time, type)
    }

    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.container)

    /**
     * idle(300) moves the main clock 300 ms so that posted delayed work can start, and then the
     * test polls until the loading view is hidden.
     */
    private fun waitLoaded() {
        idle(300)
        waitUntil { activity.findViewById<View>(R.id.loading).visibility == View.GONE }
    }

    /**
     * Names as shown, in the fragment's current order.
     */
    private fun names(fragment: AppUsageFragment) = fragment.listDetails.map { it.mName }

    /** Opens App usage from the options menu and picks the spinner's "Yesterday". */
    private fun openYesterdaysUsage(): AppUsageFragment {
        activity = startApp()
        // The usage screen is opened through this options menu item.
        shadowOf(activity).clickMenuItem(R.string.app_usage)
        waitLoaded()
        // Position 1 of the spinner is yesterday, and changing it reloads the list.
        activity.findViewById<Spinner>(R.id.spinner).setSelection(1)
        waitLoaded()
        return screen() as AppUsageFragment
    }

    private fun row(position: Int) = activity.findViewById<RecyclerView>(R.id.recyclerView).row(position)

    @Test
    fun appUsageListsForegroundTimeOfTheChosenRange() {
        val fragment = openYesterdaysUsage()
        assertEquals(app.getString(R.string.app_usage), activity.supportActionBar!!.title)
        assertEquals(listOf("Mail", "chat"), names(fragment))
        // 60 + 40 minutes of counted use; com.short's 999 ms and the three left out packages add
        // nothing.
        assertEquals("1h 40m 0s", activity.findViewById<TextView>(R.id.unlocks).text.toString())
        // Mail's 60 minutes out of 100 in total give the first row a progress of 60.
        assertEquals(60, row(0).findViewById<ProgressBar>(R.id.progressBar).progress)

        activity.findViewById<View>(R.id.sort).performClick()
        // Item 2 of the sort dialog orders by session count: 2 for chat against 1 for Mail.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        waitLoaded()
        assertEquals(listOf("chat", "Mail"), names(fragment))

        row(0).performClick()
        idle()
        assertTrue(screen() is AppUsageDetailFragment)
        assertEquals("com.chat", activity.findViewById<TextView>(R.id.packageNameText).text.toString())
        // 30 + 10 minutes over 2 sessions.
        assertEquals("40m 0s - 2 time(s)", activity.findViewById<TextView>(R.id.appUsage).text.toString())

        activity.onBackPressed()
        waitLoaded()
        // Coming back keeps the sort that was chosen before.
        assertEquals(listOf("chat", "Mail"), names(fragment))
    }

    @Test
    fun detailsShowTheAppsSessionsOldestFirst() {
        // The stored sort 2 orders by count, so chat is row 0 as soon as the list loads.
        Util.setInt(app, "PREF_LIST_SORT_USAGE", 2)
        openYesterdaysUsage()
        row(0).performClick()
        waitLoaded()
        val details = screen() as AppUsageDetailFragment
        assertEquals("chat", activity.findViewById<TextView>(R.id.appName).text.toString())
        // Pairs of session start and length, oldest first: 1h with 30 minutes, then 3h with 10
        // minutes.
        assertEquals(listOf(yesterday + hour to 30 * minute, yesterday + 3 * hour to 10 * minute),
            details.listDetails.map { it.mEventTime to it.mUsageTime })
        val first = row(0)
        assertEquals("30m 0s", first.findViewById<TextView>(R.id.text_timeline_title).text.toString())
        assertEquals(Util.getStandardDayFromTimeStick(yesterday + hour),
            first.findViewById<TextView>(R.id.text_timeline_date).text.toString())
    }

    @Test
    fun leavingBeforeTheLoadOrStoppingDuringItStillEndsLoaded() {
        activity = startApp()
        shadowOf(activity).clickMenuItem(R.string.app_usage)
        idle()
        // Leaves before the load has run, and going home must still work.
        activity.onBackPressed()
        idle(300)
        assertTrue(screen() is HomeFragment)
        shadowOf(activity).clickMenuItem(R.string.app_usage)
        idle(300)
        // Sends the app away while the second load may still be running.
        backgroundAndReturn()
        waitLoaded()
        // After the return, the list container is shown rather than a screen stuck loading.
        assertTrue(activity.findViewById<View>(R.id.swipe_refresh).isShown)
    }

    @Test
    fun eachSortOrdersTheAppsAndLeavesOutShortAndHiddenOnes() {
        activity = startApp()
        shadowOf(activity).clickMenuItem(R.string.app_usage)
        waitLoaded()
        val fragment = screen() as AppUsageFragment
        // The first argument picks the order and the second the range, where 1 is yesterday as in
        // the spinner. Order 0 is by usage time, longest first.
        assertEquals(listOf("com.mail" to 60 * minute, "com.chat" to 40 * minute),
            fragment.getApps(0, 1)!!.map { it.mPackageName to it.mUsageTime })
        assertEquals(listOf("com.chat", "com.mail"), fragment.getApps(1, 1)!!.map { it.mPackageName })
        assertEquals(listOf(2, 1), fragment.getApps(2, 1)!!.map { it.mCount })
        // After these calls the total matches yesterday's 60 + 40 minutes.
        assertEquals(100 * minute, fragment.totalUageTime)
    }

    @Test
    fun eachSpinnerPositionHasItsRange() {
        val midnight = Calendar.getInstance()
        midnight.set(Calendar.HOUR_OF_DAY, 0)
        midnight.set(Calendar.MINUTE, 0)
        midnight.set(Calendar.SECOND, 0)
        midnight.set(Calendar.MILLISECOND, 0)
        val today = midnight.timeInMillis
        // One range for each entry of the duration array, in spinner order.
        val ranges = (0 until app.resources.getStringArray(R.array.duration).size).map { AppUtil.getTimeRange(SortEnum.getSortEnum(it)) }
        assertEquals(today, ranges[0][0])
        // Today runs from midnight to a point no earlier than midnight.
        assertTrue(ranges[0][1] >= today)
        midnight.add(Calendar.DAY_OF_YEAR, -1)
        // Yesterday spans exactly from the previous midnight to today's midnight.
        assertEquals(listOf(midnight.timeInMillis, today), ranges[1].toList())
        val week = Calendar.getInstance().apply { timeInMillis = ranges[2][0] }
        // The week range starts on the calendar's first day of the week, within the last 7 days.
        assertEquals(week.firstDayOfWeek, week.get(Calendar.DAY_OF_WEEK))
        assertTrue(ranges[2][0] <= today && today - ranges[2][0] < 7 * 24 * hour)
        val month = Calendar.getInstance().apply { timeInMillis = ranges[3][0] }
        // The month range starts on day 1, less than 31 days back.
        assertEquals(1, month.get(Calendar.DAY_OF_MONTH))
        assertTrue(ranges[3][0] <= today && today - ranges[3][0] < 31 * 24 * hour)
    }

    @Test
    fun formatMilliSecondsLeavesOutLeadingZeroUnits() {
        // Only whole seconds count, so 999 ms shows as 0s.
        assertEquals("0s", AppUtil.formatMilliSeconds(999))
        // 125 000 ms is 2 minutes and 5 seconds, and the zero hour unit is left out.
        assertEquals("2m 5s", AppUtil.formatMilliSeconds(125_000))
        // 3 723 000 ms is 3600 + 120 + 3 seconds.
        assertEquals("1h 2m 3s", AppUtil.formatMilliSeconds(3_723_000))
    }
}
