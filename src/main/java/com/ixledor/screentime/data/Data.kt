package com.ixledor.screentime.data

import android.app.usage.UsageEvents
import android.os.Bundle

/** One app's usage, or one session of it in a timeline. */
data class AppItem(
    var mName: String = "",
    var mPackageName: String = "",
    var mEventTime: Long = 0,
    var mUsageTime: Long = 0,
    var mEventType: Int = 0,
    var mCount: Int = 0
)

/** A screen to show, by its tag, with its arguments. */
data class AppBundle(val tag: String, val bundle: Bundle)

/** The fields of a usage event that outlive the reused [UsageEvents.Event]. */
class ClonedEvent(event: UsageEvents.Event) {
    val timeStamp: Long = event.timeStamp
    val packageName: String = event.packageName
    val eventType: Int = event.eventType
}
