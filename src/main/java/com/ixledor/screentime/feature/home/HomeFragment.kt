/*
 * Home screen that routes taps on its rows to navigation events on mainViewModel, shows a switch
 * whose state is stored under "GAMEMODE", and offers a choice between blocking all apps and
 * blocking specific ones, stored under "IS_BLOCK_ALL". onCreate starts a background deletion of
 * old data through AppRepository. onViewCreated wires the listeners and adds a banner unless the
 * premium flag is set. onActivityCreated applies the "SCREEN_TIME" layout and sets the first
 * switch state. onResume then reconciles the switch with notification listener access, and onStop
 * clears the Rx work collected in compositeDisposable.
 */
package com.ixledor.screentime.feature.home

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.ixledor.screentime.base.BaseFragment
import com.ixledor.screentime.cusview.SwitchButton
import com.ixledor.screentime.data.AppItem
import com.ixledor.screentime.db.AppRepository
import com.ixledor.screentime.util.AppUtils
import com.ixledor.screentime.util.Util
import com.ixledor.screentime.util.ads.AdUtils
import com.arainyday.pubgmode.gamemodepro.R

import es.dmoral.toasty.Toasty

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * mainViewModel and compositeDisposable are not declared here, so they come from BaseFragment;
 * every view lookup goes through requireView(), so these methods need the view to exist.
 */
class HomeFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return com.arainyday.pubgmode.gamemode.R.layout.home_fragment
    }

    override fun onViewCreated(view: View?) {
        // Only a tag string is posted; whichever observer watches showFragmentEvent decides what
        // screen opens.
        requireView().findViewById<RelativeLayout>(R.id.settingsContainer).setOnClickListener {
            mainViewModel.showFragmentEvent.value = "SECURITY_TAG"
        }
        // Tapping anywhere on the row flips the switch, so the switch's checked-change listener
        // below does the saving, not this click handler.
        requireView().findViewById<RelativeLayout>(R.id.downtimeContainer).setOnClickListener {
            requireView().findViewById<SwitchButton>(R.id.downtimeCheck).isChecked =
                !requireView().findViewById<SwitchButton>(R.id.downtimeCheck).isChecked
        }
        // The flag defaults to false, so a banner is added unless "PREMIUM_VERSION" has been
        // stored as true.
        if (!Util.getBoolean(requireContext(), "PREMIUM_VERSION", false)) {
            AdUtils.addBannerAdsToContainer(
                requireContext(),
                requireView().findViewById<FrameLayout>(R.id.fl_banner_ads_container)
            )
        }
        requireView().findViewById<RelativeLayout>(R.id.gammodeTypeContainer)
            .setOnClickListener {
                callSelectType()
            }

        requireView().findViewById<RelativeLayout>(R.id.appLimitsContainer)
            .setOnClickListener {
                mainViewModel.showFragmentEvent.value = "DOWNTIME_TAG"
            }
        requireView().findViewById<RelativeLayout>(R.id.aboutContainer).setOnClickListener {
            mainViewModel.showFragmentEvent.value = "ABOUT_TAG"
        }
        requireView().findViewById<SwitchButton>(R.id.downtimeCheck).setOnCheckedChangeListener(
            object : SwitchButton.OnCheckedChangeListener {
                override fun onCheckedChanged(
                    view: SwitchButton,
                    isChecked: Boolean
                ) {
                    AppUtils.setBoolean(
                        requireContext(),
                        "GAMEMODE",
                        isChecked
                    )
                    // Turning the switch on without listener access opens the access dialog; if
                    // the user cancels and access is still missing, the dialog unchecks the
                    // switch, which stores false again through this listener.
                    if (isChecked && !Util.isNotificationServiceEnabled(requireContext())) {
                        askNotificationAccess()
                    }
                    requireView().findViewById<SwitchButton>(R.id.downtimeCheck).isChecked = isChecked
                    if (isChecked) {
                        // The log event is posted only when the mode is switched on, never when it
                        // is switched off.
                        mainViewModel.updateLogEvent.value = "Gamemode enable"
                    }
                }
            },
        )

        // The switch reacts through its checked-change listener only
        requireView().findViewById<SwitchButton>(R.id.downtimeCheck)
            .setOnClickListener { }

        requireView().findViewById<RelativeLayout>(R.id.donateContainer)
            .setOnClickListener {
                // call() posts the event without a payload; the observer decides what the upgrade
                // flow shows.
                mainViewModel.upgradeEvent.call()
            }

    }

    /**
     * Hides or shows the downtime row, the app limits row, both dividers and the settings group,
     * then reapplies the stored block type.
     */
    private fun updateButton(show: Boolean) {
        if (!show) {
            requireView().findViewById<View>(R.id.firstDivider).visibility =
                View.GONE
            requireView().findViewById<View>(R.id.secondDevider).visibility =
                View.GONE
            requireView().findViewById<RelativeLayout>(R.id.downtimeContainer).visibility =
                View.GONE
            requireView().findViewById<RelativeLayout>(R.id.appLimitsContainer).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.settingsDonateAboutContainer).visibility =
                View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.settingsDonateAboutContainer).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.firstDivider).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.secondDevider).visibility =
                View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.downtimeContainer).visibility =
                View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.appLimitsContainer).visibility =
                View.VISIBLE
        }

        // This runs after the visibility block, so it has the last word on appLimitsContainer:
        // with show false and "IS_BLOCK_ALL" stored as false, updateSelectType(1) makes the app
        // limits row visible again. An unset key counts as block-all.
        if (AppUtils.getBoolean(
                requireContext(), "IS_BLOCK_ALL", true
            )
        ) {
            updateSelectType(0)
        } else {
            updateSelectType(1)
        }
    }

    /**
     * Explains why notification listener access is needed; OK sends the user to the system
     * settings page, and Cancel turns the switch back off while access is still missing.
     */
    private fun askNotificationAccess() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(com.arainyday.pubgmode.gamemode.R.string.notification_access))
        builder.setMessage(getString(com.arainyday.pubgmode.gamemode.R.string.notification_access_sum))
        builder.setPositiveButton(
            getString(com.arainyday.pubgmode.gamemode.R.string.ok), { dialog, _ ->
                Toasty.info(
                    requireContext(),
                    getString(com.arainyday.pubgmode.gamemode.R.string.grant_permission_guide),
                    Toast.LENGTH_LONG,
                    false
                ).show()
                // Nothing here waits for the result; onResume checks access again when the user
                // comes back.
                startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            },
        )
        builder.setNegativeButton(getString(com.arainyday.pubgmode.gamemode.R.string.cancel)) { dialog, _ ->
            if (!Util.isNotificationServiceEnabled(requireContext())) {
                requireView().findViewById<SwitchButton>(R.id.downtimeCheck).isChecked = false
            }
        }
        val dialog = builder.create()
        // The window may still be null before show(), hence the safe calls;
        // setCanceledOnTouchOutside(false) means a tap outside does not close the dialog.
        dialog.window?.attributes?.windowAnimations = com.arainyday.pubgmode.gamemode.R.style.DialogTheme
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * position is a local captured by the row click lambdas and the OK lambda. For example, with
     * "IS_BLOCK_ALL" stored as false, position starts at 1; tapping the block-all row sets it to
     * 0, and OK calls updateSelectType(0). Closing the dialog without OK leaves the stored value
     * as it was.
     */
    private fun callSelectType() {
        var position = 0
        val view = LayoutInflater.from(activity).inflate(com.arainyday.pubgmode.gamemode.R.layout.dialog_select_type, null)
        val builder = android.app.AlertDialog.Builder(context)
        builder.setView(view)
        builder.setTitle(
            resources
                .getString(com.arainyday.pubgmode.gamemode.R.string.game_block_type)
        )
        // The two radio buttons are set by hand in pairs here and in the row handlers, so exactly
        // one stays checked.
        val blockAllCheck =
            view.findViewById<RadioButton>(com.arainyday.pubgmode.gamemode.R.id.buy_premium_check)
        val specificAppsCheck =
            view.findViewById<RadioButton>(com.arainyday.pubgmode.gamemode.R.id.buy_a_coffee_check)
        val blockAll =
            view.findViewById<LinearLayout>(com.arainyday.pubgmode.gamemode.R.id.buy_premium)
        val specificApps =
            view.findViewById<LinearLayout>(com.arainyday.pubgmode.gamemode.R.id.buy_a_coffee)

        // The dialog opens on the stored choice, with the same default of block-all as
        // updateSelectType's callers.
        if (AppUtils.getBoolean(requireContext(), "IS_BLOCK_ALL", true)) {
            blockAllCheck.isChecked = true
            specificAppsCheck.isChecked = false
            position = 0
        } else {
            blockAllCheck.isChecked = false
            specificAppsCheck.isChecked = true
            position = 1
        }

        builder.setPositiveButton(
            getString(com.arainyday.pubgmode.gamemode.R.string.ok)
        ) { dialog, id ->
            dialog.cancel()
            updateSelectType(position)
            // After choosing specific apps, a toast points the user to the app list that the
            // now-visible app limits row leads to.
            if (position == 1) Toasty.info(
                requireContext(),
                getString(com.arainyday.pubgmode.gamemode.R.string.go_to_choose_app),
                Toast.LENGTH_LONG,
                false
            )
                .show()
        }

        blockAll.setOnClickListener {
            blockAllCheck.isChecked = true
            specificAppsCheck.isChecked = false
            position = 0
        }
        specificApps.setOnClickListener {
            blockAllCheck.isChecked = false
            specificAppsCheck.isChecked = true
            position = 1
        }

        val dialog = builder.create()
        dialog.window?.attributes?.windowAnimations = com.arainyday.pubgmode.gamemode.R.style.DialogTheme
        dialog.show()
    }

    /**
     * 0 selects block-all and hides the app limits row; any other value selects specific apps and
     * shows it. Both branches also write the choice back to "IS_BLOCK_ALL".
     */
    private fun updateSelectType(position: Int) {
        if (position == 0) {
            requireView().findViewById<TextView>(R.id.typeDescription).text =
                resources
                    .getString(
                        (com.arainyday.pubgmode.gamemode.R.string.block_type_all)
                    )
            requireView().findViewById<RelativeLayout>(R.id.appLimitsContainer).visibility = View.GONE
            AppUtils.setBoolean(requireContext(), "IS_BLOCK_ALL", true)
        } else {
            requireView().findViewById<TextView>(R.id.typeDescription).text =
                resources
                    .getString(
                        (com.arainyday.pubgmode.gamemode.R.string.block_type_specific)
                    )
            requireView().findViewById<RelativeLayout>(R.id.appLimitsContainer).visibility = View.VISIBLE
            AppUtils.setBoolean(requireContext(), "IS_BLOCK_ALL", false)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // "SCREEN_TIME" defaults to true, so the full set of rows is shown unless it was stored as
        // false.
        updateButton(Util.getBoolean(requireContext(), "SCREEN_TIME", true))
        // This reads "GAMEMODE" through Util with a default of true; onResume, which runs
        // afterwards, reads it again through AppUtils with a default of false and overwrites the
        // switch.
        requireView().findViewById<SwitchButton>(R.id.downtimeCheck).isChecked =
            Util.getBoolean(requireContext(), "GAMEMODE", true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Old data is cleared once per fragment creation, before any view exists.
        callClearOldData()
    }

    /**
     * subscribeOn runs the deleteOldData callable on a new thread, and the result is ignored.
     * Adding it to compositeDisposable lets onStop dispose it if it is still running.
     */
    private fun callClearOldData() {
        compositeDisposable.add(
            Observable.fromCallable {
                AppRepository.getInstance(requireContext()).deleteOldData()
            }.observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe { }
        )
    }

    override fun onResume() {
        super.onResume()
        // Each time the screen comes back it sets the app title and hides the back button, since
        // other screens may have changed both.
        mainViewModel.showTitleEvent.value = getString(es.dmoral.toasty.R.string.app_name)
        mainViewModel.showBackButtonEvent.value = false

        requireView().findViewById<SwitchButton>(R.id.downtimeCheck).isChecked =
            AppUtils.getBoolean(requireContext(), "GAMEMODE", false)
        // Without notification listener access the mode is forced off and false is stored; with
        // access, the restored switch state is stored back, so both branches leave "GAMEMODE"
        // matching the switch.
        if (!Util.isNotificationServiceEnabled(requireContext())) {
            requireView().findViewById<SwitchButton>(R.id.downtimeCheck).isChecked = false
            AppUtils.setBoolean(
                requireContext(),
                "GAMEMODE",
                requireView().findViewById<SwitchButton>(R.id.downtimeCheck).isChecked
            )
        } else {
            AppUtils.setBoolean(
                requireContext(),
                "GAMEMODE",
                requireView().findViewById<SwitchButton>(R.id.downtimeCheck).isChecked
            )
        }
    }

    /**
     * Linear scan that returns the first item whose mPackageName equals packageName, or null when
     * there is no match or the list is empty.
     */
    private fun containItem(items: List<AppItem>, packageName: String): AppItem? {
        items.forEach {
            if (it.mPackageName == packageName) {
                return it
            }
        }
        return null
    }

    override fun onStop() {
        // clear() disposes pending subscriptions but keeps the container usable, so later adds
        // still work after the fragment starts again.
        compositeDisposable.clear()
        super.onStop()
    }
}
