/*
 * Exercises the settings screen, the pattern change screen and the lock screen through
 * MainActivity. Patterns are fed by calling the current fragment's onPatternDetected directly
 * rather than by touching a PatternView. Stored patterns are compared as SHA1 strings from
 * PatternUtils. The "NUMBER_FAIL" counter drops from 5 by one on each wrong pattern and is reset
 * to 5 on a right one, and the activity finishes on the fifth miss. Fingerprint checks use
 * Robolectric's ShadowFingerprintManager.
 */
package com.ixledor.screentime

import android.Manifest
import android.hardware.fingerprint.FingerprintManager
import android.provider.Settings
import android.view.View

import com.arainyday.pubgmode.gamemode.R
import com.ixledor.screentime.cusview.SwitchButton
import com.ixledor.screentime.feature.home.HomeFragment
import com.ixledor.screentime.feature.settings.ChangePatternFragment
import com.ixledor.screentime.feature.settings.LockFragment
import com.ixledor.screentime.feature.settings.SettingsFragment
import com.ixledor.screentime.util.Util
import com.ixledor.screentime.util.keystore.AndroidKeyStoreProvider

import me.zhanghai.android.patternlock.PatternUtils
import me.zhanghai.android.patternlock.PatternView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast

import java.security.Security

/** Settings, change pattern and the lock screen. */
@RunWith(RobolectricTestRunner::class)
class SecurityTest {

    /**
     * Four cells, the fewest the new pattern screen accepts; three are rejected.
     */
    private val pattern = listOf(PatternView.Cell.of(0, 0), PatternView.Cell.of(0, 1), PatternView.Cell.of(0, 2), PatternView.Cell.of(1, 2))
    /**
     * Shares only its last cell with pattern, so it never matches it.
     */
    private val other = listOf(PatternView.Cell.of(2, 0), PatternView.Cell.of(2, 1), PatternView.Cell.of(2, 2), PatternView.Cell.of(1, 2))
    /**
     * Set by startApp in each test, and openSettings replaces it with a new activity.
     */
    private lateinit var activity: MainActivity

