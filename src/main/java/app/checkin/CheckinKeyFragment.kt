/*
 * Drives a station check-in screen: it locates the user against a cached station, decides whether
 * they are close enough, and lets them send a check-in key. On view setup the station is found in
 * StationLocationCache by the stationcd argument, a map fragment is attached and a LocationTask is
 * started. onResult compares the fix with the station and, within 300 m and with a location
 * permission granted, starts loader 14 for the station status, which onResultLoaded maps to an
 * input, out-of-hours, no-place or completed view state. startCheckinKeyLoader sends the keyword
 * through loader 15, whose answer is shown in a dialog. The bound views, stationInfo, the handler
 * and the timeoutScheduled flag are shared by all these callbacks.
 */
package app.checkin

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.KeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.analytics.FirebaseAnalyticsHolder
import app.api2.ApiLoader
import app.api2.AsyncLoader
import app.api2.ResultCallback
import app.base.AlertDialogFragment
import app.base.BaseFragment
import app.base.FragmentTask
import app.base.DelayedTask
import app.crypto.StationLocationCache
import androidx.core.content.ContextCompat
import app.data.CallResult
import app.data.LocationResult
import app.data.OrderRecord
import app.data.SampleRecord
import location.CoordinateUtils
import app.dialog.DialogClickListener
import app.checkin.DialogClickListener as CheckinDialogListener
import location.LocationTask
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import app.network.ScreenPage
import app.network.WebHelper
import app.types.DspTypeHelper
import util.StringUtils
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import jp.co.evvario.jrepoint.R

/**
 * Passes itself as the map callback, the LocationTask and loader callback and the key button's
 * click listener, so every asynchronous answer comes back into this one instance.
 */
class CheckinKeyFragment : BaseFragment(), OnMapReadyCallback, ResultCallback {
    /**
     * Filled from the campaignid argument and defaulting to "" when missing; sent as campaign_id
     * by both loaders.
     */
    private var campaignId = ""
    private var stationCode = ""
    /**
     * Starts as the cached station heading and is replaced by OrderRecord.orderId from loader 14
     * results; used in the title and in the analytics event.
     */
    @JvmField var stationName: String? = ""
    /**
     * Never assigned in this class; startCheckinKeyLoader sends whatever value it holds at that
     * moment as the keyword argument.
     */
    @JvmField var keyword: String = ""

    /**
     * Its summary and image are parsed as latitude and longitude and its source as a radius in
     * meters; it stays null when the cache has no matching id, which sends every location result
     * to the no-place state.
     */
    private var stationInfo: SampleRecord? = null
    /**
     * Assigned only in onMapReady, so every use in onResult is guarded with isInitialized.
     */
    private lateinit var googleMap: GoogleMap
    private var mapFragment: SupportMapFragment? = null
    /**
     * Removed and replaced on each accepted location result, so at most one station marker is
     * tracked.
     */
    private var marker: Marker? = null

    /** キー送信ボタン */
    private lateinit var keyButtonText: TextView
    /** 現在地が範囲外の案内テキスト */
    private lateinit var noPlaceText: TextView
    /** キー入力フィールド */
    private lateinit var keyEditText: EditText
    /** 操作案内テキスト */
    private lateinit var opeGuideText: TextView
    /** 営業時間外の注意テキスト */
    private lateinit var outOfServiceHoursText: TextView
    /** チェックイン完了テキスト */
    private lateinit var finText: TextView

    /**
     * Bound to the main looper so the timeout runs on the UI thread; cancelRequests clears
     * everything posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted 15 000 ms after the no-place, out-of-hours or completed state is shown.
     */
    private val timeoutRunnable = DelayedTask(4, this)
    /**
     * True once a timeout is armed, which stops later states from re-arming it; it is cleared only
     * in the permission-granted path of onResult, and loadData reads it to restart location.
     */
    @JvmField var timeoutScheduled = false
    /**
     * Created in onViewReady, so loadData and onRequestPermissionsResult must not run before the
     * view is ready.
     */
    lateinit var locationTask: LocationTask
    // The host context under the name this screen uses.
    private val fragmentContext get() = hostContext

    /**
     * Inflates without attaching; the container only supplies layout parameters.
     */
    override fun createView(
        rootView: LayoutInflater?,
        containerView: ViewGroup?
    ): View? {
        return rootView?.inflate(R.layout.fragment_content_checkin_key, containerView, false)
    }

