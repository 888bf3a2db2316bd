/*
 * Turns each request that the screens post to the activity-scoped MainViewModel into an action:
 * swapping the screen, changing the action bar, toasts, store and purchase flows, ads and log
 * lines. All observers are registered in onCreate with the activity as owner, so they stop with it
 * and are set again after recreation. showFragment builds a new screen for each known tag, and the
 * first screen is chosen only on a fresh start.
 */
package com.ixledor.screentime

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider

import com.arainyday.pubgmode.gamemode.R
import com.ixledor.screentime.db.AppRepository
import com.ixledor.screentime.feature.extras.AboutFragment
import com.ixledor.screentime.feature.extras.DowntimeFragment
import com.ixledor.screentime.feature.home.HomeFragment
import com.ixledor.screentime.feature.settings.ChangePatternFragment
import com.ixledor.screentime.feature.settings.LockFragment
import com.ixledor.screentime.feature.settings.SettingsFragment
import com.ixledor.screentime.feature.usagedetails.AppUsageDetailFragment
import com.ixledor.screentime.feature.usagedetails.AppUsageFragment
import com.ixledor.screentime.util.AppUtils
import com.ixledor.screentime.util.Util
import com.ixledor.screentime.util.ads.AdUtils
import com.ixledor.screentime.util.billing.Billing

/** Holds one screen at a time and does what the screens ask through [MainViewModel]. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Scoped to this activity, so it is the same instance each BaseFragment gets through
        // requireActivity, and events posted there arrive here.
        val mainViewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        mainViewModel.showFragmentEvent.observe(this) { showFragment(it, null) }
        mainViewModel.showFragmentWithBundleEvent.observe(this) { showFragment(it.tag, it.bundle) }
        mainViewModel.showTitleEvent.observe(this) { supportActionBar?.title = it }
        mainViewModel.showBackButtonEvent.observe(this) { supportActionBar?.setDisplayHomeAsUpEnabled(it) }
        mainViewModel.showFullScreenEvent.observe(this) { if (it) supportActionBar?.hide() else supportActionBar?.show() }
        mainViewModel.showToastEvent.observe(this) { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
        mainViewModel.backEvent.observe(this) { supportFragmentManager.popBackStack() }
        mainViewModel.finishAppEvent.observe(this) { finish() }
        mainViewModel.reviewEvent.observe(this) {
            // Opens this package's store page; AboutTest expects exactly this URI from the review
            // row.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        }
        mainViewModel.upgradeEvent.observe(this) {
            // Only a paid result stores PREMIUM_VERSION; AppUtils.setBoolean writes the store that
            // Util.getBoolean reads, so the interstitial check below sees it at once.
            Billing.purchase(this, "premium") { paid ->
                if (paid) AppUtils.setBoolean(this, "PREMIUM_VERSION", true)
                else Toast.makeText(this, R.string.upgrade_unpaid, Toast.LENGTH_LONG).show()
            }
        }
        mainViewModel.showInAdsEvent.observe(this) {
            if (!Util.getBoolean(this, "PREMIUM_VERSION", false)) AdUtils.showInterstitial(this)
        }
        mainViewModel.updateLogEvent.observe(this) { AppRepository.getInstance(this).addLog(it) }

        // On recreation the fragment manager restores the current screen and back stack, so the
        // start screen is added only on a fresh start.
        if (savedInstanceState == null) {
            // With a pattern enabled the lock screen comes first.
            val start = if (Util.isPatternEnable(this)) LockFragment() else HomeFragment()
            supportFragmentManager.beginTransaction().replace(R.id.container, start).commit()
        }
    }

    /** HOME_TAG_ROOT shows Home as the only screen; the others go on the back stack. */
    private fun showFragment(tag: String, bundle: Bundle?) {
        // An unknown tag returns before any transaction.
        val fragment: Fragment = when (tag) {
            "HOME_TAG_ROOT" -> HomeFragment()
            "SECURITY_TAG" -> SettingsFragment()
            "DOWNTIME_TAG" -> DowntimeFragment()
            "ABOUT_TAG" -> AboutFragment()
            "CHANGE_PATTERN_TAG" -> ChangePatternFragment()
            "APP_USAGE_TAG" -> AppUsageFragment()
            "APP_USAGE_DETAIL_TAG" -> AppUsageDetailFragment()
            else -> return
        }
        fragment.arguments = bundle
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.container, fragment, tag)
        if (tag == "HOME_TAG_ROOT") {
            // Clears the whole back stack, for example Settings then About, so Home becomes the
            // only screen and back then finishes the activity; the pop is queued before the commit
            // below.
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else {
            transaction.addToBackStack(tag)
        }
        transaction.commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item id is the string resource id, which onOptionsItemSelected matches below.
        menu.add(Menu.NONE, R.string.app_usage, Menu.NONE, R.string.app_usage)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow shown through showBackButtonEvent pops one screen.
            android.R.id.home -> supportFragmentManager.popBackStack()
            R.string.app_usage -> showFragment("APP_USAGE_TAG", null)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
