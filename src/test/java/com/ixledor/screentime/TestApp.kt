package com.ixledor.screentime

import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** Starts MainActivity as the launcher does and lets its posted work run. */
fun startApp(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idle()
    return activity
}

fun idle() = ShadowLooper.idleMainLooper()