    override fun onViewReady(savedData: Bundle?) {
        val root = view ?: return

        // Without arguments the ids stay "" and stationInfo stays null.
        val bundle = arguments
        if (bundle != null) {
            campaignId = bundle.getString("campaignid", "")
            stationCode = bundle.getString("stationcd", "")

            var sample: SampleRecord? = null
            val cacheData = StationLocationCache.read(fragmentContext)
            if (cacheData != null) {
                // Linear search where the first record whose id equals stationCode wins; no match
                // leaves stationInfo null.
                for (sampleRecord in cacheData.stationData?.items!!) {
                    if (StringUtils.isEqual(stationCode, sampleRecord.id)) {
                        sample = sampleRecord
                        break
                    }
                }
            }

            if (sample != null) {
                stationInfo = sample
                stationName = sample.heading
                val stationNameLabel = root.findViewById<TextView>(R.id.station_name)
                stationNameLabel?.text = getString(R.string.checkin_button_title, stationName)
            }
        }

        opeGuideText = root.findViewById(R.id.checkin_key_ope_guide_tv)
        noPlaceText = root.findViewById(R.id.checkin_key_no_place_tv)
        keyEditText = root.findViewById(R.id.checkin_key_et)
        opeGuideText = root.findViewById(R.id.checkin_key_ope_guide_tv)
        keyButtonText = root.findViewById(R.id.checkin_key_btn_tv)
        // The button starts enabled; showNoPlaceState and the out-of-hours branch drop this
        // listener and resetViews sets it again.
        keyButtonText.setOnClickListener(this)
        outOfServiceHoursText = root.findViewById(R.id.out_of_service_hours_guid_tv)
        finText = root.findViewById(R.id.checkinkey_fin_tv)
        
        // Reuses a map fragment already in the container so a recreated view does not add a second
        // one.
        if (requireActivity().supportFragmentManager.findFragmentById(R.id.map_container_view) == null) {
            val newMapFragment = SupportMapFragment()
            mapFragment = newMapFragment
            parentFragmentManager.beginTransaction().apply {
                add(R.id.map_container_view, newMapFragment)
                commit()
            }
        } else {
            mapFragment = requireActivity().supportFragmentManager.findFragmentById(R.id.map_container_view) as SupportMapFragment?
        }
        // The map arrives later in onMapReady.
        mapFragment?.getMapAsync(this)
        // Location starts without waiting for the map, whose callback may never come.
        locationTask = LocationTask(fragmentContext, this, this)
        locationTask.start()
    }

    /**
     * When the inherited errorCode is 15, the key request through loader 15 is started.
     */
    override fun onInitData(args: Bundle?) {
        if (errorCode == 15) {
            startCheckinKeyLoader()
        }
    }

