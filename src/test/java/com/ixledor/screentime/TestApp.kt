package com.ixledor.screentime

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.provider.Settings

import com.ixledor.screentime.service.GameModeNotificationService

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

import java.time.Duration

/** Starts MainActivity as the launcher does and lets its posted work run. */
fun startApp(): MainActivity {
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    idle()
    return controller.get()
}

lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>

/** Sends the started app to the background and brings it back. */
fun backgroundAndReturn() {
    controller.pause().stop()
    idle()
    controller.restart().resume()
    idle()
}

val app: Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper's due work, after [millis] of clock time. */
fun idle(millis: Long = 0) = ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)

/** Lets background work finish and its results reach the main thread, until [done] holds. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

/** The dialog shown last, of the host's and AndroidX's kinds. */
fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

fun Dialog.click(button: Int) {
    (this as? androidx.appcompat.app.AlertDialog)?.getButton(button)?.performClick()
        ?: (this as android.app.AlertDialog).getButton(button).performClick()
    idle()
}

fun grantNotificationAccess() = Settings.Secure.putString(
    app.contentResolver, "enabled_notification_listeners",
    ComponentName(app, GameModeNotificationService::class.java).flattenToString()
)

val OK = DialogInterface.BUTTON_POSITIVE
val CANCEL = DialogInterface.BUTTON_NEGATIVE

/** Installs an app with a launcher activity. */
fun installApp(pkg: String, label: String) {
    val info = android.content.pm.PackageInfo()
    info.packageName = pkg
    info.applicationInfo = android.content.pm.ApplicationInfo()
    info.applicationInfo!!.packageName = pkg
    info.applicationInfo!!.nonLocalizedLabel = label
    val pm = shadowOf(app.packageManager)
    pm.installPackage(info)
    val main = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, android.content.IntentFilter(android.content.Intent.ACTION_MAIN).apply {
        addCategory(android.content.Intent.CATEGORY_LAUNCHER)
    })
}

fun setUsageAccess(allowed: Boolean) = shadowOf(app.getSystemService(android.app.AppOpsManager::class.java)).setMode(
    "android:get_usage_stats", android.os.Process.myUid(), app.packageName,
    if (allowed) android.app.AppOpsManager.MODE_ALLOWED else android.app.AppOpsManager.MODE_IGNORED
)

/** The shown row at [position], after laying the list out. */
fun androidx.recyclerview.widget.RecyclerView.row(position: Int): android.view.View {
    measure(0, 0)
    layout(0, 0, 1000, 4000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}
