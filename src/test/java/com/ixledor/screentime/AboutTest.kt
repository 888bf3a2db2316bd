/*
 * Robolectric tests that open About from the first screen, tap each of its rows and check the
 * intent it starts, then check the banner ads and the toast shown on leaving, with and without
 * PREMIUM_VERSION. The premium case stores the flag before the app starts.
 */
package com.ixledor.screentime

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.arainyday.pubgmode.gamemode.R
import com.ixledor.screentime.util.AppUtils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The About screen. */
@RunWith(RobolectricTestRunner::class)
class AboutTest {

    private fun openAbout(): MainActivity {
        val activity = startApp()
        activity.findViewById<View>(R.id.aboutContainer).performClick()
        idle()
        return activity
    }

    private fun MainActivity.tap(row: Int): Intent {
        findViewById<View>(row).performClick()
        idle()
        // Returns and consumes the next started intent, so each tap is checked against its own
        // intent.
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun aboutShowsVersionOpensItsPagesAndShowsAds() {
        val activity = openAbout()
        assertEquals("Version: 1.1.0", activity.findViewById<TextView>(R.id.version).text.toString())
        // Matches the store URI that MainActivity builds for reviewEvent.
        assertEquals("market://details?id=" + app.packageName, activity.tap(R.id.review).dataString)
        assertEquals(app.getString(R.string.dev_page_url), activity.tap(R.id.devPage).dataString)
        assertEquals(app.getString(R.string.privacy_policy_url), activity.tap(R.id.privacyPolicy).dataString)
        val share = activity.tap(R.id.share)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser wraps the shared intent in EXTRA_INTENT.
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains(app.packageName))
        val email = activity.tap(R.id.feedback)
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto:" + app.getString(R.string.feedback_email), email.dataString)
        // One child means a banner was added.
        assertEquals(1, activity.findViewById<FrameLayout>(R.id.fl_banner_ads_container1).childCount)

        activity.onBackPressed()
        idle()
        // For a free user, leaving About ends with an Ad toast.
        assertEquals("Ad", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun premiumShowsNoAds() {
        // Set before startApp so the first screen already sees premium.
        AppUtils.setBoolean(app, "PREMIUM_VERSION", true)
        val activity = startApp()
        assertEquals(0, activity.findViewById<FrameLayout>(R.id.fl_banner_ads_container).childCount)
        activity.findViewById<View>(R.id.aboutContainer).performClick()
        idle()
        assertEquals(0, activity.findViewById<FrameLayout>(R.id.fl_banner_ads_container1).childCount)
        activity.onBackPressed()
        idle()
        // Passes too when no toast was shown at all.
        assertNotEquals("Ad", ShadowToast.getTextOfLatestToast())
    }
}
