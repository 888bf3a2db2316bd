/*
 * Checks which first screen MainActivity shows on start. By default it shows HomeFragment with the
 * app name and no up arrow. Once the pattern lock is on, it shows LockFragment with the action bar
 * hidden.
 */
package com.ixledor.screentime

import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment

import com.arainyday.pubgmode.gamemode.R
import com.ixledor.screentime.feature.home.HomeFragment
import com.ixledor.screentime.feature.settings.LockFragment
import com.ixledor.screentime.util.Util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startShowsHomeWithAppNameAndNoUpArrow() {
        val activity = startApp()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is HomeFragment)
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar!!.title)
        // Masking with DISPLAY_HOME_AS_UP gives 0 when the up arrow is off, whatever other display
        // flags are set.
        assertEquals(0, activity.supportActionBar!!.displayOptions and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP)
    }

    @Test
    fun startWithPatternLockShowsLockScreenFullScreen() {
        // Only the lock flag is set and no pattern is stored, yet the lock screen is still chosen.
        Util.enablePattern(RuntimeEnvironment.getApplication(), true)
        val activity = startApp()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is LockFragment)
        assertFalse(activity.supportActionBar!!.isShowing)
    }
}
