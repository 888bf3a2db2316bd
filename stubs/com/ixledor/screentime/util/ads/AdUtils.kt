// Stand-in for the ad network (no ad service here): a plain "Ad" banner placeholder, and a toast for the
// interstitial. It loads nothing from any network.
package com.ixledor.screentime.util.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

object AdUtils {
    fun addBannerAdsToContainer(context: Context, container: FrameLayout) {
        val banner = TextView(context)
        banner.text = "Ad"
        banner.gravity = Gravity.CENTER
        banner.setTextColor(Color.BLACK)
        banner.setBackgroundColor(Color.LTGRAY)
        container.addView(banner, FrameLayout.LayoutParams.MATCH_PARENT, 150)
    }

    fun showInterstitial(activity: Activity) = Toast.makeText(activity, "Ad", Toast.LENGTH_SHORT).show()
}
