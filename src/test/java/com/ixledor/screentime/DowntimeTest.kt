/*
 * Robolectric tests of the Downtime screen in specific-apps mode, each reading the labels of
 * listApps once the list has loaded, where an empty label is a section header. They cover the
 * sorted sections, moving apps by tap with and without usage access, loading across leaving and
 * backgrounding, search and the schedule dialog.
 */
package com.ixledor.screentime

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker

import androidx.recyclerview.widget.RecyclerView

import com.arainyday.pubgmode.gamemode.R
import com.arlib.floatingsearchview.FloatingSearchView
import com.ixledor.screentime.cusview.SwitchButton
import com.ixledor.screentime.feature.extras.DowntimeFragment
import com.ixledor.screentime.feature.home.HomeFragment
import com.ixledor.screentime.util.AppUtils
import com.ixledor.screentime.util.Util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Choose apps, search and schedule, opened from Home in specific-apps mode. */
@RunWith(RobolectricTestRunner::class)
class DowntimeTest {

    private lateinit var activity: MainActivity

    @Before
    fun installApps() {
        installApp("com.chat", "chat")
        installApp("com.mail", "Mail")
        installApp("com.game", "Game")
        // The flag key is the package name, as GameModeNotificationService reads it, so Game
        // starts in the blocked section.
        AppUtils.setBoolean(app, "com.game", true)
        // Specific-apps mode; the notification service's default for this key is true.
        AppUtils.setBoolean(app, "IS_BLOCK_ALL", false)
    }

    private fun openDowntime(): DowntimeFragment {
        activity = startApp()
        activity.findViewById<View>(R.id.appLimitsContainer).performClick()
        idle(300)
        // The list is read only once the loading view is gone.
        waitUntil { activity.findViewById<View>(R.id.loading).visibility == View.GONE }
        return activity.supportFragmentManager.findFragmentById(R.id.container) as DowntimeFragment
    }

    private fun labels(fragment: DowntimeFragment) = fragment.listApps.map { it.label }

    private fun row(position: Int) = activity.findViewById<RecyclerView>(R.id.recyclerViewAllow).row(position)

    @Test
    fun listsLauncherAppsInTwoSortedSections() {
        setUsageAccess(true)
        val fragment = openDowntime()
        // chat comes before Mail, so labels are compared ignoring case; a plain compareTo would
        // put Mail first.
        assertEquals(listOf("", "Game", "", "chat", "Mail"), labels(fragment))
        assertEquals("Blocked Apps", (row(0) as TextView).text)
        assertEquals("Choose Apps", (row(2) as TextView).text)
        assertTrue(row(1).findViewById<SwitchButton>(R.id.ic_indicator).isChecked)
        assertFalse(row(3).findViewById<SwitchButton>(R.id.ic_indicator).isChecked)
    }

    @Test
    fun tappingARowMovesTheAppAndStoresItsFlag() {
        setUsageAccess(true)
        val fragment = openDowntime()
        val chat = row(3)
        chat.performClick()
        // chat joins the blocked section, ahead of Game.
        assertEquals(listOf("", "chat", "Game", "", "Mail"), labels(fragment))
        assertTrue(AppUtils.getBoolean(app, "com.chat", false))
        assertTrue(chat.findViewById<SwitchButton>(R.id.ic_indicator).isChecked)
        assertEquals(fragment.listApps, fragment.listApps2)

        // Row 2 is now Game; unblocked, it goes after Mail rather than in label order.
        row(2).performClick()
        assertEquals(listOf("", "chat", "", "Mail", "Game"), labels(fragment))
        // The default true makes this prove that false was stored, not that the key is absent.
        assertFalse(AppUtils.getBoolean(app, "com.game", true))
    }

    @Test
    fun withoutUsageAccessTheDialogAsksAndNothingMoves() {
        setUsageAccess(false)
        val fragment = openDowntime()
        row(3).performClick()
        // Cancel in the usage access dialog leaves the list and the flag unchanged.
        latestDialog().click(CANCEL)
        assertEquals(listOf("", "Game", "", "chat", "Mail"), labels(fragment))
        assertFalse(AppUtils.getBoolean(app, "com.chat", false))
        assertFalse(row(3).findViewById<SwitchButton>(R.id.ic_indicator).isChecked)

        row(3).performClick()
        // OK shows the guide toast and opens the usage access settings.
        latestDialog().click(OK)
        assertEquals(app.getString(R.string.grant_permission_guide), ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        setUsageAccess(true)
        // Once access is granted the app restarts itself: the next intent is MainActivity with
        // CLEAR_TASK set, whatever other flags it has.
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    fun leavingBeforeTheLoadOrStoppingDuringItStillEndsLoaded() {
        setUsageAccess(true)
        activity = startApp()
        activity.findViewById<View>(R.id.appLimitsContainer).performClick()
        idle()
        activity.onBackPressed()
        idle(300)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is HomeFragment)
        activity.findViewById<View>(R.id.appLimitsContainer).performClick()
        idle(300)
        backgroundAndReturn()
        waitUntil { activity.findViewById<View>(R.id.loading).visibility == View.GONE }
        // Five items, two headers and three apps, so the load completed.
        assertEquals(5, activity.findViewById<RecyclerView>(R.id.recyclerViewAllow).adapter!!.itemCount)
    }

    @Test
    fun searchFiltersBothSectionsByLabelAndKeepsHeaders() {
        setUsageAccess(true)
        val fragment = openDowntime()
        val search = activity.findViewById<FloatingSearchView>(R.id.schedule_floating_search_view)
        search.setSearchFocused(true)
        val input = search.findViewById<EditText>(com.arlib.floatingsearchview.R.id.search_bar_text)
        // Matching ignores case: each of Game, chat and Mail contains an a, so all stay.
        input.setText("A")
        assertEquals(listOf("", "Game", "", "chat", "Mail"), labels(fragment))
        input.setText("AI")
        // Only Mail contains ai; both headers remain even with the blocked section empty.
        assertEquals(listOf("", "", "Mail"), labels(fragment))
        input.setText("")
        assertEquals(5, fragment.listApps.size)
    }

    @Test
    fun scheduleStoresMinutesAndShowsTheRange() {
        setUsageAccess(true)
        openDowntime()
        activity.findViewById<View>(R.id.schedule_container).performClick()
        val dialog = latestDialog()
        val picker = dialog.findViewById<TimePicker>(R.id.time_picker)
        assertEquals(10, picker.hour)
        picker.hour = 21
        picker.minute = 5
        // Stored as minutes since midnight as soon as the picker changes: 21 × 60 + 5 = 1265.
        assertEquals(21 * 60 + 5, Util.getInt(app, "PREF_START_TIME", 0))
        dialog.findViewById<View>(R.id.end_time).performClick()
        assertEquals(11, picker.hour)
        picker.minute = 30
        // 11 × 60 + 30 = 690.
        assertEquals(11 * 60 + 30, Util.getInt(app, "PREF_END_TIME", 0))
        dialog.click(CANCEL)
        // Cancel keeps the stored times, and a range past midnight is shown as is.
        assertEquals("21:05 ~ 11:30", activity.findViewById<TextView>(R.id.schedule_value).text.toString())
    }
}
