/*
 * Builds the about screen: it shows a version label, wires rows to review, developer page, privacy
 * policy, share and email actions, and adds a banner ad unless a stored premium flag is set. It
 * works through the shared main view model, which it uses to request a review, to set the back
 * button and title on every resume, and to fire an ad event when the view is torn down.
 */
package com.ixledor.screentime.feature.extras

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixledor.screentime.base.BaseFragment
import com.ixledor.screentime.util.Util
import com.ixledor.screentime.util.ads.AdUtils
import com.arainyday.pubgmode.gamemodepro.R

class AboutFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return com.arainyday.pubgmode.gamemode.R.layout.fragment_about
    }

    override fun onViewCreated(view: View?) {
        val version = requireView().findViewById<TextView>(R.id.version)
        val verStr = getString(com.arainyday.pubgmode.gamemode.R.string.version)
        // The label is the localized version string followed by a colon and the fixed text 1.1.0.
        version.text = "$verStr: 1.1.0"
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<RelativeLayout>(R.id.review).setOnClickListener {
            mainViewModel.reviewEvent.call()
        }
        requireView().findViewById<RelativeLayout>(R.id.devPage).setOnClickListener {
            Util.viewDevPage(context!!)
        }
        requireView().findViewById<RelativeLayout>(R.id.privacyPolicy).setOnClickListener {
            Util.viewPrivacy(context!!)
        }

        requireView().findViewById<RelativeLayout>(R.id.share).setOnClickListener {
            Util.share(context!!)
        }

        requireView().findViewById<RelativeLayout>(R.id.feedback).setOnClickListener {
            Util.sendEmail(context!!)
        }

        // The flag defaults to false, so the banner is added when no premium value has been
        // stored.
        if (!Util.getBoolean(context!!, "PREMIUM_VERSION", false)) {
            AdUtils.addBannerAdsToContainer(context!!, requireView().findViewById<FrameLayout>(R.id.fl_banner_ads_container1))
        }
    }

    override fun onResume() {
        super.onResume()
        // Setting these in onResume reapplies the back button and title each time this screen
        // returns to the foreground.
        mainViewModel.showBackButtonEvent.value = true
        mainViewModel.showTitleEvent.value = getString(com.arainyday.pubgmode.gamemode.R.string.about)
    }

    override fun onDestroyView() {
        // The ad event fires before the superclass tears the view down.
        mainViewModel.showInAdsEvent.call()
        super.onDestroyView()
    }
}
