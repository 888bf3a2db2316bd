package com.ixledor.screentime.feature.usagedetails

/** A point of the usage chart of the details screen. */
class AppUsageDetailChartModel
