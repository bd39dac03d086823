/*
 * Shows a bottom or right-side sheet that lists DLNA renderer devices for casting the current
 * video, and starts the cast when one is tapped. Discovery results arrive through the
 * OnCastMediaDeviceRegistryListener callbacks into the devices list, and prepareData rebuilds
 * devicesUIItems from it, split into previously connected and other devices. Callers run init
 * once, then createDevicesPopup to build the sheet, then showPopup to display it and start a
 * search. A cast success records the device id in preferences and starts the repeating search
 * timer. The host lifecycle binds and unbinds the cast service and stops the timer.
 */
package com.syvonix.lib.applet.media.video.cast.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.multitype.MultiTypeAdapter
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.startWebViewActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.cast.DLNACastHandlerHelper
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.media.video.cast.bean.CastVideo
import com.syvonix.lib.applet.media.video.cast.listener.DLNACastEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPauseEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPlayEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNASeekToEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAStopEventListener
import com.syvonix.lib.applet.media.video.cast.listener.OnCastMediaDeviceRegistryListener
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.PreferenceProperty
import com.syvonix.lib.applet.utils.RepeatingTimer
import com.syvonix.lib.applet.modules.ext.isValidWebUrl

/**
 * Ties the device list popup to the casting bottom bar: it tells castBBarUIController to show the
 * connecting, casting, failed, play, pause and stop states as cast events arrive.
 */