    /**
     * The fragment currently shown in the activity's container.
     */
    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.container)

    private fun openSettings(): SettingsFragment {
        activity = startApp()
        activity.findViewById<View>(R.id.settingsContainer).performClick()
        idle()
        return screen() as SettingsFragment
    }

    /** Draws on the screen's PatternView: its listener is the screen. */
    private fun draw(cells: List<PatternView.Cell>) {
        (screen() as PatternView.OnPatternListener).onPatternDetected(cells)
        // Runs whatever the listener posted to the main looper before the caller asserts.
        idle()
    }

    /**
     * Writes only the hash, so tests that need the lock on also call Util.enablePattern.
     */
    private fun storePattern(cells: List<PatternView.Cell>) = Util.setPattern(app, PatternUtils.patternToSha1String(cells))

    /**
     * The expected toast for a wrong draw; for example, wrongToast(4) is the incorrect pattern
     * text, then " 4 ", then the attempts left text.
     */
    private fun wrongToast(left: Int) = app.getString(R.string.mb_message_incorrect_pattern_draw) + " $left " +
        app.getString(R.string.mb_message_attempt_left)

    @Test
    fun settingsShowStoredStateAndOpenTheirScreens() {
        openSettings()
        // No pattern is stored yet, so the switch is off and the change row is hidden.
        assertFalse(activity.findViewById<SwitchButton>(R.id.patternCheck).isChecked)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.changePattern).visibility)
        // Without a fingerprint set up here, the row shows a setup toast and opens the system
        // security settings.
        activity.findViewById<View>(R.id.fingerprintContainer).performClick()
        idle()
        assertEquals(app.getString(R.string.mb_message_setup_fingerprint), ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        storePattern(pattern)
        Util.enableFingerprint(app, true)
        // openSettings starts a new activity, which reads the stored state again.
        openSettings()
        assertTrue(activity.findViewById<SwitchButton>(R.id.fingerprintCheck).isChecked)
        // A stored pattern alone makes the change row visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.changePattern).visibility)
        activity.findViewById<View>(R.id.changePattern).performClick()
        idle()
        assertTrue(screen() is ChangePatternFragment)
        assertEquals(app.getString(R.string.mb_label_change_pattern), activity.supportActionBar!!.title)
    }

    @Test
    fun patternRowTurnsTheLockOnAndOffThroughTheConfirmFlow() {
        openSettings()
        // No pattern exists yet, so the row opens the pattern screen to draw a new one.
        activity.findViewById<View>(R.id.patternContainer).performClick()
        idle()
        assertEquals(app.getString(R.string.mb_message_confirm_pattern), activity.supportActionBar!!.title)
        // The first draw enters the new pattern and the second confirms it; only then is the hash
        // stored and the lock turned on.
        draw(pattern)
        draw(pattern)
        assertEquals(PatternUtils.patternToSha1String(pattern), Util.getPattern(app))
        assertTrue(Util.isPatternEnable(app))
        assertTrue(screen() is SettingsFragment)
        assertTrue(activity.findViewById<SwitchButton>(R.id.patternCheck).isChecked)

        Util.enableFingerprint(app, true)
        // Turning the lock off asks for the current pattern once.
        activity.findViewById<View>(R.id.patternContainer).performClick()
        idle()
        draw(pattern)
        assertFalse(Util.isPatternEnable(app))
        // Turning the pattern lock off also turns fingerprint unlock off.
        assertFalse(Util.isFingerprintEnable(app))
        assertTrue(screen() is SettingsFragment)
    }

    @Test
    fun fingerprintSwitchTurnsFingerprintUnlockOnAndOffThroughTheConfirmFlow() {
        storePattern(pattern)
        openSettings()
        // The current pattern must be drawn before the switch can change.
        activity.findViewById<View>(R.id.fingerprintCheck).performClick()
        idle()
        assertEquals(app.getString(R.string.mb_message_confirm_pattern), activity.supportActionBar!!.title)
        draw(pattern)
        assertTrue(Util.isFingerprintEnable(app))
        // Confirming for fingerprint also turns the pattern lock on.
        assertTrue(Util.isPatternEnable(app))
        assertTrue(screen() is SettingsFragment)
        assertTrue(activity.findViewById<SwitchButton>(R.id.fingerprintCheck).isChecked)
        assertTrue(activity.findViewById<SwitchButton>(R.id.patternCheck).isChecked)

        activity.findViewById<View>(R.id.fingerprintCheck).performClick()
        idle()
        draw(pattern)
        // The second toggle clears only fingerprint unlock, and the pattern lock stays on.
        assertFalse(Util.isFingerprintEnable(app))
        assertTrue(Util.isPatternEnable(app))
        assertFalse(activity.findViewById<SwitchButton>(R.id.fingerprintCheck).isChecked)

        Util.enableFingerprint(app, true)
        // The pattern lock is still on, so the new activity shows the lock screen, whose status
        // text names both ways to unlock.
        activity = startApp()
        assertEquals(app.getString(R.string.mb_label_use_fingerprint_or_draw_unlock_pattern),
            activity.findViewById<android.widget.TextView>(R.id.statusDisplay).text.toString())
    }

    @Test
    fun newPatternIsCheckedForLengthAndRepetition() {
        openSettings()
        activity.findViewById<View>(R.id.patternContainer).performClick()
        idle()
        // Three cells fall short of the four dot minimum.
        draw(pattern.take(3))
        assertEquals(app.getString(R.string.mb_message_connect_4_dots), ShadowToast.getTextOfLatestToast())
        draw(pattern)
        // A confirm draw that differs from the first is rejected: nothing is stored and the screen
        // stays open.
        draw(other)
        assertEquals(app.getString(R.string.mb_message_incorrect_pattern_draw), ShadowToast.getTextOfLatestToast())
        assertEquals("", Util.getPattern(app))
        assertTrue(screen() is ChangePatternFragment)
    }

    @Test
    fun changePatternChecksTheCurrentOneFirst() {
        storePattern(pattern)
        openSettings()
        // The change screen asks for the current pattern before it accepts a new one.
        activity.findViewById<View>(R.id.changePattern).performClick()
        idle()
        draw(other)
        // The first miss takes the counter from 5 to 4, so 4 attempts are left.
        assertEquals(wrongToast(4), ShadowToast.getTextOfLatestToast())
        assertEquals(4, Util.getInt(app, "NUMBER_FAIL", 5))
        draw(pattern)
        // The right pattern resets the counter to 5.
        assertEquals(5, Util.getInt(app, "NUMBER_FAIL", 0))
        // Once the current pattern has been checked, these two draws enter and confirm the new
        // one.
        draw(other)
        draw(other)
        assertEquals(PatternUtils.patternToSha1String(other), Util.getPattern(app))
        assertTrue(screen() is SettingsFragment)

        activity.findViewById<View>(R.id.changePattern).performClick()
        idle()
        // The stored pattern is now other, so pattern is wrong; four misses count 5 down to 1 and
        // leave the activity open.
        repeat(4) { draw(pattern) }
        assertFalse(activity.isFinishing)
        // The fifth miss finishes the activity.
        draw(pattern)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lockScreenOpensHomeOnTheRightPattern() {
        storePattern(pattern)
        Util.enablePattern(app, true)
        // A counter left at 3 by earlier misses is reset by a right pattern.
        Util.setInt(app, "NUMBER_FAIL", 3)
        activity = startApp()
        // The lock screen is shown full screen, with the action bar hidden until unlock.
        assertFalse(activity.supportActionBar!!.isShowing)
        draw(pattern)
        assertTrue(screen() is HomeFragment)
        assertTrue(activity.supportActionBar!!.isShowing)
        assertEquals(5, Util.getInt(app, "NUMBER_FAIL", 0))
    }

    @Test
    fun lockScreenCountsWrongPatternsDownAndClosesTheApp() {
        storePattern(pattern)
        Util.enablePattern(app, true)
        activity = startApp()
        draw(other)
        assertEquals(wrongToast(4), ShadowToast.getTextOfLatestToast())
        draw(other)
        draw(other)
        draw(other)
        // After four misses, the toast says one attempt is left.
        assertEquals(wrongToast(1), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        draw(other)
        assertTrue(activity.isFinishing)
        // The lock screen stays in place while the activity closes.
        assertTrue(screen() is LockFragment)
    }

    @Test
    fun lockScreenOpensHomeOnARecognisedFinger() {
        // Registers the app's keystore provider with java.security before the activity starts.
        Security.addProvider(AndroidKeyStoreProvider())
        // Fingerprint use needs this permission granted to the application.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        val fingerprints = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        fingerprints.setHasEnrolledFingerprints(true)
        storePattern(pattern)
        Util.enablePattern(app, true)
        Util.enableFingerprint(app, true)
        activity = startApp()
        // A failed scan shows the no match toast and keeps the lock screen.
        fingerprints.authenticationFails()
        idle()
        assertEquals(app.getString(R.string.no_match), ShadowToast.getTextOfLatestToast())
        assertTrue(screen() is LockFragment)
        // The later successful scan arrives after the app has gone to the background and come
        // back.
        backgroundAndReturn()
        fingerprints.authenticationSucceeds()
        idle()
        assertTrue(screen() is HomeFragment)
    }
}
