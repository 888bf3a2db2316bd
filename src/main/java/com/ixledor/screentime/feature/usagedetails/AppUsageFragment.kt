/*
 * Lists apps ranked by foreground time over a chosen interval, built from the system's usage
 * events. A spinner pick (which sets intervalType), the sort dialog (which stores a preference),
 * swipe-to-refresh and a delayed start-up call all go through getUsageData. getUsageData runs
 * getApps on a new thread and copies its result into listDetails on the main thread. getApps pairs
 * resume and pause events per package, filters and sorts the apps, and sets totalUageTime as it
 * goes; the adapter reads that total to scale each row's bar. Tapping a row posts a bundle through
 * mainViewModel to open a detail screen.
 */
package com.ixledor.screentime.feature.usagedetails

import android.app.AlertDialog
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ixledor.screentime.base.BaseFragment
import com.ixledor.screentime.data.AppBundle
import com.ixledor.screentime.data.AppItem
import com.ixledor.screentime.data.ClonedEvent
import com.ixledor.screentime.util.AppUtil
import com.ixledor.screentime.util.SortEnum
import com.ixledor.screentime.util.Util
import com.arainyday.pubgmode.gamemode.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class AppUsageFragment : BaseFragment() {
    /**
     * Set in onViewCreated before any load is started, and used by getUsageData's result handler
     * to refresh the rows.
     */
    lateinit var detailsAdapter: DetailsAdapter
    /**
     * The same list instance is handed to the adapter, so loads clear and refill it in place
     * rather than replacing it.
     */
    val listDetails = ArrayList<AppItem>()
    /**
     * Sum in milliseconds of the listed apps' usage, written by getApps on its worker thread; rows
     * use it as the 100% mark and it is shown in the unlocks text.
     */
    var totalUageTime = 0.toLong()
    /**
     * Spinner position, passed to getApps as the offset that picks the time range and to the
     * detail screen; it stays 0 until the user picks another entry.
     */
    var  intervalType = 0


    override fun getLayoutId(): Int {
        return R.layout.details_fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View?) {
        initSpinner()

        // Opens the sort dialog; a choice there reloads the list.
        requireView().findViewById<ImageView>(R.id.sort).setOnClickListener { triggerSort() }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        val dividerItemDecoration = DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.recyclerView).context, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.details_item_divider, null))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerItemDecoration)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // The adapter keeps the fragment so rows can read intervalType, totalUageTime and
        // mainViewModel when bound or tapped.
        detailsAdapter = DetailsAdapter(this, listDetails)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = detailsAdapter
        // A pull reloads with the current interval and stored sort; showContent(true) later clears
        // the refreshing indicator.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener{ getUsageData()}

        // This is the only load at start-up, because the spinner's first selection is ignored. It
        // is skipped if the view is gone by then.
        Handler().postDelayed({ if (this.view != null) getUsageData() }, 300)
    }

    /**
     * false hides the list and the enable panel behind the progress bar; true reverses this and
     * stops the pull-to-refresh spinner. Each load calls false first and true on its result, even
     * a null one.
     */
    private fun showContent(show: Boolean) {
        if (show) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
            requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.enable).visibility = View.VISIBLE
            return
        }
        requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.enable).visibility = View.GONE
    }

    private fun updateUI() {
        // Run from onResume, so the shared title and back button are set again each time this
        // screen comes back into view.
        mainViewModel.showTitleEvent.value = getString(R.string.app_usage)
        mainViewModel.showBackButtonEvent.value = true
    }

    private fun triggerSort() {
        val builder = AlertDialog.Builder(context).setTitle(R.string.sort)
        // The dialog preselects the stored index (default 0). getApps reads 0 as usage time, 1 as
        // last pause time and 2 as count, each sorted largest first.
        builder.setSingleChoiceItems(R.array.sort, Util.getInt(context!!, "PREF_LIST_SORT_USAGE", 0)) { di, i ->
            Util.setInt(context!!, "PREF_LIST_SORT_USAGE", i)
            getUsageData()
            di.dismiss()
        }
        builder.create().show()
    }

    private fun initSpinner() {
        val adapter = ArrayAdapter.createFromResource(context!!, R.array.duration, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinner).adapter = adapter
        // The first selection is fired by the spinner itself on layout
        var isSpinnerInitial = true

        requireView().findViewById<Spinner>(R.id.spinner)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, j: Long) {
                if (!isSpinnerInitial) {
                    // Stored before reloading, so the load and any later row taps use the new
                    // interval.
                    intervalType = i
                    getUsageData()
                }
                isSpinnerInitial = false
            }
            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }
    }

    class DetailsAdapter(private val fragment: AppUsageFragment, private val appItems: ArrayList<AppItem>) : RecyclerView.Adapter<DetailsAdapter.ViewHolder>() {

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_app_usage, viewGroup, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = appItems[position]
            // Tapping builds the detail bundle from the bound item and the current interval, then
            // posts it tagged "APP_USAGE_DETAIL_TAG" through the view model.
            holder.itemView.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("PASS_FRAGMENT_PACKAGE", item.mPackageName)
                bundle.putInt("PASS_FRAGMENT_INTERVAL", fragment.intervalType)
                bundle.putString("PASS_FRAGMENT_CONTENT", "${AppUtil.formatMilliSeconds(item.mUsageTime)} - ${item.mCount} ${fragment.getString(R.string.time_s)}")
                fragment.mainViewModel.showFragmentWithBundleEvent.value = AppBundle("APP_USAGE_DETAIL_TAG", bundle)
            }
            holder.mName.text = item.mName
            holder.mUsage.text = Util.getStandardDayFromTimeStick(item.mEventTime)
            // Uses the singular string when the count is 0 or 1 and the plural one from 2 up.
            holder.mTime.text = "${AppUtil.formatMilliSeconds(item.mUsageTime)} - ${item.mCount} ${if (item.mCount > 1) fragment.getString(R.string.times) else fragment.getString(R.string.time)}"
            // Percent of the total, computed in Long before the cast; for example, 90,000 ms of
            // 360,000 ms gives 25. A zero total, such as mid-load, gives an empty bar instead of
            // dividing by zero.
            if (fragment.totalUageTime > 0) {
                holder.mProgress.progress = (item.mUsageTime * 100 / fragment.totalUageTime).toInt()
            } else {
                holder.mProgress.progress = 0
            }
            // Loads the package's icon through Glide with a cross-fade.
            Glide.with(fragment.context!!).load(AppUtil.getPackageIcon(fragment.context, item.mPackageName)).transition(DrawableTransitionOptions().crossFade()).into(holder.mIcon)
        }

        override fun getItemCount(): Int {
            return appItems.size
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var mName: TextView = view.findViewById(R.id.app_name)
            var mUsage: TextView = view.findViewById(R.id.app_usage)
            var mTime: TextView = view.findViewById(R.id.app_time)
            var mIcon: ImageView = view.findViewById(R.id.app_image)
            var mProgress: ProgressBar = view.findViewById(R.id.progressBar)

        }

    }

    override fun onDestroyView() {
        // Disposing drops any load still running, so its result never touches the view after it is
        // gone. A load goes on while the screen is only stopped.
        getCompositeDisposable().dispose()
        super.onDestroyView()
    }

    private fun getUsageData() {
        // Resets the total shown in the rows before the load replaces it.
        totalUageTime = 0
        showContent(false)
        getCompositeDisposable().add(
                Observable.fromCallable { getApps(Util.getInt(context!!, "PREF_LIST_SORT_USAGE", 0), intervalType) }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // A null result means getApps found no attached context; the old rows stay,
                    // but the loading state is still cleared.
                    it?.let {
                        listDetails.clear()
                        listDetails.addAll(it)
                        detailsAdapter.notifyDataSetChanged()
                        // The view may be gone by now, hence the safe calls.
                        view?.findViewById<TextView>(R.id.unlocks)?.text = AppUtil.formatMilliSeconds(totalUageTime)
                    }
                    showContent(true)
                    Util.log("getUsageData")
                }))
    }

    /**
     * Linear search that returns the first item with this package name, or null.
     */
    private fun containItem(list: List<AppItem>, packageName: String): AppItem? {
        for (item in list) {
            if (item.mPackageName.equals(packageName)) {
                return item
            }
        }
        return null
    }

    // Synchronized, so loads that overlap (refresh during a spinner load) add up the total in turn.
    @Synchronized
    fun getApps(sort: Int, offset: Int): List<AppItem>? {
        // Returns null when the fragment is not attached; getUsageData then keeps the old list.
        val context = context ?: return null
        totalUageTime = 0
        val apps = ArrayList<AppItem>()
        val values = ArrayList<AppItem>()
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val activities = HashMap<String, Long>()
        val pauseEvents = HashMap<String, ClonedEvent>()
        // The offset is mapped through SortEnum to a start and end time, which are passed as the
        // query's first and second bounds.
        val timeRange = AppUtil.getTimeRange(SortEnum.getSortEnum(offset))
        val usageEvents = usageStatsManager.queryEvents(timeRange[0], timeRange[1])
        // One Event is refilled by each getNextEvent call, so a pause that must outlive the loop
        // step is copied into a ClonedEvent.
        val event = UsageEvents.Event()
        // Each resume is paired with the following pause to add up foreground time per package
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event)
            val type = event.eventType
            val time = event.timeStamp
            val packageName = event.packageName
            // A package joins apps once, on its first resume. The start time is kept only if no
            // resume is already open, so back-to-back resumes count from the earliest one.
            if (type == UsageEvents.Event.ACTIVITY_RESUMED) {
                if (containItem(apps, packageName) == null) {
                    val mAppItem = AppItem()
                    mAppItem.mPackageName = packageName
                    apps.add(mAppItem)
                }
                if (!activities.containsKey(packageName)) {
                    activities[packageName] = time
                }
            }
            if (type == UsageEvents.Event.ACTIVITY_PAUSED) {
                // A pause with no open resume for the package is ignored.
                if (activities.size > 0 && activities.containsKey(packageName)) {
                    pauseEvents[packageName] = ClonedEvent(event)
                }
                // Closes the pair. Resume at 10,000 and pause at 70,000 adds 60,000 ms and one
                // count. Resume at 10,000 and pause at 10,800 gives 800 ms, which is dropped, but
                // the pair is still cleared.
                if (activities.containsKey(packageName) && pauseEvents.containsKey(packageName)) {
                    val cloneEvent = pauseEvents[packageName]
                    val currentApp = containItem(apps, packageName)
                    if (currentApp != null) {
                        currentApp.mEventTime = cloneEvent!!.timeStamp
                        val duration = cloneEvent.timeStamp - activities[packageName]!!
                        if (duration > 999) {
                            currentApp.mUsageTime += duration
                            currentApp.mCount += 1
                        }
                    }
                    // A resume still open when the events run out adds nothing.
                    activities.remove(packageName)
                    pauseEvents.remove(packageName)
                }
            }
        }
        if (apps.size > 0) {
            val cachePakageManager = context.packageManager
            for (app in apps) {
                // Both filters default to on when the preference is unset; the "android" package
                // below is skipped in every case.
                if (Util.getBoolean(context, "HIDE_UNINSTALL_APP", true) && !AppUtil.isInstalled(cachePakageManager, app.mPackageName)) {
                    continue
                }
                if (Util.getBoolean(context, "IGNORE_HOME_SCREEN", true) && Util.isHomePackage(context, app.mPackageName)) {
                    continue
                }
                if (app.mPackageName.equals("android")){
                    continue
                }
                // Display names are looked up only for apps that passed the filters.
                app.mName = AppUtil.parsePackageName(cachePakageManager, app.mPackageName)
                // Apps with one second or less in total are left out of both the list and the
                // total, so the bars are relative to listed apps only.
                if (app.mUsageTime > 999) {
                    values.add(app)
                    totalUageTime += app.mUsageTime
                }
            }
            // Any other sort value leaves apps in the order of their first resume.
            if (sort == 0) {
                values.sortWith(Comparator { left, right -> right.mUsageTime.compareTo(left.mUsageTime) })
            } else if (sort == 1) {
                values.sortWith(Comparator { left, right -> right.mEventTime.compareTo(left.mEventTime) })
            } else if (sort == 2) {
                values.sortWith(Comparator { left, right -> right.mCount.compareTo(left.mCount) })
            }
        }
        return values
    }

    override fun onResume() {
        super.onResume()
        updateUI()
    }
}
