/*
 * Drives the home screen of MainActivity under Robolectric and checks what its rows store in
 * preferences, show on screen and write to the log. Each test starts the app through startApp,
 * then runs posted work with idle or polls with waitUntil before it asserts. Game mode is read
 * back from the "GAMEMODE" preference. Log lines come straight from the log table of
 * AppRepository's database. The checks therefore reach past the views to what is persisted.
 */
package com.ixledor.screentime

import android.content.ContentValues
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBar

import com.arainyday.pubgmode.gamemode.R
import com.ixledor.screentime.cusview.SwitchButton
import com.ixledor.screentime.db.AppRepository
import com.ixledor.screentime.feature.extras.AboutFragment
import com.ixledor.screentime.feature.extras.DowntimeFragment
import com.ixledor.screentime.feature.home.HomeFragment
import com.ixledor.screentime.feature.settings.SettingsFragment
import com.ixledor.screentime.util.AppUtils
import com.ixledor.screentime.util.Util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.util.concurrent.TimeUnit

/** Home's game mode switch, block type, navigation, upgrade and old log lines. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * Reads the stored flag rather than the switch, so a test can catch the preference and the
     * view disagreeing.
     */
    private fun gameMode() = AppUtils.getBoolean(app, "GAMEMODE", false)

    /**
     * Collects every message column value in row order, and use closes the cursor once the list is
     * built.
     */
    private fun logLines(): List<String> =
        AppRepository.getInstance(app).readableDatabase.rawQuery("SELECT message FROM log", null).use {
            generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
        }

    @Test
    fun gameModeWithAccessIsSavedAndLogged() {
        // With access granted up front, no permission dialog appears, so one click on the row
        // turns game mode on.
        grantNotificationAccess()
        AppUtils.setBoolean(app, "GAMEMODE", false)
        val activity = startApp()
        // Asserting the line is absent first shows that the enable line comes from the click and
        // not from startup.
        assertFalse(logLines().contains("Gamemode enable"))
        activity.findViewById<View>(R.id.downtimeContainer).performClick()
        assertTrue(activity.findViewById<SwitchButton>(R.id.downtimeCheck).isChecked)
        assertTrue(gameMode())
        assertTrue(logLines().contains("Gamemode enable"))
        // A click on the switch itself turns game mode off again, just as the row turned it on.
        activity.findViewById<SwitchButton>(R.id.downtimeCheck).performClick()
        assertFalse(gameMode())
    }

    @Test
    fun gameModeWithoutAccessAsksForIt() {
        // Notification access is never granted in this test.
        val activity = startApp()
        val switch = activity.findViewById<SwitchButton>(R.id.downtimeCheck)
        switch.performClick()
        // The flag is already true before the dialog is answered.
        assertTrue(gameMode())
        // OK shows the guide toast and opens the system notification listener settings.
        latestDialog().click(OK)
        assertEquals(app.getString(R.string.grant_permission_guide), ShadowToast.getTextOfLatestToast())
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
            shadowOf(activity).nextStartedActivity.action)

        // Two clicks turn the switch off and back on, which asks for access a second time.
        switch.performClick()
        switch.performClick()
        // Cancel turns game mode back off, on the switch and in the preference.
        latestDialog().click(CANCEL)
        assertFalse(switch.isChecked)
        assertFalse(gameMode())
    }

    @Test
    fun resumeWithoutAccessTurnsGameModeOff() {
        // Stored as on, with no notification access granted, so starting the app must clear both
        // the switch and the flag.
        AppUtils.setBoolean(app, "GAMEMODE", true)
        val activity = startApp()
        assertFalse(activity.findViewById<SwitchButton>(R.id.downtimeCheck).isChecked)
        assertFalse(gameMode())
    }

    @Test
    fun blockTypeDialogStoresTheChoiceOnOkOnly() {
        val activity = startApp()
        val limits = activity.findViewById<View>(R.id.appLimitsContainer)
        // The row is hidden at first, which the later steps tie to "IS_BLOCK_ALL" being true.
        assertEquals(View.GONE, limits.visibility)

        activity.findViewById<View>(R.id.gammodeTypeContainer).performClick()
        latestDialog().findViewById<View>(R.id.buy_a_coffee).performClick()
        // Dismissing without OK leaves the stored choice as it was, block all.
        latestDialog().dismiss()
        assertTrue(AppUtils.getBoolean(app, "IS_BLOCK_ALL", false))

        activity.findViewById<View>(R.id.gammodeTypeContainer).performClick()
        latestDialog().findViewById<View>(R.id.buy_a_coffee).performClick()
        // The default passed here is true, so a false result proves that false was written.
        latestDialog().click(OK)
        assertFalse(AppUtils.getBoolean(app, "IS_BLOCK_ALL", true))
        assertEquals(app.getString(R.string.block_type_specific),
            activity.findViewById<TextView>(R.id.typeDescription).text.toString())
        assertEquals(View.VISIBLE, limits.visibility)
        assertEquals(app.getString(R.string.go_to_choose_app), ShadowToast.getTextOfLatestToast())

        // buy_premium with OK switches back to block all and hides the app limits row again.
        activity.findViewById<View>(R.id.gammodeTypeContainer).performClick()
        latestDialog().findViewById<View>(R.id.buy_premium).performClick()
        latestDialog().click(OK)
        assertTrue(AppUtils.getBoolean(app, "IS_BLOCK_ALL", false))
        assertEquals(View.GONE, limits.visibility)
    }

    @Test
    fun rowsOpenTheirScreensAndUpGoesBackHome() {
        // The app limits row is shown only when block all is off, so this must be set before the
        // app starts.
        AppUtils.setBoolean(app, "IS_BLOCK_ALL", false)
        val activity = startApp()
        val screens = listOf(
            Triple(R.id.settingsContainer, SettingsFragment::class.java, R.string.settings),
            Triple(R.id.appLimitsContainer, DowntimeFragment::class.java, R.string.downtime),
            Triple(R.id.aboutContainer, AboutFragment::class.java, R.string.about)
        )
        for ((row, screen, title) in screens) {
            activity.findViewById<View>(row).performClick()
            // Runs the posted fragment transaction before the container is checked.
            idle()
            assertTrue(screen.isInstance(activity.supportFragmentManager.findFragmentById(R.id.container)))
            assertEquals(app.getString(title), activity.supportActionBar!!.title)
            // Masks the display options so that only the up flag is compared.
            assertEquals(ActionBar.DISPLAY_HOME_AS_UP, activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)

            // Sends the home item, as the action bar's up button would.
            activity.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(android.R.id.home))
            idle()
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is HomeFragment)
            assertEquals(app.getString(R.string.app_name), activity.supportActionBar!!.title)
        }
    }

    @Test
    fun upgradeIsUnpaidAndAdsStay() {
        val activity = startApp()
        // idle lets the click's posted work show its toast.
        activity.findViewById<View>(R.id.donateContainer).performClick()
        idle()
        assertEquals(app.getString(R.string.upgrade_unpaid), ShadowToast.getTextOfLatestToast())
        assertFalse(Util.getBoolean(app, "PREMIUM_VERSION", false))
        // Exactly one child stays in the banner container, so the ads remain after the unpaid
        // upgrade.
        assertEquals(1, activity.findViewById<FrameLayout>(R.id.fl_banner_ads_container).childCount)
    }

    @Test
    fun openingHomeDropsLogLinesOlderThanSevenDays() {
        val db = AppRepository.getInstance(app).writableDatabase
        // Taking now as the reference, 8 days ago falls before a seven day cutoff and 6 days ago
        // after it, so only "old" should be dropped.
        for ((days, message) in listOf(8L to "old", 6L to "recent")) {
            val values = ContentValues()
            values.put("time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days))
            values.put("message", message)
            db.insert("log", null, values)
        }
        startApp()
        // The pruning is not done when startApp returns, so the test polls until the old line is
        // gone.
        waitUntil { !logLines().contains("old") }
        assertTrue(logLines().contains("recent"))
    }
}
