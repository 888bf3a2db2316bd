/*
 * Lists the device's launcher apps in two sections, split by a saved per-package allow flag, lets
 * the user move each app between the sections, and edits a daily start and end time. onViewCreated
 * wires the list and, after a short delay, callGetApp builds the app list on a worker thread
 * through getListApp. It copies the result into listApps, the list the adapter shows, and into
 * listApps2, the full copy the search bar filters from. Each tap goes through handleClick, which
 * checks usage access, moves the row and saves the flag. The schedule and the allow flags are kept
 * in preferences through Util and AppUtils.
 */
package com.ixledor.screentime.feature.extras

import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Handler
import android.os.Process
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixledor.screentime.MainActivity
import com.ixledor.screentime.base.BaseFragment
import com.ixledor.screentime.cusview.SwitchButton
import com.ixledor.screentime.util.AppUtil
import com.ixledor.screentime.util.AppUtils
import com.ixledor.screentime.util.Util
import com.arainyday.pubgmode.gamemode.R
import com.arlib.floatingsearchview.FloatingSearchView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import es.dmoral.toasty.Toasty

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.DecimalFormat

class DowntimeFragment: BaseFragment() {


    /**
     * The same list object the adapter holds, so every change here, including the filtered copy
     * written by DowntimeAdapter.setdata, is what the RecyclerView shows and what handleClick
     * positions refer to.
     */
    val listApps=ArrayList<AppDowntimeModel>()
    /**
     * Unfiltered copy used as the search source; handleClick updates it in step with listApps so
     * search results keep each app's current section.
     */
    val listApps2=ArrayList<AppDowntimeModel>()
    /**
     * Built in onViewCreated; callGetApp, handleClick and the search listener all use it, so none
     * of them may run before the view is created.
     */
    lateinit var allowAdapter:DowntimeAdapter

    override fun onViewCreated(view: View?) {

        // The list is looked up three times by id; each lookup returns the same RecyclerView.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewAllow).layoutManager = LinearLayoutManager(context,RecyclerView.VERTICAL,false)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewAllow).setHasFixedSize(true)

        allowAdapter = DowntimeAdapter(this,listApps)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewAllow).adapter = allowAdapter

        requireView().findViewById<RelativeLayout>(R.id.schedule_container).setOnClickListener {
            showScheduleDialog()
        }

        // The Handler binds to the calling thread's looper, here the main thread, so callGetApp
        // starts there 250 ms later, unless the view is gone by then.
        Handler().postDelayed({
            if (this.view != null) callGetApp()
        },250)

