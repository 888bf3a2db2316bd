/*
 * Shows the security settings screen. The two toggles reflect stored preferences, and taps are
 * routed through view-model events. The pattern toggle, the fingerprint toggle and the
 * change-pattern row all lead to the CHANGE_PATTERN_TAG screen. The toggles add a bundle with
 * their caller type; the change-pattern row posts the tag alone.
 */
package com.ixledor.screentime.feature.settings

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View

import com.ixledor.screentime.base.BaseFragment
import com.ixledor.screentime.data.AppBundle
import com.ixledor.screentime.util.Util
import com.arainyday.pubgmode.gamemode.R

import kotlinx.android.synthetic.main.fragment_settings.*

class SettingsFragment : BaseFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_settings
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        fingerprintContainer.setOnClickListener {
            mainViewModel.showToastEvent.value = getString(R.string.mb_message_setup_fingerprint)
            // Opens the system security settings, where fingerprints are enrolled.
            startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
        }
        changePattern.setOnClickListener {
            mainViewModel.showFragmentEvent.setValue("CHANGE_PATTERN_TAG")
        }
        patternContainer.setOnClickListener {
            // Type 2 marks a call from the pattern row; the fingerprint toggle passes type 1.
            callConfirmPattern(2)
        }
        fingerprintCheck.setOnClickListener { callConfirmPattern(1) }

        fingerprintCheck.isChecked = Util.isFingerprintEnable(context!!)
        patternCheck.isChecked = Util.isPatternEnable(context!!)
        // Change-pattern is hidden until a pattern has been stored.
        changePattern.visibility =
                if (TextUtils.isEmpty(Util.getPattern(context!!))) View.GONE else View.VISIBLE
    }

    // Sends the enable flag and the caller type as extras with the CHANGE_PATTERN_TAG request.
    private fun callConfirmPattern(type: Int) {
        val appBundle = Bundle()
        appBundle.putBoolean(
            "PASS_FRAGMENT_PATTERN_ENABLE",
            true
        )
        appBundle.putInt("PASS_FRAGMENT_PATTERN_FROM", type)

        mainViewModel.showFragmentWithBundleEvent.value = AppBundle(
            "CHANGE_PATTERN_TAG",
            appBundle
        )
    }

    override fun onViewCreated(view: View?) {

    }

    override fun onResume() {
        super.onResume()
        mainViewModel.showTitleEvent.value = getString(R.string.settings)
        mainViewModel.showBackButtonEvent.value = true
    }
}