class CastPopupUIController(
    val context: Context,
    private val host: Host,
    val castBBarUIController: CastingBottomBarUIController
) : LifecycleObserverAdapter(), OnCastMediaDeviceRegistryListener {

    val TAG = "CastPopupUIController"

    /**
     * Set each time a sheet is inflated; it is also the probe isPopupShowing uses to decide
     * whether list rebuilds are worth doing.
     */
    private var rv_fin_cast_devices: RecyclerView? = null
    private var bottomVSheet: BottomSheet? = null

    private var appConfig: AppConfig? = null
    private val mAdapter: MultiTypeAdapter = MultiTypeAdapter()

    /**
     * The same list instance is handed to mAdapter in configView, so both list builders clear and
     * refill it in place and then notify the adapter instead of replacing it.
     */
    private val devicesUIItems: MutableList<Any> = mutableListOf()
    /**
     * Discovered renderers in arrival order; onDeviceAdded uses contains to keep duplicates out,
     * and onDeviceRemoved removes by the same equality.
     */
    private val devices: MutableList<CastMediaDevice> = mutableListOf()

    /**
     * Chooses the bottom layout or the right-side layout, and also decides whether tapping the
     * tips title closes the sheet first.
     */
    private var isBottom = true
    private var videoData: VideoData? = null
    private var actionListener: CastingUIActionListener? = null
    /**
     * Raised when a device is tapped and lowered after the first successful position seek, so
     * playback on the renderer resumes from the local position only once per cast.
     */
    @Volatile
    private var isNeedSynchronized = false
    /**
     * Prevents showPopup from starting another search while one is running; onStop resets it so
     * the next showPopup searches again.
     */
    private var isSearching = false

    /**
     * Ids of every device that has reported a successful cast, persisted under this key;
     * groupDevice uses it to split the list, and it only grows.
     */
    private var historyConnectedDeviceIds by PreferenceProperty<List<String>>(
        context,
        "cast-historyConnectedDeviceIds",
        emptyList()
    )

    /**
     * Builds the list once the sheet view exists: a vertical layout manager, a binder for device
     * rows and one for section titles, then the starting items.
     */
    private fun configView() {
        rv_fin_cast_devices?.let {

            val context = it.context
            it.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

            // On a device tap, switches the bottom bar to the connecting state, marks the row,
            // asks the handler to cast the resolved video path (named "Video" when there is no
            // name), remembers the target in castingDev and closes the sheet.
            mAdapter.register(CastDeviceItem::class.java, CastDeviceItemViewBinder {
                castBBarUIController.castConnectingUIShow()
                castBBarUIController.setCastingStatusViewHide(isShow = false, isBottom = true)
                FLog.d(TAG, "cast:videoSrc :" + videoData?.src)
                it.isSelected = true
                isNeedSynchronized = true
                DLNACastHandlerHelper.getDLNACastHandler().cast(
                    it.device,
                    CastVideo(getVideoPath(), videoData?.name ?: "Video")
                )
                // Stored before the cast result arrives, so onSuccess knows which id to add to the
                // history and the list can highlight the active device.
                castingDev = it.device
                dismissPopup()
            })
            mAdapter.register(CastTitleItem::class.java, CastTitleItemViewBinder())
            mAdapter.setItems(devicesUIItems)
            it.adapter = mAdapter
            // Fills the list before any discovery result, so the sheet opens with loading titles
            // rather than empty.
            initListData()
        }
    }

    /**
     * Must run before showPopup, because it stores the video to cast and creates the sheet that
     * showPopup shows.
     */
    fun createDevicesPopup(isBottom: Boolean = true, videoData: VideoData) {
        this.isBottom = isBottom
        this.videoData = videoData
        if (isBottom) {
            createVerticalBottomSheet(isBottom = true)
        } else {
            createVerticalBottomSheet(isBottom = false)
        }
        // Removes any pending endRunnable first, so repeated calls leave one ten second timeout
        // (10 * 1000 ms) that clears the loading state unless a device arrives sooner.
        MainThreadHandler.getHandler().removeCallbacks(endRunnable)
        MainThreadHandler.getHandler().postDelayed(endRunnable, 10 * 1000)
    }

    /**
     * Both branches inflate a layout and wire it through iniView before create; the right-hand
     * variant also calls isRight(true) on the builder.
     */
    private fun createVerticalBottomSheet(isBottom: Boolean = true) {
        bottomVSheet = if (isBottom) {
            val bottomSheetBuilder =
                BottomSheet.Builder(context, R.style.FinAppletTheme_BottomSheet_Cast)
            val contentView = LayoutInflater.from(context).inflate(
                R.layout.fin_applet_cast_v_bottom_popup_window,
                null
            )
            iniView(contentView)
            bottomSheetBuilder.setView(contentView)
            bottomSheetBuilder.enableDrag(false)
            val bottomSheet = bottomSheetBuilder.create()
            bottomSheet

        } else {
            val bottomSheetBuilder = BottomSheet.Builder(
                context,
                R.style.FinAppletTheme_RightSheet_Cast
            )
            val contentView = LayoutInflater.from(context).inflate(
                R.layout.fin_applet_cast_v_right_popup_window,
                null
            )
            iniView(contentView)
            bottomSheetBuilder.isRight(true)
            bottomSheetBuilder.enableDrag(false)
            bottomSheetBuilder.setView(contentView)
            val bottomSheet = bottomSheetBuilder.create()
            bottomSheet
        }
    }

    /**
     * Looks up the close button, the tips title and the recycler in the inflated layout;
     * configView runs last because it needs rv_fin_cast_devices set.
     */
    private fun iniView(view: View) {
        rv_fin_cast_devices = view.findViewById(R.id.rv_fin_cast_devices)
        view.findViewById<View>(R.id.iv_fin_cast_close).setOnClickListener {
            dismissPopup()
        }
        view.findViewById<View>(R.id.tv_fin_cast_title_tips).setOnClickListener {
            // In the side layout the sheet closes before the tips page opens; in the bottom layout
            // it stays open underneath.
            if (!isBottom) {
                dismissPopup()
            }
            context.startWebViewActivity(
                host.appId,
                host.finAppInfo.isDisableTbs,
                CAST_TIPS_PATH,
                context.getString(R.string.fin_applet_cast_pop_control_tips)
            )
        }
        configView()
    }

    /**
     * Starting list shown while discovery runs: every "can connect" title carries isLoading =
     * true; it does not check whether the popup is attached.
     */
    private fun initListData() {
        devicesUIItems.clear()

        if (devices.isEmpty()) {
            devicesUIItems.add(
                CastTitleItem(
                    title = context.getString(R.string.fin_applet_cast_pop_item_title_can_connect),
                    isLoading = true
                )
            )
        } else {
            // Missing groups become empty lists, so exactly one of the three branches below runs
            // once devices is non-empty.
            val (connectedList, nearList) = groupDevice().let {
                (it[IS_CONNECTED_KEY] ?: emptyList()) to (it[CAN_CONNECT_KEY] ?: emptyList())
            }

            if (connectedList.isEmpty() && nearList.isNotEmpty()) {
                devicesUIItems.add(
                    CastTitleItem(
                        title = context.getString(R.string.fin_applet_cast_pop_item_title_can_connect),
                        isLoading = true
                    )
                )

                for (device in nearList) {
                    devicesUIItems.add(
                        CastDeviceItem(
                            name = device.name,
                            device = device
                        )
                    )
                }
            }

            // Known devices only: they are listed with the active one selected, followed by a
            // loading title for other devices still being searched.
            if (connectedList.isNotEmpty() && nearList.isEmpty()) {
                devicesUIItems.add(
                    CastTitleItem(
                        title = context.getString(R.string.fin_applet_cast_pop_item_title_near_connected),
                        isLoading = false
                    )
                )
                for (device in connectedList) {
                    devicesUIItems.add(
                        CastDeviceItem(
                            name = device.name,
                            device = device,
                            isSelected = castingDev?.id == device.id
                        )
                    )
                }

                devicesUIItems.add(
                    CastTitleItem(
                        title = context.getString(R.string.fin_applet_cast_pop_item_title_can_connect_other),
                        isLoading = true
                    )
                )
            }

            if (connectedList.isNotEmpty() && nearList.isNotEmpty()) {
                devicesUIItems.add(
                    CastTitleItem(
                        title = context.getString(R.string.fin_applet_cast_pop_item_title_near_connected),
                        isLoading = false
                    )
                )
                for (device in connectedList) {
                    devicesUIItems.add(
                        CastDeviceItem(
                            name = device.name,
                            device = device,
                            isSelected = castingDev?.id == device.id
                        )
                    )
                }

                devicesUIItems.add(
                    CastTitleItem(
                        title = context.getString(R.string.fin_applet_cast_pop_item_title_can_connect_other),
                        isLoading = true
                    )
                )
                for (device in nearList) {
                    devicesUIItems.add(
                        CastDeviceItem(
                            name = device.name,
                            device = device
                        )
                    )
                }
            }
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * onPopupShow fires only when the sheet really changes from hidden to shown, so repeated calls
     * do not notify twice.
     */
    private fun showBottomSheet() {
        val bottomVSheet = bottomVSheet
        if (bottomVSheet != null) {
            if (!bottomVSheet.isShowing) {
                actionListener?.onPopupShow()
                bottomVSheet.show()
            }
        }
    }

    /**
     * Closes the sheet through onBackPressed and always reports onPopupHide, even when the sheet
     * was already hidden.
     */
    private fun dismissBottomSheet() {
        val bottomVSheet = bottomVSheet
        if (bottomVSheet != null) {
            bottomVSheet.onBackPressed()
            actionListener?.onPopupHide()
        }
    }

    private fun dismissPopup() {
        dismissBottomSheet()
    }

    /**
     * Treats an attached recycler as an open popup, which lets discovery callbacks skip rebuilding
     * a list nobody sees.
     */
    private fun isPopupShowing(): Boolean {
        return rv_fin_cast_devices?.isAttachedToWindow == true
    }

    /**
     * Final-state version of initListData used by discovery callbacks and the timeout: titles
     * never show loading, an empty list reads "no device to connect", and with known devices only
     * it adds a "no other device" title.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun prepareData() {
        // Before the sheet is first shown, devices still collects callbacks; only the visual list
        // is left stale.
        if (!isPopupShowing()) {
            return
        }

        devicesUIItems.clear()

        if (devices.isEmpty()) {
            devicesUIItems.add(
                CastTitleItem(
                    title = context.getString(R.string.fin_applet_cast_pop_item_title_no_dev_to_con),
                    isLoading = false
                )
            )
        } else {
            val (connectedList, nearList) = groupDevice().let {
                (it[IS_CONNECTED_KEY] ?: emptyList()) to (it[CAN_CONNECT_KEY] ?: emptyList())
            }

            if (connectedList.isEmpty() && nearList.isNotEmpty()) {
                devicesUIItems.add(
                    CastTitleItem(
                        title = context.getString(R.string.fin_applet_cast_pop_item_title_can_connect),
                        isLoading = false
                    )
                )

                for (device in nearList) {
                    devicesUIItems.add(
                        CastDeviceItem(
                            name = device.name,
                            device = device
                        )
                    )
                }
            }

            if (connectedList.isNotEmpty() && nearList.isEmpty()) {
                devicesUIItems.add(
                    CastTitleItem(
                        title = context.getString(R.string.fin_applet_cast_pop_item_title_near_connected),
                        isLoading = false
                    )
                )
                for (device in connectedList) {
                    devicesUIItems.add(
                        CastDeviceItem(
                            name = device.name,
                            device = device,
                            isSelected = castingDev?.id == device.id
                        )
                    )
                }

                devicesUIItems.add(
                    CastTitleItem(
                        title = context.getString(R.string.fin_applet_cast_pop_item_title_no_other_dev),
                        isLoading = false
                    )
                )
            }

            if (connectedList.isNotEmpty() && nearList.isNotEmpty()) {
                devicesUIItems.add(
                    CastTitleItem(
                        title = context.getString(R.string.fin_applet_cast_pop_item_title_near_connected),
                        isLoading = false
                    )
                )
                for (device in connectedList) {
                    devicesUIItems.add(
                        CastDeviceItem(
                            name = device.name,
                            device = device,
                            isSelected = castingDev?.id == device.id
                        )
                    )
                }


                devicesUIItems.add(
                    CastTitleItem(
                        title = context.getString(R.string.fin_applet_cast_pop_item_title_can_connect_other),
                        isLoading = false
                    )
                )
                for (device in nearList) {
                    devicesUIItems.add(
                        CastDeviceItem(
                            name = device.name,
                            device = device
                        )
                    )
                }
            }
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Example: history ["a"] with devices a and b gives {is_connected: [a], can_connect: [b]}, so
     * the list shows a under the near-connected title (selected when castingDev has id "a"), then
     * the "other" title, then b.
     */
    private fun groupDevice(): Map<String, List<CastMediaDevice>> {
        return devices.groupBy {
            if (historyConnectedDeviceIds.contains(it.id)) IS_CONNECTED_KEY else CAN_CONNECT_KEY
        }
    }

    /**
     * Loads the app config used by getVideoPath, joins the host lifecycle, and sets up the cast
     * handler in order: init, then the device listener, then action callbacks, then binding the
     * service.
     */
    fun init() {
        FLog.d(TAG, "init  ${hashCode()}")
        appConfig = host.getAppConfig()
        host.getLifecycleRegistry().addObserver(this)
        DLNACastHandlerHelper.getDLNACastHandler().init(context)
        DLNACastHandlerHelper.getDLNACastHandler().registerDeviceListener(this)
        DLNACastHandlerHelper.getDLNACastHandler().registerActionCallbacks(
            dlnaCastEventListener = object : DLNACastEventListener {
                override fun onFailed(message: String) {
                    castBBarUIController.castFailedUIShow()
                    FLog.d(TAG, "DLNACastEventListener  src:${videoData?.src}.u onFailed : $message")
                }

                override fun onSuccess(msg: String) {
                    FLog.d(TAG, "DLNACastEventListener onSuccess : $msg")
                    MainThreadHandler.getHandler().postDelayed({ }, 300)
                    // Appends the id only if it is new, then writes the whole list back, because
                    // the preference stores the list value as a whole.
                    castingDev?.let {
                        val historyList = historyConnectedDeviceIds.toMutableList()
                        if (!historyList.contains(it.id)) {
                            historyList.add(it.id)
                            historyConnectedDeviceIds = historyList

                        }
                    }
                    castBBarUIController.castingUIShow()
                    // The timer keeps calling searchDevice through repeatListener after a cast
                    // starts, so the device list keeps being refreshed.
                    startTimer()
                }
            },
            dlnaPauseEventListener = object : DLNAPauseEventListener {
                override fun onFailed(message: String) {
                    FLog.d(TAG, "DLNAPauseEventListener onFailed : $message")
                }

                override fun onSuccess(any: Void?) {
                    FLog.d(TAG, "DLNAPauseEventListener onSuccess : $any")
                }
            },
            dlnaPlayEventListener = object : DLNAPlayEventListener {
                override fun onFailed(message: String) {
                    FLog.d(TAG, "DLNAPlayEventListener onFailed : $message")

                }

                override fun onSuccess(any: Void?) {
                    FLog.d(TAG, "DLNAPlayEventListener onSuccess : $any")
                }
            },
            dlnaSeekToEventListener = object : DLNASeekToEventListener {
                override fun onFailed(message: String) {
                    FLog.d(TAG, "DLNASeekToEventListener onFailed : $message")
                }

                override fun onSuccess(time: Long?) {
                    FLog.d(TAG, "DLNASeekToEventListener onSuccess : $time")
                }
            },
            dlnaStopEventListener = object : DLNAStopEventListener {
                override fun onFailed(message: String) {
                    FLog.d(TAG, "DLNAStopEventListener onFailed : $message")
                }

                override fun onSuccess(message: Void?) {
                    FLog.d(TAG, "DLNAStopEventListener onSuccess : ${message}")
                }
            }
        )
        DLNACastHandlerHelper.getDLNACastHandler().bindCastService(context)
    }

    /**
     * Schedules repeatListener on finTimer with a 1000 ms argument; onStop and quitCast cancel it.
     */
    @Synchronized
    private fun startTimer() {
        finTimer.schedule(1000L, -1, repeatListener)
    }

    /**
     * Called when the renderer reports play: first moves the remote position to the local one if
     * still pending, then updates the bottom bar.
     */
    @Synchronized
    internal fun playCallBack() {
        startSynchronizePosition()
        castBBarUIController.onCastPlay()
    }

    @Synchronized
    internal fun pauseCallBack() {
        castBBarUIController.onCastPause()
    }

    @Synchronized
    internal fun stopCallBack() = castBBarUIController.onCastStop()

    /**
     * Example: a local position of 5000 ms seeks the renderer to 5000 and clears the flag; 800 ms
     * skips the seek and leaves the flag set, so a later play call tries again.
     */
    private fun startSynchronizePosition() {
        if (isNeedSynchronized) {
            val position = DimensionUtils.orZero(videoData?.position)
            if (position > 1000) {
                DLNACastHandlerHelper.getDLNACastHandler().seekTo(position)
                isNeedSynchronized = false
            }
        }
    }

    override fun onDeviceAdded(device: CastMediaDevice) {
        FLog.d(TAG, "  ${hashCode()}  onDeviceAdded  : ${device.name}  {}  ${device.id}  {}  ${device.deviceType} ")
        // Only devices whose type equals DEVICE_TYPE are listed; the first accepted device cancels
        // the pending timeout so the titles keep their state until prepareData redraws them.
        if (!devices.contains(device) && device.deviceType == DEVICE_TYPE) {
            devices.add(device)
            MainThreadHandler.getHandler().removeCallbacks(endRunnable)
            prepareData()
        }
    }

    override fun onDeviceRemoved(device: CastMediaDevice) {
        FLog.d(TAG, "onDeviceRemoved:" + device.name)
        // Removal rebuilds the list even when the device was not present.
        if (devices.isNotEmpty()) {
            devices.remove(device)
            prepareData()
        }
    }

    override fun onDeviceUpdated(device: CastMediaDevice) {
        FLog.d(TAG, "onDeviceUpdated:" + device.name)

    }

    /**
     * Releases the cast handler and leaves the host lifecycle, so this controller gets no further
     * lifecycle events.
     */
    override fun onDestroy() {
        FLog.d(TAG, "onDestroy")
        DLNACastHandlerHelper.getDLNACastHandler().release()
        removeCastObserver()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        FLog.d(TAG, "onPause")
    }

    /**
     * Restarts the search timer cancelled in onStop and binds the service again.
     */
    override fun onResume() {
        super.onResume()
        startTimer()
        FLog.d(TAG, "onResume")
        DLNACastHandlerHelper.getDLNACastHandler().bindCastService(context)
    }

    override fun onStart() {
        super.onStart()
        FLog.d(TAG, "onStart")
    }

    /**
     * Unbinding is wrapped because a failure here should not stop the timer cancel and search
     * reset that follow.
     */
    override fun onStop() {
        super.onStop()
        try {
            DLNACastHandlerHelper.getDLNACastHandler().unbindCastService(context)
        } catch (e: Exception) {
            e.printStackTrace()
            FLog.d(TAG, "onStop:" + e.message + " ")
        }
        FLog.d(TAG, "onStop")
        finTimer.cancel()
        FLog.d(TAG, "stopTimer 2")
        isSearching = false

    }

    /**
     * Each timer tick starts a new device search.
     */
    private val repeatListener = RepeatListener {
        DLNACastHandlerHelper.getDLNACastHandler().searchDevice()
    }

    internal val finTimer = RepeatingTimer()

    /**
     * Runs ten seconds after createDevicesPopup unless a device arrives first; it clears the
     * loading flags, and prepareData then redraws the list in its final, non-loading form.
     */
    private val endRunnable: Runnable = Runnable {
        FLog.d(TAG, "endRunnable")
        devicesUIItems.forEach {
            if (it is CastTitleItem) {
                it.isLoading = false
            }
        }
        prepareData()
    }

    /**
     * Local asset page opened by the tips title inside a web view activity.
     */
    private val CAST_TIPS_PATH = "file:///android_asset/web/cast/cast_tips.html"
    fun setOnCastingUIActionListener(actionListener: CastingUIActionListener) {
        this.actionListener = actionListener
    }

    /**
     * A valid web URL is cast as it is; any other src is resolved through appConfig to a local
     * file and cast by its absolute path, or by an empty string when appConfig has no file.
     */
    private fun getVideoPath(): String {
        if (videoData?.src.isValidWebUrl()) {
            return videoData?.src!!
        } else {
            var filePath = appConfig?.getLocalFile(context, videoData?.src!!)?.absolutePath ?: ""
            return filePath
        }
    }

    /**
     * Clears the shared active device and stops the search timer; it does not unbind the service
     * or close the popup.
     */
    fun quitCast() {
        castingDev = null
        finTimer.cancel()
    }

    /**
     * castingDev lives in the companion, so every controller instance sees the same active device.
     */
    companion object {
        internal var castingDev: CastMediaDevice? = null
    }

    /**
     * Discovery callbacks for any other device type are ignored.
     */
    private val DEVICE_TYPE = "MediaRenderer"

    /**
     * Map keys produced by groupDevice and read back by both list builders.
     */
    private val IS_CONNECTED_KEY = "is_connected"
    private val CAN_CONNECT_KEY = "can_connect"

    fun removeCastObserver() {
        host.getLifecycleRegistry().removeObserver(this)
    }

    /**
     * Shows the sheet immediately and starts discovery one second later; isSearching makes later
     * calls skip the search until onStop resets it.
     */
    fun showPopup() {
        showBottomSheet()
        MainThreadHandler.getHandler().postDelayed({
            if (!isSearching) {
                DLNACastHandlerHelper.getDLNACastHandler().searchDevice()
                FLog.d(TAG, "searchDevice")
                isSearching = true
            }
        },1000)
    }
}
