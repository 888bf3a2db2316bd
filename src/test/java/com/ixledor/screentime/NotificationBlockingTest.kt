/*
 * Checks which posted notifications GameModeNotificationService cancels. The outcome depends on
 * the "GAMEMODE" and "IS_BLOCK_ALL" preferences and on each package's own flag. post hands every
 * active notification to onNotificationPosted and reports what is still active afterwards.
 */
package com.ixledor.screentime

import android.app.Notification

import com.ixledor.screentime.service.GameModeNotificationService
import com.ixledor.screentime.util.AppUtils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The listener cancels the notifications that game mode blocks. */
@RunWith(RobolectricTestRunner::class)
class NotificationBlockingTest {

    /** Posts one notification of each package; returns the packages whose notification is left. */
    private fun post(vararg packages: String): List<String> {
        // A fresh service is set up on each call, so notifications from one call never carry over
        // to the next.
        val service = Robolectric.setupService(GameModeNotificationService::class.java)
        for (pkg in packages) shadowOf(service).addActiveNotification(pkg, 1, Notification())
        // Each notification is delivered once, as if it had just been posted.
        service.activeNotifications.forEach { service.onNotificationPosted(it) }
        return service.activeNotifications.map { it.packageName }
    }

    @Test
    fun gameModeOnInBlockAllModeCancelsOtherApps() {
        // "IS_BLOCK_ALL" is left unset, so the service's default for it decides block all mode
        // here.
        AppUtils.setBoolean(app, "GAMEMODE", true)
        // The app's own package stays, and both other packages are cancelled.
        assertEquals(listOf(app.packageName), post("com.chat", "com.mail", app.packageName))
    }

    @Test
    fun specificModeCancelsOnlyTheChosenApps() {
        AppUtils.setBoolean(app, "GAMEMODE", true)
        AppUtils.setBoolean(app, "IS_BLOCK_ALL", false)
        // A package's flag is stored with its package name as the key.
        AppUtils.setBoolean(app, "com.chat", true)
        assertEquals(listOf("com.mail"), post("com.chat", "com.mail"))
    }

    @Test
    fun gameModeOffCancelsNothing() {
        // "GAMEMODE" is unset, so game mode is off.
        assertEquals(listOf("com.chat"), post("com.chat"))
    }
}