    /**
     * Removes a pending timeout as well, but timeoutScheduled stays true, so the next loadData
     * restarts location.
     */
    override fun cancelRequests() {
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Location is restarted only after a timeout was armed, that is after a no-place, out-of-hours
     * or completed state.
     */
    override fun loadData() {
        WebHelper.logScreenView(ScreenPage.CHECKIN_KEY.ordinal)
        if (timeoutScheduled) {
            locationTask.start()
        }
    }

    /**
     * The loader id is used as an index into DspTypeHelper.values(30) only when positive and in
     * bounds, otherwise 1 is used; the ordinal of that value picks the branch. Both known branches
     * show progress, which onResultLoaded hides.
     */
    override fun createLoader(loaderId: Int, bundle: Bundle?): AsyncLoader? {
        val reqId = DspTypeHelper.ordinal(
            if (loaderId > 0 && DspTypeHelper.values(30).size > loaderId) DspTypeHelper.values(30)[loaderId] else 1
        )
        return when (reqId) {
            14 -> {
                showProgress()
                ApiLoader(fragmentContext!!, bundle, 3)
            }
            15 -> {
                showProgress()
                ApiLoader(fragmentContext!!, bundle, 4)
            }
            else -> null
        }
    }

    /**
     * Only the key button is handled, and only while the view exists.
     */
    override fun onClickItem(source: View?) {
        val viewId = source?.id
        if (viewId == R.id.checkin_key_btn_tv && view != null)  {

            val key = view?.let { it.findViewById<EditText>(R.id.checkin_key_et).text?.toString() }
            // A null or empty key shows an inline message and marks the field with background
            // level 1; no request is made.
            if (StringUtils.isEmpty(key)) {
                val message = getString(R.string.checkin_key_empty)
                if (view != null) {
                    view!!.findViewById<TextView>(R.id.notification_text).apply {
                        text = message
                        visibility = View.VISIBLE
                    }
                }
                view?.let {
                    it.findViewById<EditText>(R.id.checkin_key_et).background.apply {
                        level = 1
                    }
                }
            } else {
                // Clears a previous inline error before asking for confirmation.
                resetViews()

                val body = getString(R.string.error_message_checkin_key)
                val yesButton = getString(android.R.string.ok)
                val noButton = getString(android.R.string.cancel)
                // The entered key travels with the listener into the confirmation dialog.
                val listener = DialogClickListener(1, this, key)
                val builder = AlertDialogFragment()
                builder.title=null
                builder.message=body
                builder.positiveLabel=yesButton
                builder.positiveListener = listener
                // Because isExit is true the cancel button gets no listener; only OK calls back.
                val isExit = true
                if (StringUtils.isNotEmpty(noButton)) {
                    builder.negativeLabel = noButton
                    builder.negativeListener = if (isExit) null else listener
                }
                // The dialog is queued through the activity, so baseActivity must be non-null
                // here.
                val uiTaskHandler = FragmentTask(baseActivity)
                uiTaskHandler.beginRequest(builder)
                baseActivity!!.postDialog(uiTaskHandler)
            }
        }
    }

    /**
     * Uses the same id mapping as createLoader so both sides agree on which request finished.
     */
    override fun onResultLoaded(loader: AsyncLoader, result: CallResult?) {
        val requestId = loader.requestId
        when (DspTypeHelper.ordinal(
            if (requestId > 0 && DspTypeHelper.values(30).size > requestId) DspTypeHelper.values(30)[requestId] else 1
        )) {
            14 -> {
                destroyLoader(loader.requestId)
                hideProgress()

                val contentTitleView = view?.findViewById<TextView>(R.id.station_name)
                // 0000 restores the input state; 7000, 3010 and 3000 get dedicated states; any
                // other code is treated like 0000.
                if (StringUtils.isEqual(result?.resultCode, "0000")) {
                    stationName = (result?.data as OrderRecord).orderId
                    contentTitleView?.text = getString(R.string.checkin_button_title, stationName)

                    resetViews()

                } else if (result?.resultCode == "7000") {
                    // 営業時間外
                    opeGuideText.visibility = View.VISIBLE
                    // Out-of-hours state: the field stays visible with its error background while
                    // the button loses its listener and drops to level 0, so no key can be sent.
                    noPlaceText.visibility = View.GONE
                    keyEditText.visibility = View.VISIBLE
                    keyEditText.background?.apply {
                        level = 1
                    }
                    keyButtonText.visibility = View.VISIBLE
                    keyButtonText.background.apply {
                        keyButtonText.setOnClickListener(null)
                        level = 0
                    }
                    val key = ""
                    if (!StringUtils.isEmpty(key)) {
                        keyButtonText.text = key
                    }
                    outOfServiceHoursText.visibility = View.VISIBLE
                    finText.visibility = View.GONE

                    // While the flag is set the pending timeout is kept. Otherwise pending
                    // callbacks are dropped and a fresh timeout is armed.
                    if (!timeoutScheduled) {
                        handler.removeCallbacksAndMessages(null)
                        handler.postDelayed(timeoutRunnable, 15000L)
                        timeoutScheduled = true
                    }

                } else if (result?.resultCode == "3010") {
                    // 3010 shows the same no-place state as a failed location check.
                    showNoPlaceState()

                } else if (result?.resultCode == "3000") {
                    /** 状態: チェックイン完了済 */
                    stationName = (result.data as OrderRecord).orderId
                    contentTitleView?.text = getString(R.string.checkin_button_title, stationName)
                    // Completed state: everything but the finished text is hidden, then the
                    // timeout is armed as in the other end states.
                    view?.apply {
                        findViewById<TextView>(R.id.notification_text).apply {
                            text = ""
                            visibility = View.GONE
                        }
                        opeGuideText.visibility = View.GONE
                        noPlaceText.visibility = View.GONE
                        keyEditText.visibility = View.GONE
                        keyButtonText.visibility = View.GONE
                        outOfServiceHoursText.visibility = View.GONE
                        finText.visibility = View.VISIBLE
                    }

                    if (!timeoutScheduled) {
                        handler.removeCallbacksAndMessages(null)
                        handler.postDelayed(timeoutRunnable, 15000L)
                        timeoutScheduled = true
                    }

                } else {
                    // Unknown codes still read orderId for the title, so data is expected to be an
                    // OrderRecord.
                    stationName = (result?.data as OrderRecord).orderId
                    contentTitleView?.text = getString(R.string.checkin_button_title, stationName)
                    resetViews()
                }
            }
            15 -> {
                destroyLoader(loader.requestId)
                hideProgress()
                // Success shows a one-button dialog; a code containing 8000 anywhere gets no
                // dialog or view change, only the progress is hidden.
                if (StringUtils.isEqual(result?.resultCode, "0000")) {
                    val listener = CheckinDialogListener(this, 1)
                    // The record's status becomes the dialog title and its amount the message.
                    val title = (result?.data as OrderRecord).status
                    val message = (result!!.data as OrderRecord).amount
                    val yesButton = getString(android.R.string.ok)
                    // With a null label the negative branch is skipped, leaving only OK.
                    val noButton = null
                    val isExit = true
                    val builder = AlertDialogFragment()
                    builder.title=title
                    builder.message=message
                    builder.positiveLabel=yesButton
                    builder.positiveListener = listener
                    if (StringUtils.isNotEmpty(noButton)) {
                        builder.negativeLabel = noButton
                        builder.negativeListener = if (isExit) null else listener
                    }
                    val uiTaskHandler = FragmentTask(baseActivity)
                    uiTaskHandler.beginRequest(builder)
                    baseActivity!!.postDialog(uiTaskHandler)
                    
                } else if ((result?.resultCode ?: "").contains("8000", false)) {
                    
                } else {
                    // Request-error texts are the default; 3020, 7000 and 3000 replace them.
                    var title = getString(R.string.checkin_key_request_error_title)
                    var message = getString(R.string.checkin_key_request_error_body)
                    if (StringUtils.isEqual(result?.resultCode, "3020")) {
                        title = getString(R.string.checkin_key_checked_yet_title)
                        message = getString(R.string.checkin_key_checked_yet_body)
                        // For 3020 the key field is also marked with the error background.
                        view?.let { it.findViewById<EditText>(R.id.checkin_key_et).background.apply { level = 1 } }

                    } else if (StringUtils.isEqual(result?.resultCode, "7000")) {
                        // 営業時間外
                        title = getString(R.string.checkin_key_store_closed_title)
                        message = getString(R.string.checkin_key_store_closed_body)

                    } else if (StringUtils.isEqual(result?.resultCode, "3000")) {
                        title = getString(R.string.checkin_key_checked_title)
                        message = getString(R.string.checkin_key_checked_body)
                    }

                    // For 3020 the alert has no listener and an analytics event is logged; every
                    // other failure passes CheckinDialogListener with 0.
                    if (StringUtils.isEqual(result?.resultCode, "3020")) {
                        showAlert(title, message, null)

                        // Event name, station name and error value are keyed by string resources,
                        // then copied one by one into the event bundle.
                        val tags = mutableMapOf<String, String>()
                        tags[getString(R.string.ga4_event_name)] = getString(R.string.ga4_event_checkin_key)
                        tags[getString(R.string.ga4_param2_checkin_key_name)] = stationName ?: ""
                        tags[getString(R.string.ga4_param3_checkin_key_name)] = getString(R.string.ga4_param3_checkin_key_value_err)
                        FirebaseAnalyticsHolder.getAnalytics().logEvent(getString(R.string.ga4_event_checkin_key),
                            Bundle().also { bundle ->
                                tags.iterator().forEach { tag -> bundle.putString(tag.key, tag.value) }
                            })
                    } else {
                        showAlert(title, message, CheckinDialogListener(this, 0))
                    }
                }
            }
        }
    }

    /**
     * The map layout is hidden until onResult gets a nonzero fix and shows it again.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        val frameLayout = view?.findViewById<LinearLayout>(R.id.mapLayout)
        frameLayout!!.visibility = View.GONE

        this.googleMap = googleMap
    }

    override fun onResult(locationResult: LocationResult) {
        // A missing view, unknown station or nonzero retCd all fall through to the no-place state.
        if (view != null && stationInfo != null && locationResult.retCd == 0) {
            val lat = locationResult.latitude
            val lng = locationResult.longitude

            // 表示を初期化
            resetViews()

            // A fix of exactly 0.0, 0.0 is treated as no position and hides the map.
            if (lat == 0.0 && lng == 0.0) {
                showNoPlaceState()
                val frameLayout = view?.findViewById<LinearLayout>(R.id.mapLayout)
                frameLayout?.run {
                    visibility = View.GONE
                }
            } else {
                val frameLayout = view?.findViewById<LinearLayout>(R.id.mapLayout)

                // Any exception while drawing or measuring leads to the no-place state with the
                // map hidden.
                try {
                    frameLayout?.run {
                        visibility = View.VISIBLE

                        var targetLatLng = LatLng(lat, lng)
                        val mapOptions = MarkerOptions()

                        stationInfo?.let {
                            val stationLatLng = LatLng(
                                CoordinateUtils.parseCoordinate(it.summary), CoordinateUtils.parseCoordinate(it.image))

                            mapOptions.position(stationLatLng)

                            // Location.distanceBetween writes the distance in meters to
                            // results[0].
                            val results = FloatArray(3)
                            Location.distanceBetween(
                                CoordinateUtils.parseCoordinate(lat.toString()),
                                CoordinateUtils.parseCoordinate(lng.toString()),
                                CoordinateUtils.parseCoordinate(it.summary),
                                CoordinateUtils.parseCoordinate(it.image),
                                results)
                            // Within the station radius the camera centers on the station,
                            // otherwise on the user; for example 120 m with source "200" centers
                            // on the station, while an unparsable source becomes 0 and only a
                            // distance of 0 does.
                            if (results[0] <= try {
                                    java.lang.Float.parseFloat(it.source)
                                } catch (e: RuntimeException) {
                                    0f
                                }
                            ) {
                                targetLatLng = LatLng(
                                    CoordinateUtils.parseCoordinate(it.summary), CoordinateUtils.parseCoordinate(it.image)
                                )
                            }
                        }
                        // Zoom 15 with no tilt and no bearing.
                        // Without the map (its callback may not have come) only the map steps are skipped.
                        if (this@CheckinKeyFragment::googleMap.isInitialized) {
                        val update = CoordinateUtils.toCameraUpdate(CameraPosition(targetLatLng, 15f, 0f, 0f))
                        googleMap.moveCamera(update)
                        }

                        // Matches when either fine or coarse location is granted; with neither,
                        // the method returns after resetViews, with no marker and no request.
                        when (PackageManager.PERMISSION_GRANTED) {
                            ContextCompat.checkSelfPermission(baseActivity!!, Manifest.permission.ACCESS_FINE_LOCATION),
                            ContextCompat.checkSelfPermission((baseActivity!!),
                                Manifest.permission.ACCESS_COARSE_LOCATION) -> {

                                if (this@CheckinKeyFragment::googleMap.isInitialized) {
                                googleMap.clear()
                                marker?.remove()
                                marker = googleMap.addMarker(mapOptions)

                                googleMap.uiSettings.apply {

                                    isZoomControlsEnabled = false
                                    isCompassEnabled = false
                                    isMyLocationButtonEnabled = false
                                    isScrollGesturesEnabled = false
                                    isZoomGesturesEnabled = false
                                    isTiltGesturesEnabled = false
                                    isRotateGesturesEnabled = false
                                }
                                }

                                // Clears the flag without removing a pending timeout, so the next
                                // end state removes it and arms a fresh 15 000 ms one.
                                timeoutScheduled = false

                                val results = FloatArray(3)
                                Location.distanceBetween(
                                    CoordinateUtils.parseCoordinate(lat.toString()),
                                    CoordinateUtils.parseCoordinate(lng.toString()),
                                    CoordinateUtils.parseCoordinate(stationInfo!!.summary),
                                    CoordinateUtils.parseCoordinate(stationInfo!!.image),
                                    results)
                                // This 300 m limit is fixed and separate from the station radius
                                // used for the camera; 250 m sends the request, 350 m shows the
                                // no-place state.
                                if (results[0] > 300) {
                                    showNoPlaceState()
                                } else {
                                    // リクエスト発行
                                    val loaderId = 14
                                    val loaderArgs = Bundle()
                                    loaderArgs.putString("campaign_id", campaignId)
                                    loaderArgs.putString("station_cd", stationCode)

                                    // The answer arrives in onResultLoaded under the status
                                    // branch.
                                    initLoader(loaderId, loaderArgs, this@CheckinKeyFragment)
                                }

                            } else -> return
                        }
                    }
                } catch (e: Exception) {
                    showNoPlaceState()
                    frameLayout?.visibility = View.GONE
                }
            }

        } else {
            showNoPlaceState()
        }
    }

    /**
     * Only a grant for LocationTask's request code resumes location; any denial feeds a failed
     * result into onResult.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                LocationTask.PERMISSION_REQUEST_CODE -> {
                    locationTask.request()
                }
            }
        } else {
            // A retCd of -1 fails the check in onResult and shows the no-place state.
            val errorCode = -1
            val locationResult = LocationResult()
            locationResult.retCd = errorCode
            onResult(locationResult)
        }
    }

    /**
     * Sends the current keyword with the station ids; the answer is handled by the key branch of
     * onResultLoaded.
     */
    fun startCheckinKeyLoader() {
        val loaderId = 15
        val loaderArgs = Bundle()
        loaderArgs.putString("campaign_id", campaignId)
        loaderArgs.putString("station_cd", stationCode)
        loaderArgs.putString("keyword", keyword)
        initLoader(loaderId, loaderArgs, this@CheckinKeyFragment)
    }

    /**
     * Input state: clears the inline message, hides the notices and re-enables typing and the
     * button.
     */
    private fun resetViews() {
        val root = view ?: return
        val notificationText = root.findViewById<TextView>(R.id.notification_text)
        notificationText.run {
            text = ""
            visibility = View.GONE
        }
        opeGuideText.visibility = View.VISIBLE
        noPlaceText.visibility = View.GONE
        keyEditText.visibility = View.VISIBLE
        // Restores the key listener that showNoPlaceState saved in the tag; a tag that is not a
        // KeyListener would fail this cast.
        keyEditText.tag?.run {
            keyEditText.keyListener = this as KeyListener
        }
        keyEditText.background?.apply {
            level = 0
        }
        keyButtonText.visibility = View.VISIBLE
        // Button level 1 with a listener marks it as active, the opposite of the disabled states.
        keyButtonText.background.apply {
            keyButtonText.setOnClickListener(this@CheckinKeyFragment)
            level = 1
        }
        val key = ""
        if (!StringUtils.isEmpty(key)) {
            keyButtonText.text = key
        }
        outOfServiceHoursText.visibility = View.GONE
        finText.visibility = View.GONE
    }

    /**
     * No-place state: the field is visible but read-only and the button has no listener.
     */
    private fun showNoPlaceState() {
        // If the view is gone only the view changes are skipped; the timeout below is still armed.
        view?.also {
            val notificationText = it.findViewById<TextView>(R.id.notification_text)
            notificationText.run {
                text = ""
                visibility = View.GONE
            }
            opeGuideText.visibility = View.GONE
            noPlaceText.visibility = View.VISIBLE
            keyEditText.visibility = View.VISIBLE
            // Saves the key listener in the tag before nulling it so resetViews can restore input;
            // a second call keeps the saved one. This makes the field read-only while keeping it
            // visible.
            keyEditText.tag=keyEditText.keyListener ?: keyEditText.tag
            keyEditText.keyListener = null
            keyEditText.background?.apply {
                level = 1
            }
            keyButtonText.visibility = View.VISIBLE
            keyButtonText.background.apply {
                keyButtonText.setOnClickListener(null)
                level = 0
            }
            val key = ""
            if (!StringUtils.isEmpty(key)) {
                keyButtonText.text = key
            }
            outOfServiceHoursText.visibility = View.GONE
            finText.visibility = View.GONE
        }

        /** 経過時間のタイムアウトタスクを生成 */
        // The 15 000 ms timeout is posted only while no timeout is marked as scheduled, after
        // any pending callbacks are removed. A timeout already armed is kept.
        if (!timeoutScheduled) {
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(timeoutRunnable, 15000L)
            timeoutScheduled = true
        }
    }
}
