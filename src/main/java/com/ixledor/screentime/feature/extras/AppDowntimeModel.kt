package com.ixledor.screentime.feature.extras

/** A launcher app in the choose-apps list; an empty packageName marks a section header. */
data class AppDowntimeModel(val packageName: String, val label: String, val isAllow: Boolean)
