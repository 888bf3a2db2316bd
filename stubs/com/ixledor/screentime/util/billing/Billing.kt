// Stand-in for the app store's billing service (none here): every purchase answers unpaid.
package com.ixledor.screentime.util.billing

import android.app.Activity

object Billing {
    fun purchase(activity: Activity, product: String, onResult: (paid: Boolean) -> Unit) = onResult(false)
}
