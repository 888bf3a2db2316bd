/*
 * Shows the usage history of one app. onCreate reads the package name, an interval code and a
 * summary string from the arguments. onViewCreated fills the header and starts a background load,
 * where getTargetAppTimeline walks the system usage events in the chosen interval and pairs each
 * resume of that package with its next pause. The result replaces the contents of listDetails on
 * the main thread. The adapter holds that same list, so notifying it redraws the timeline. The
 * load is tracked in compositeDisposable and disposed together with the view.
 */
package com.ixledor.screentime.feature.usagedetails

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixledor.screentime.base.BaseFragment
import com.ixledor.screentime.data.AppItem
import com.ixledor.screentime.util.AppUtil
import com.ixledor.screentime.util.SortEnum
import com.ixledor.screentime.util.Util
import com.arainyday.pubgmode.gamemodepro.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.github.vipulasri.timelineview.TimelineView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AppUsageDetailFragment : BaseFragment() {
    lateinit var detailsAdapter: AppUsageAdapter
    /**
     * Set from the arguments in onCreate and left empty when none are given; both the event filter
     * and the header use it.
     */
    var packageName: String = ""
    var usageTimeAndOpen: String = ""
    /**
     * Interval code passed to SortEnum.getSortEnum to choose the time range of the event query.
     */
    var intervalType = 0

    /**
     * Shared by reference with detailsAdapter, so it is refilled in place with clear and addAll
     * rather than replaced.
     */
    val listDetails = ArrayList<AppItem>()
    val listChart = ArrayList<AppUsageDetailChartModel>()

    /**
     * Binds one row per session: the app icon as the timeline marker, the session start as a date
     * and the session length as formatted text.
     */
    class AppUsageAdapter(private val fragment: AppUsageDetailFragment, private val appItems: ArrayList<AppItem>) :
        RecyclerView.Adapter<AppUsageAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var mDate: TextView = view.findViewById(com.arainyday.pubgmode.gamemode.R.id.text_timeline_date)
            var mUage: TextView = view.findViewById(com.arainyday.pubgmode.gamemode.R.id.text_timeline_title)
            val mTimelineView: TimelineView = view.findViewById(com.arainyday.pubgmode.gamemode.R.id.time_marker)
        }

        override fun getItemCount(): Int {
            return appItems.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            with(holder) {
                itemView.setOnClickListener {
                }
                // Needs the fragment to be attached, since its context is unwrapped with !!.
                mTimelineView.setMarker(AppUtil.getPackageIcon(fragment.context!!, appItems[position].mPackageName))
                mDate.text = Util.getStandardDayFromTimeStick(appItems[position].mEventTime)
                mUage.text = AppUtil.formatMilliSeconds(appItems[position].mUsageTime)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val view = layoutInflater.inflate(com.arainyday.pubgmode.gamemode.R.layout.item_app_usage_detail, parent, false)
            return ViewHolder(view)
        }
    }

    override fun getLayoutId(): Int {
        return com.arainyday.pubgmode.gamemode.R.layout.fragment_app_usage_details
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            packageName = getString("PASS_FRAGMENT_PACKAGE", "")
            intervalType = getInt("PASS_FRAGMENT_INTERVAL", 0)
            usageTimeAndOpen = getString("PASS_FRAGMENT_CONTENT", "")
        }
    }

    override fun onViewCreated(view: View?) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@AppUsageDetailFragment.context, RecyclerView.VERTICAL, false)
            setHasFixedSize(true)
            detailsAdapter = AppUsageAdapter(this@AppUsageDetailFragment, listDetails)
            // set the custom adapter to the RecyclerView
            adapter = detailsAdapter
        }

        Glide.with(context!!)
            .load(AppUtil.getPackageIcon(context!!, packageName))
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(requireView().findViewById<ImageView>(R.id.iconApp))
        requireView().findViewById<TextView>(R.id.appName).text = AppUtil.parsePackageName(context!!.packageManager, packageName)
        requireView().findViewById<TextView>(R.id.packageNameText).text = packageName
        requireView().findViewById<TextView>(R.id.appUsage).text = usageTimeAndOpen

        // Hides the header and chart and shows the spinner until the background load delivers its
        // result.
        showContent(false)
        // getTargetAppTimeline scans the whole event stream, so it runs on a new thread, while the
        // subscriber runs on the main thread, where the list and adapter may be touched.
        compositeDisposable.add(Observable.fromCallable { getTargetAppTimeline() }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                listDetails.clear()
                listDetails.addAll(it)
                detailsAdapter.notifyDataSetChanged()
                showContent(true)
            })
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume so the shared title and back button follow this screen whenever it
        // comes back to the front.
        mainViewModel.showTitleEvent.value = getString(com.arainyday.pubgmode.gamemode.R.string.app_usage_details)
        mainViewModel.showBackButtonEvent.value = true
    }

    /**
     * Constructs timeline for the target app.
     *
     * @return timeline list
     */
     private fun getTargetAppTimeline(): List<AppItem> {
        val data = mutableListOf<AppItem>()
        val usageStatsManager = context!!.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // The first element is passed to queryEvents as the start of the range and the second as
        // the end.
        val range: LongArray = AppUtil.getTimeRange(SortEnum.getSortEnum(intervalType))
        val usageEventsGroup = usageStatsManager.queryEvents(range[0], range[1])

        // A single Event object is reused, and getNextEvent refills it on each pass of the loop.
        val event = UsageEvents.Event()
        // Zero means no session is open; otherwise this holds the start time of the session
        // waiting for its pause.
        var lastResumeTime: Long = 0
        var newItem = AppItem()
        newItem.mPackageName = packageName

        while (usageEventsGroup.hasNextEvent()) {
            usageEventsGroup.getNextEvent(event)
            val eventType: Int = event.eventType
            val eventTime: Long = event.timeStamp

            if (event.packageName == packageName) {

                if (eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                    // A second resume before any pause is ignored, so an open session keeps its
                    // first start time.
                    if (lastResumeTime == 0L) {
                        newItem.mEventTime = eventTime
                        newItem.mEventType = eventType
                        newItem.mUsageTime = 0

                        // add this item to the list
                        data.add(newItem.copy())
                        // no need to create next object at this moment
                        // retain the old one and wait for the last paused
                        lastResumeTime = eventTime
                    }
                } else if (eventType == UsageEvents.Event.ACTIVITY_PAUSED) {
                    // deal with double pause or pause first time
                    if (lastResumeTime > 0) {

                        // From here lastResumeTime holds the session length. Example: a resume at
                        // 10000 and a pause at 12500 give 2500, so the item is kept; a pause at
                        // 10800 gives 800, so the item is dropped.
                        lastResumeTime = event.timeStamp - lastResumeTime

                        // ignore short period of usage time (time delta less then 1 second)
                        if (lastResumeTime > 999)
                            // The open session is the last item in data, because a new item is
                            // added only after the previous one was closed.
                            data.last().mUsageTime = lastResumeTime
                        else
                            data.removeAt(data.size - 1)

                        // Reset so the next resume opens a new session; a resume left without a
                        // pause stays in the list with a usage time of zero.
                        lastResumeTime = 0
                    }
                }
            }
        }
        // we need to sort the items based on event time
        data.sortWith(Comparator { first, second -> first.mEventTime.compareTo(second.mEventTime) })
        return data
    }

    /**
     * Dispose pending subscriptions when the fragment's view goes; a load goes on while it is stopped
     */
    override fun onDestroyView() {
        // Once disposed, the container also disposes anything added later, so the pending load's
        // callback does not run after the view is gone.
        compositeDisposable.dispose()
        super.onDestroyView()
    }

    /**
     * @param show true for end loading and show contents
     */
    private fun showContent(show: Boolean) {
        // Called with false before the load starts and with true from the load's callback on the
        // main thread.
        if (show) {
            requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            requireView().findViewById<View>(R.id.mChart).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.header).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.mChart).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.header).visibility = View.GONE
        }
    }
}