        setupSearchBar()
    }

    /**
     * Only MODE_ALLOWED counts as granted; MODE_DEFAULT or MODE_IGNORED return false, so the
     * permission dialog shows for them too.
     */
    private fun hasUsagePermission(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(), context.packageName)

        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun checkUsagePermission(context: Context) {
        // Restart the main screen once usage access has been granted in the system settings.
        try {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // The listener can fire for changes that do not grant access, so it checks the mode
            // again and keeps watching until the op is allowed.
            appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, context.packageName, object : AppOpsManager.OnOpChangedListener {
                override fun onOpChanged(op: String, packageName: String) {
                    val mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        Process.myUid(), context.packageName)
                    if (mode != AppOpsManager.MODE_ALLOWED) {
                        return
                    }
                    // Stops watching before the restart so the listener fires at most one
                    // relaunch.
                    appOps.stopWatchingMode(this)
                    val intent = Intent(context, MainActivity::class.java)
                    // NEW_TASK with CLEAR_TASK removes the current task, so the app restarts on a
                    // fresh MainActivity with the new permission.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                }
            })
            // Opens the system usage-access screen after the watcher is registered, so a grant
            // made there is seen. Any failure in either step is swallowed and nothing happens.
            startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        } catch (ignored: Exception) {
        }
    }

    /**
     * true shows the list and the summary text and hides the spinner; false does the reverse. Both
     * branches hide enable_container.
     */
    private fun showContent(show: Boolean){
        if (show) {
            requireView().findViewById<LinearLayout>(R.id.enable_container)?.visibility = View.GONE

            requireView().findViewById<RecyclerView>(R.id.recyclerViewAllow)?.visibility = View.VISIBLE

            requireView().findViewById<ProgressBar>(R.id.loading)?.visibility = View.GONE

            requireView().findViewById<TextView>(R.id.downTimeSum)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.enable_container)?.visibility = View.GONE

            requireView().findViewById<RecyclerView>(R.id.recyclerViewAllow)?.visibility = View.GONE

            requireView().findViewById<ProgressBar>(R.id.loading)?.visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.downTimeSum)?.visibility = View.GONE
        }
    }

    private fun showScheduleDialog(){
        // Shared by the click listeners and the time listener: 0 edits the start time, 1 the end time.
        var type = 0

        // No parent is passed, so layout params on the dialog's root view are not applied.
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.schedule_dialog, null)
        val startTime: TextView = dialogView.findViewById(R.id.start_time)
        val endTime: TextView = dialogView.findViewById(R.id.end_time)
        val picker: TimePicker = dialogView.findViewById(R.id.time_picker)

        startTime.setOnClickListener{
            type = 0
            setTimePicker(picker, type)
            updatePickerButton(startTime, endTime, type)
        }
        endTime.setOnClickListener{
            type = 1
            setTimePicker(picker, type)
            updatePickerButton(startTime, endTime, type)
        }
        // Must be set before setTimePicker fills in the hour, so the 0 to 23 value is shown as is.
        picker.setIs24HourView(true)
        setTimePicker(picker, type)
        updatePickerButton(startTime, endTime, type)

        // Each change is saved at once as minutes since midnight, for example 9:30 saves 9*60+30 =
        // 570. Nothing waits for the OK button.
        picker.setOnTimeChangedListener { view, hourOfDay, minute ->
            val pref = if (type==0) "PREF_START_TIME" else "PREF_END_TIME"
            Util.setInt(context!!, pref, hourOfDay*60+minute)
        }

        val builder = AlertDialog.Builder(context)
        builder.setView(dialogView)

        // The only button; it closes the dialog and redraws the schedule label from the saved
        // values. The dialog cannot be dismissed any other way because it is not cancelable.
        builder.setNegativeButton(getString(R.string.ok)){dialog,which->
            dialog.cancel()
            updateScheduleValue()
        }
        builder.setCancelable(false)

        val alertDialog = builder.create()
        alertDialog.window!!.attributes.windowAnimations = R.style.DialogTheme

        alertDialog.show()

    }

    /**
     * Reads the two saved minute counts and formats them as HH:MM. For 605 and 690: 605/60 = 10
     * and 605%60 = 5, and the "00" pattern pads to "05", giving "10:05 ~ 11:30". The defaults 600
     * and 660 give "10:00 ~ 11:00". The label changes only when this runs, which is from the
     * dialog's OK button.
     */
    private fun updateScheduleValue() {
        val decimalFormat = DecimalFormat("00")
        val startTime = Util.getInt(context!!, "PREF_START_TIME", 10*60)
        val endTime = Util.getInt(context!!, "PREF_END_TIME", 11*60)
        val scheduleValue = requireView().findViewById<TextView>(R.id.schedule_value)
        scheduleValue.text = decimalFormat.format(startTime/60)+":"+decimalFormat.format(startTime%60)+" ~ "+decimalFormat.format(endTime/60)+":"+decimalFormat.format(endTime%60)

    }

    /**
     * Marks the field being edited with the primary dark colour and bold text and resets the other
     * to gray and normal, so the user can see which time the picker changes.
     */
    internal fun updatePickerButton(startTime: TextView?, endTime: TextView?, type: Int) {
        if (type == 0) {
            startTime?.setTextColor(resources.getColor(R.color.colorPrimaryDark,null))
            startTime?.setTypeface(Typeface.DEFAULT_BOLD)
            endTime?.setTextColor(resources.getColor(R.color.gray,null))
            endTime?.setTypeface(Typeface.DEFAULT)
        } else {
            endTime?.setTextColor(resources.getColor(R.color.colorPrimaryDark,null))
            endTime?.setTypeface(Typeface.DEFAULT_BOLD)
            startTime?.setTextColor(resources.getColor(R.color.gray,null))
            startTime?.setTypeface(Typeface.DEFAULT)
        }
    }

    /**
     * Loads the saved minute count for the chosen field, with the same defaults as
     * updateScheduleValue, and splits it into hour and minute, so 660 shows as 11:00.
     */
    internal fun setTimePicker(timePicker: TimePicker?, type: Int) {
        val pref = if (type==0) "PREF_START_TIME" else "PREF_END_TIME"
        val defaultValue = if (type==0) 10*60 else 11*60
        val schedule = Util.getInt(context!!, pref, defaultValue)
        timePicker!!.hour = schedule/60
        timePicker.minute = schedule%60
    }

    override fun onResume() {
        super.onResume()

        // Sets the shared toolbar title and back button through the activity's view model each
        // time the screen comes back.
        getMainViewModel().getShowTitleEvent().value = getString(R.string.downtime)
        getMainViewModel().getShowBackButtonEvent().value = true

        // Runs on every resume, so the non-cancelable dialog comes back after each return from
        // settings until access is granted.
        if (!hasUsagePermission(context!!)) {
            val builder = AlertDialog.Builder(context!!)
            builder.setTitle(getString(R.string.usage_data_access))
            builder.setMessage(getString(R.string.usage_data_access_sum))
            builder.setPositiveButton(getString(R.string.ok)) { _, _ ->
                Toasty.info(context!!, getString(R.string.grant_permission_guide), Toast.LENGTH_LONG, false).show()
                checkUsagePermission(context!!)
            }
            builder.setNegativeButton(getString(R.string.cancel), ResumeCancelListener)

            val alertDialog = builder.create()
            alertDialog.window?.attributes?.windowAnimations = R.style.DialogTheme
            alertDialog.setCancelable(false)
            alertDialog.window?.attributes?.windowAnimations = R.style.DialogTheme
            alertDialog.show()
            // DATA_ACCESS records the last permission result. The adapter's click handler reads it
            // to decide whether to flip the switch.
            AppUtils.setBoolean(context!!, "DATA_ACCESS", false)
        } else {
            AppUtils.setBoolean(context!!, "DATA_ACCESS", true)
        }


    }

    /**
     * Does nothing; the dialog closes and the list stays usable without access.
     */
    object ResumeCancelListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {

        }
    }

    /**
     * Runs on a worker thread, so it builds a new list; callGetApp puts it into listApps and listApps2
     * on the main thread.
     */
    private fun getListApp(): ArrayList<AppDowntimeModel> {
        val apps = ArrayList<AppDowntimeModel>()

        try {

            // Get the app list
            val packageManager = context!!.packageManager
            val intent = Intent(Intent.ACTION_MAIN, null)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            // Only activities in the launcher category are returned, so apps without a launcher
            // icon never appear.
            val resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA)
            val hash = HashMap<String, Boolean>()
            val listAllowedApp = ArrayList<AppDowntimeModel>()
            val listBlockedApp = ArrayList<AppDowntimeModel>()
            for (resolveInfo in resolveInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                // A package can have several launcher activities. The map keeps the first of them,
                // and this app's own package is left out.
                if (packageName != context!!.packageName && hash[packageName] == null) {
                    hash[packageName] = true
                    // The preference key is the package name itself. A package never saved reads
                    // false and goes to the second group.
                    if (AppUtils.getBoolean(context!!,packageName,false)){
                        val label = AppUtil.parsePackageName(packageManager, packageName)
                        listAllowedApp.add(AppDowntimeModel(packageName, label, true))
                    } else {
                        val label = AppUtil.parsePackageName(packageManager, packageName)
                        listBlockedApp.add(AppDowntimeModel(packageName, label, false))
                    }
                }
            }

            // Sort alphabet
            listAllowedApp.sortWith(AllowedAppComparator)
            listBlockedApp.sortWith(BlockedAppComparator)

            // apps is filled only after both lists are built. If an exception is thrown
            // earlier, it stays empty.
            apps.add(AppDowntimeModel("", "", true))
            apps.addAll(listAllowedApp)
            apps.add(AppDowntimeModel("", "", true))
            apps.addAll(listBlockedApp)

        } catch (e: Exception) {
            Util.log("getListApp Exception $e")
        }
        return apps
    }

    /**
     * Orders by label case-insensitively, lowered with the default locale. BlockedAppComparator
     * does exactly the same.
     */
    object AllowedAppComparator: Comparator<AppDowntimeModel> {
        override fun compare(p1: AppDowntimeModel?, p2: AppDowntimeModel?): Int {
            return p1!!.label.toLowerCase().compareTo(p2!!.label.toLowerCase())
        }
    }

    object BlockedAppComparator: Comparator<AppDowntimeModel> {
        override fun compare(p1: AppDowntimeModel?, p2: AppDowntimeModel?): Int {
            return p1!!.label.toLowerCase().compareTo(p2!!.label.toLowerCase())
        }
    }

    /**
     * Called by the adapter with the row's current position, which must point at an app row in
     * listApps, not a header.
     */
    fun handleClick(position: Int){

        if (!hasUsagePermission(context!!)) {
            val builder = AlertDialog.Builder(context!!)
            builder.setTitle(getString(R.string.usage_data_access))
            builder.setMessage(getString(R.string.usage_data_access_sum))
            builder.setPositiveButton(getString(R.string.ok)) { _, _ ->
                Toasty.info(context!!, getString(R.string.grant_permission_guide), Toast.LENGTH_LONG, false).show()
                checkUsagePermission(context!!)
            }
            builder.setNegativeButton(getString(R.string.cancel), HandleCancelListener)

            val alertDialog = builder.create()
            alertDialog.window?.attributes?.windowAnimations = R.style.DialogTheme
            alertDialog.setCancelable(false)
            alertDialog.window?.attributes?.windowAnimations = R.style.DialogTheme
            alertDialog.show()
            AppUtils.setBoolean(context!!, "DATA_ACCESS", false)
        } else {
            AppUtils.setBoolean(context!!, "DATA_ACCESS", true)

            // The two branches below rebuild the row with the opposite flag and save it under the
            // package name. An allowed app goes to the end of the list, after the blocked apps and
            // unsorted. A blocked app goes to index 1, just below the first header. With [H, A, B,
            // H, C], tapping A gives [H, B, H, C, A'], and tapping C gives [H, C', A, B, H].
            val appItem = listApps[position]

            if (appItem.isAllow){
                // Removes the matching entry from the search copy and adds the new one at the same
                // spot as in listApps, so both lists stay in the same order.
                listApps2.remove(listApps[position])
                listApps2.add(AppDowntimeModel(appItem.packageName, appItem.label, false))

                listApps.removeAt(position)
                listApps.add(AppDowntimeModel(appItem.packageName, appItem.label, false))
                // notifyItemMoved animates the row and does not rebind it. The adapter's click
                // handler flips the switch itself to show the new state.
                allowAdapter.notifyItemMoved(position, listApps.size-1)

                AppUtils.setBoolean(context!!, appItem.packageName, false)
            } else {
                listApps2.remove(listApps[position])
                listApps2.add(1,AppDowntimeModel(appItem.packageName, appItem.label, true))

                listApps.removeAt(position)
                listApps.add(1,AppDowntimeModel(appItem.packageName, appItem.label, true))
                allowAdapter.notifyItemMoved(position, 1)

                AppUtils.setBoolean(context!!, appItem.packageName, true)
            }
        }
    }

    object HandleCancelListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {

        }
    }

    /**
     * Assigned each time callGetApp runs and kept so onDestroyView can cancel the load.
     */
    private lateinit var callGetAppDisposable: Disposable

    private fun callGetApp(){
        // Shows the spinner while the list is built.
        showContent(false)

        // getListApp runs on a new thread; the result comes back on the main thread, where both
        // lists are replaced and the adapter is redrawn in full.
        callGetAppDisposable = Observable.fromCallable{
            getListApp()
        }.subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe{
                listApps.clear()
                listApps.addAll(it)
                listApps2.clear()
                listApps2.addAll(it)
                showContent(true)
                allowAdapter.notifyDataSetChanged()
            }
    }

    override fun onDestroyView() {
        // The load goes on while the screen is stopped and ends with its view. The view can go
        // before the delayed callGetApp has assigned the disposable.
        if (::callGetAppDisposable.isInitialized) {
            callGetAppDisposable.dispose()
        }
        super.onDestroyView()
    }


    /**
     * Uses two view types chosen per row by getItemViewType. App rows show a switch, icon and
     * label; header rows show a title.
     */
    class DowntimeAdapter(private val fragment: DowntimeFragment, private val appItems:ArrayList<AppDowntimeModel>):
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            private var USER_TYPE = 1
            private var HEADER_TYPE = 2
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val appItem= appItems[position]

            // App row: the switch is set from the saved flag, and the tap listener is set again on
            // each bind.
            if (getItemViewType(position) == USER_TYPE) {
                val viewholder = holder as ViewHolder
                viewholder.ic_indicator.isChecked = appItem.isAllow

                viewholder.itemView.setOnClickListener {
                    // adapterPosition gives the row's current place, which can differ from the
                    // bound position after notifyItemMoved.
                    fragment.handleClick(viewholder.adapterPosition)
                    // handleClick has just saved DATA_ACCESS for this tap, so the switch flips
                    // only when usage access was granted and the row really moved.
                    if (AppUtils.getBoolean(fragment.context!!, "DATA_ACCESS", false)){
                        viewholder.ic_indicator.isChecked = !viewholder.ic_indicator.isChecked
                    }
                }
                viewholder.app_name.text = appItem.label

                Glide.with(fragment.context!!)
                    .load(AppUtil.getPackageIcon(fragment.context,appItem.packageName))
                    .transition(DrawableTransitionOptions().crossFade())
                    .into(viewholder.ic_app)
            } else {
                val header = holder as SectionHeaderViewHolder
                // Only the header at index 0 gets the first title; any other header row, including
                // the one between the groups, gets the second.
                header.header.text = if (position==0) "Blocked Apps" else "Choose Apps"
            }


        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val viewHolder: RecyclerView.ViewHolder
            if (viewType == USER_TYPE) {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_downtime, parent, false)
                viewHolder = ViewHolder(v)
            } else {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_app_header, parent, false)
                viewHolder = SectionHeaderViewHolder(v)
            }
            return viewHolder
        }

        override fun getItemViewType(position: Int): Int {
            // Rows with an empty package name are the headers that getListApp inserts and the
            // search keeps.
            return if (appItems[position].packageName.isEmpty())
                HEADER_TYPE
            else USER_TYPE
        }

        override fun getItemCount(): Int {
            return appItems.size
        }

        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view){
            var ic_indicator: SwitchButton = view.findViewById(R.id.ic_indicator)
            var ic_app: ImageView = view.findViewById(R.id.ic_app)
            var app_name: TextView = view.findViewById(R.id.app_name)
        }

        /**
         * appItems is the fragment's listApps, so this replaces that list's contents in place.
         * Clearing first would also empty the source if the same list were passed.
         */
        fun setdata(appItemList:ArrayList<AppDowntimeModel>){
            appItems.clear()
            appItems.addAll(appItemList)
            notifyDataSetChanged()
        }

        class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            internal var header: TextView = itemView.findViewById<TextView>(R.id.header)
        }

    }

    override fun getLayoutId()= R.layout.downtime_fragment

    private fun setupSearchBar(){
        // Every text change rebuilds the visible list from listApps2. Both headers always stay;
        // apps stay when their label contains the query, ignoring case. An empty query matches
        // every label, so clearing the search brings back the full list.
        requireView().findViewById<FloatingSearchView>(R.id.schedule_floating_search_view).setOnQueryChangeListener(object: FloatingSearchView.OnQueryChangeListener{
            override fun onSearchTextChanged(oldQuery: String?, newQuery: String?) {
                Log.e("QUERYLOG", "$oldQuery , $newQuery")
                val sortedList = ArrayList<AppDowntimeModel>()
                listApps2.forEach {
                    if (it.packageName.isNotEmpty()){
                        if (it.label.toLowerCase().contains(newQuery!!.toLowerCase()))
                            sortedList.add(it)
                    } else
                        sortedList.add(it)

                }
                allowAdapter.setdata(sortedList)
            }

        })
    }
}
