/*
 * Runs a check-in screen that polls the device location about every 15 seconds, picks the nearest
 * cached station within its allowed distance, and loads a member check-in web page built from the
 * member number, display mode, station id and a stay-start stamp. requestLocation starts a fix
 * through LocationTask, and the fix or its absence is handled in onResult, which updates station
 * and dwell state, moves a static map, reloads the WebView and re-posts refreshRunnable on
 * handler. The flags refreshScheduled, locationRequested, needsReset and pageLoaded are shared by
 * onInitData, loadData, cancelRequests and onResult so that a second poll is not posted while one
 * is pending, and so that polling restarts cleanly after the screen is left. The check-in call
 * itself goes through createLoader and onResultLoaded, which turn result codes into error alerts
 * or open the check-in page.
 */
package jp.co.evvario.jrepoint.controller.checkin

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.util2.AppUtils
import app.base.BaseFragment
import app.base.UrlLoadingClient
import app.data.CallResult
import app.data.LocationResult
import app.data.ItemRecord as OnetimeTokenBean
import app.data.SampleRecord
import app.crypto.BasicInfoCache
import app.crypto.StationLocationCache
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import app.network.NetworkUtils
import app.network.WebHelper
import androidx.core.content.ContextCompat
import app.auth.WindowApis
import app.types.DspTypeHelper
import location.CoordinateUtils
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import jp.co.evvario.jrepoint.R
import app.api2.ApiRequestTask
import app.api2.AsyncLoader
import app.api2.ResultCallback
import location.LocationTask
import app.checkin.LookupHolder
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import util.StringUtils

class CheckinFragment : BaseFragment(), OnMapReadyCallback, ResultCallback {
    /**
     * When true and showMapAt gets a station, the camera centres on that station's coordinates
     * instead of the device position; onResult sets it only for an in-range station outside
     * display mode 2.
     */
    var useStationLocation: Boolean = false
    var mapFragment: SupportMapFragment? = null
    var mapContainer: LinearLayout? = null
    lateinit var _googleMap: GoogleMap
    var marker: Marker? = null

    /**
     * Cleared just before each WebView load; while false, onResult re-posts the next poll.
     */
    var pageLoaded = false
    lateinit var _locationTask: LocationTask
    /**
     * False until the first poll of a visit, which runs at once; after that, polls started from
     * onInitData or loadData wait 15 seconds.
     */
    var locationRequested = false
    /**
     * Set after a check-in result or cancelRequests so that the next loadData clears the poll
     * flags and asks for a location at once.
     */
    var needsReset = false
    /**
     * Guards the postDelayed calls so that only one refreshRunnable is queued; onResult clears it
     * on entry so the result can queue the next one.
     */
    var refreshScheduled = false
    /**
     * Station id written into the page URL; an empty string means no station, which also keeps the
     * poll running.
     */
    var currentStationId = ""
    var webView: WebView? = null

    val refreshRunnable = Runnable { requestLocation() }

    /**
     * Main-looper handler; removeCallbacksAndMessages(null) drops every queued poll at once.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Station from the previous in-range fix, compared with the new one to decide whether the stay
     * timer keeps running.
     */
    var lastStation: SampleRecord? = null
    /**
     * Time the stay at lastStation began; null once the stay limit has been reached, so the stamp
     * is made only once per stay.
     */
    var _watchStart: LocalDateTime? = null
    /**
     * Station id from the "station_cd" argument, read only in display mode 2, where it replaces
     * the located station.
     */
    var stationCode: String = ""
    var timestamp = ""
    /**
     * Station id of the page last loaded; the check-in link in onResultLoaded uses this value, not
     * currentStationId.
     */
    var loadedStationId: String? = ""
    /**
     * Stay-start time as yyyyMMddHHmmss, set once the stay limit is reached and cleared when the
     * station changes or goes out of range.
     */
    var watchStartText = ""
    /**
     * Set when a "8000" result reloads the page, so the next onInitData runs loader 11 instead of
     * polling, then clears it.
     */
    var returningFromCheckin = false
    // Set while a location fix is awaited; DelayedTask kind 3 clears it when the wait times out.
    @JvmField
    var waitingLocation = false

    /**
     * A fix that did not come in time: the request is dropped and the page loads as with no
     * location, which also schedules the next poll.
     */
    fun handleLocationTimeout() {
        _locationTask.stop()
        onResult(null)
    }

    // Page links: "close" finishes the screen with the code, other pages open through the activity.
    fun openPage(code: Int) = finishWithResult(code)

    fun openUrl(url: String?) = openLink(url)

    /**
     * prepare must run before canRequest. When no request can be made, onResult(null) still runs,
     * so the page loads without a station and the next poll gets scheduled.
     */
    fun requestLocation() {
        _locationTask.prepare()
        if (_locationTask.canRequest()) {
            showProgress()
            _locationTask.request()
        } else {
            onResult(null)
        }
    }

    /**
     * Clears the page and poll flags and drops queued polls, so the next onInitData or loadData
     * asks for a location at once; needsReset and useStationLocation are left as they are.
     */
    fun resetState() {
        loadedStationId = null
        locationRequested = false
        refreshScheduled = false
        pageLoaded = false
        handler.removeCallbacksAndMessages(null)
    }

    fun showMapAt(lat: Double, lng: Double, station: SampleRecord?) {
        // Before onViewReady finds the container there is nothing to show, so the call does
        // nothing.
        val container = mapContainer ?: return

        try {
            container.visibility = View.VISIBLE

            val pos = if (useStationLocation && station != null) {
                LatLng(
                    CoordinateUtils.parseCoordinate(station.summary),
                    CoordinateUtils.parseCoordinate(station.image)
                )
            } else {
                LatLng(lat, lng)
            }
            // Zoom 15 with no tilt or bearing.
            val cameraPosition = CameraPosition(pos, 15f, 0.0f, 0.0f)
            val cameraUpdate = CoordinateUtils.toCameraUpdate(cameraPosition)
            _googleMap.moveCamera(cameraUpdate)

            // Without fine or coarse permission the camera has already moved, but the my-location
            // layer, the marker and the locked gestures are left unchanged.
            if (ContextCompat.checkSelfPermission(
                    baseActivity!!,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    baseActivity!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            _googleMap.isMyLocationEnabled = true

            // The old marker is always removed; a new one is added only for a non-null station, so
            // a call with no station leaves the map without a marker.
            marker?.remove()
            station?.let {
                val markerOptions = MarkerOptions().apply {
                    position(LatLng(
                        CoordinateUtils.parseCoordinate(station.summary),
                        CoordinateUtils.parseCoordinate(station.image)
                    ))
                }
                marker = _googleMap.addMarker(markerOptions)
            }

            // All controls and gestures are turned off so the map stays a fixed preview centred on
            // the chosen point.
            _googleMap.uiSettings.apply {
                isZoomControlsEnabled = false
                isCompassEnabled = false
                isMyLocationButtonEnabled = false
                isScrollGesturesEnabled = false
                isZoomGesturesEnabled = false
                isTiltGesturesEnabled = false
                isRotateGesturesEnabled = false
            }
        } catch (exception: Exception) {
            mapContainer?.visibility = View.GONE
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Stays hidden until a usable fix reaches showMapAt.
        mapContainer?.visibility = View.GONE
        _googleMap = googleMap
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial, or an empty grant array from a cancelled dialog, is passed on as retCd -1,
        // which hides the map, loads the page without a station and schedules another poll.
        if (grantResults.size == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            onResult(LocationResult().apply { retCd = -1 })
        } else if (requestCode == 12345) {
            _locationTask.request()
        }
    }

    override fun onViewReady(savedInstanceState: Bundle?) {
        val view = this.view ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val wm = baseContext?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            WindowApis.readWindowMetrics(wm)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val display = baseContext?.display
            val d = DisplayMetrics()
            @Suppress("DEPRECATION")
            display?.getRealMetrics(d)
        } else {
            val wm = baseContext?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getMetrics(DisplayMetrics())
        }

        mapContainer = view.findViewById(R.id.checkin_map_container)

        val checkinHint = view.findViewById<TextView>(R.id.hint_title_tv)
        checkinHint.setOnClickListener(this)

        // An existing map fragment in the container is reused, so a recreated view does not stack
        // a second SupportMapFragment; either way onMapReady later supplies the map.
        if (requireActivity().supportFragmentManager.findFragmentById(R.id.google_map_container) == null) {
            mapFragment = SupportMapFragment()
            parentFragmentManager.beginTransaction().apply {
                add(R.id.google_map_container, mapFragment!!, null)
                commit()
            }
        } else {
            mapFragment = requireActivity().supportFragmentManager
                .findFragmentById(R.id.google_map_container) as SupportMapFragment?
        }
        mapFragment?.getMapAsync(this)
    }

    override fun onClickItem(v: View?) {
        when (v?.id) {
            R.id.hint_title_tv -> openLink("https://www2.rewards.example/member/checkin-hint/")
        }
    }

    override fun createLoader(id: Int, args: Bundle?): AsyncLoader? {
        // ローダーIDから種別を取得（範囲外は先頭の種別）
        val type = if (id > 0 && DspTypeHelper.values(30).size > id) DspTypeHelper.values(30)[id] else 1
        when (LookupHolder.SWITCH_MAP[DspTypeHelper.ordinal(type)]) {
            1 -> {
                showProgress()
                val loader = ApiRequestTask(baseContext!!, 3)
                // A check-in call is created with forceRequest set, and the progress indicator
                // stays up until onResultLoaded hides it.
                loader.forceRequest = true
                return loader
            }
        }
        return null
    }

    override fun createView(
        inflater: LayoutInflater?,
        container: ViewGroup?
    ): View? {
        _locationTask = LocationTask(requireContext(), this, this)
        handler.removeCallbacksAndMessages(null)
        currentStationId = ""
        loadedStationId = null
        locationRequested = false
        refreshScheduled = false
        pageLoaded = false
        return inflater?.inflate(R.layout.checkin_page, container, false)
    }

    override fun onResultLoaded(loader: AsyncLoader, r: CallResult?) {
        val requestId = loader.requestId
        // Same id-to-type fallback as createLoader, so results are only handled for loaders that
        // createLoader builds.
        val type = if (requestId > 0 && DspTypeHelper.values(30).size > requestId) DspTypeHelper.values(30)[requestId] else 1
        when (LookupHolder.SWITCH_MAP[DspTypeHelper.ordinal(type)]) {
            1 -> {
                destroyLoader(loader.requestId)
                hideProgress()
                val result = r?.data as OnetimeTokenBean
                // Only "0000" and "8000" count as success; every other code, including a missing
                // one, ends in an alert.
                if (!StringUtils.isEqual(r!!.resultCode, "0000") &&
                    "8000" != r.resultCode
                ) {
                    val title = getString(R.string.call_error_title)
                    val resultCode = r.resultCode

                    // 結果コードに対応するエラー種別を検索（該当なしは共通エラー）
                    var callError = 13
                    // Takes the first error type, in the order values(13) returns them, whose code
                    // matches; codes shared by two types, such as "3010" or "9000", resolve to
                    // whichever comes first, and unmatched codes keep type 13.
                    for (errorType in DspTypeHelper.values(13)) {
                        val code = when (errorType) {
                            1 -> "0300"
                            2 -> "3000"
                            3, 5 -> "3010"
                            4 -> "3020"
                            6 -> "3040"
                            7 -> "3030"
                            8 -> "7000"
                            9 -> "8000"
                            10 -> "8100"
                            11, 12 -> "9000"
                            13 -> "9100"
                            else -> throw NullPointerException()
                        }
                        if (code == resultCode) {
                            callError = errorType
                            break
                        }
                    }

                    // resources 安全処理
                    val res: Resources? = resources
                    // If resources are unavailable the alert is still shown, with a null message.
                    val message = if (res != null) {
                        res.getString(
                            when (callError) {
                                1 -> R.string.caller_err_timeout
                                2 -> R.string.caller_err_invalid
                                3 -> R.string.caller_err_login
                                4 -> R.string.caller_err_membership
                                5 -> R.string.caller_err_timeout_popup
                                6 -> R.string.caller_err_dms
                                7 -> R.string.caller_err_caller
                                8 -> R.string.caller_err_maintenance
                                9 -> R.string.caller_err_maintenance_popup
                                10 -> R.string.caller_err_multiple_stores
                                11 -> R.string.caller_refresh_error
                                12 -> R.string.caller_err_comm
                                13 -> R.string.caller_err_common
                                else -> throw NullPointerException()
                            }
                        )
                    } else {
                        null
                    }

                    showAlert(title, message, null)
                } else {
                    val memberNo = AppUtils.getMemberNumber(requireContext())

                    val url = "https://www2.rewards.example/member/app-checkin/" + memberNo + "/" +
                            loadedStationId + "/" + result.label

                    // "8000" reloads the current page and marks the return, unless the network
                    // layer needs a login, in which case the app is restarted.
                    if ("8000" == r.resultCode) {
                        if (!NetworkUtils.loginRequired) {
                            returningFromCheckin = true
                            loadUrlWithPush("")
                        } else {
                            WebHelper.restartApplication(baseActivity)
                        }
                    } else {
                        openLink(url)
                    }
                    // After any successful result the next loadData restarts polling from scratch,
                    // and the page is scrolled back to the top.
                    needsReset = true
                    view?.findViewById<ScrollView>(R.id.scrollView)?.scrollY = 0
                }
            }
        }
    }

    override fun onInitData(args: Bundle?) {
        // Error code 11 or a return from a "8000" check-in runs loader 11 instead of starting the
        // location poll.
        if (errorCode != 11 && !returningFromCheckin) {
            if (args != null && NetworkUtils.displayMode == 2) {
                stationCode = args.getString("station_cd", "")
            }
            useStationLocation = false
            // The first visit polls at once; later visits wait 15 seconds. refreshScheduled stops
            // a second path from queuing another poll.
            if (!refreshScheduled) {
                if (locationRequested) {
                    handler.postDelayed(refreshRunnable, 15000L)
                } else {
                    requestLocation()
                    locationRequested = true
                }
                refreshScheduled = true
            }
        } else {
            initLoader(11, null, this)
            returningFromCheckin = false
        }
    }

    override fun loadData() {
        val activity = baseActivity
        // Only acts while the activity's requestCode is 5, the same value onResult checks before
        // it keeps polling.
        if (activity != null && activity.requestCode == 5) {
            WebHelper.logScreenView(5)
            // needsReset turns the next poll into an immediate one by clearing locationRequested.
            if (needsReset) {
                loadedStationId = null
                locationRequested = false
                refreshScheduled = false
                pageLoaded = false
                needsReset = false
                useStationLocation = false
            }
            if (!refreshScheduled) {
                if (locationRequested) {
                    handler.postDelayed(refreshRunnable, 15000L)
                } else {
                    requestLocation()
                    locationRequested = true
                }
                refreshScheduled = true
            }
        }
    }

    override fun cancelRequests() {
        // Drops any queued poll; needsReset makes loadData start over when the screen comes back.
        handler.removeCallbacksAndMessages(null)
        needsReset = true
    }

    override fun onResult(result: LocationResult?) {
        // Results that arrive after the fragment is detached are dropped without rescheduling,
        // which ends the poll.
        if (!isAdded) {
            Log.w("CheckinFragment", "Fragment not attached, skipping execOnGmsResult()")
            return
        }
        hideProgress()
        refreshScheduled = false
        val activity = baseActivity
        // If another screen is showing, the result is ignored and no new poll is queued.
        if (activity == null || activity.requestCode != 5) return

        // In display mode 2, a station_cd found in the cache overrides the fix: a non-null result
        // gets that station's coordinates and retCd 0, even after a failed fix. With a null
        // result, only currentStationId is set.
        if (NetworkUtils.displayMode == 2 && StringUtils.isNotEmpty(stationCode)) {
            val cache = StationLocationCache.read(baseContext)
            val rec: SampleRecord? = if (cache != null) {
                cache.stationData?.items!!.firstOrNull { StringUtils.isEqual(stationCode, it.id) }
            } else {
                null
            }

            if (rec != null) {
                currentStationId = stationCode
                if (result != null) {
                    result.apply {
                        retCd = 0
                        latitude = CoordinateUtils.parseCoordinate(rec.summary)
                        longitude = CoordinateUtils.parseCoordinate(rec.image)
                    }
                }
            } else {
                currentStationId = ""
            }
        }

        if (result != null && result.retCd == 0) {
            val latitude = result.latitude
            val longitude = result.longitude

            // Takes the first entry of the distance-sorted station list as the closest one.
            val closestStation: SampleRecord? = AppUtils
                .sortStationsByDistance(
                    baseContext,
                    latitude.toString(),
                    longitude.toString()
                )[0]

            // 直近直線距離範囲内の駅を採用
            val rec = if (closestStation != null && closestStation.score <= "${closestStation.source}".toFloatOrNull().let { it ?: 0f }) closestStation else null

            // Stay tracking runs only outside display mode 2, where the station comes from the fix
            // rather than from station_cd.
            if (NetworkUtils.displayMode != 2) {
                if (rec != null) {
                    // 指定範囲内の駅
                    currentStationId = "${rec.id}"
                    useStationLocation = true

                    val last = lastStation
                    if (last != null) {
                        // 最終到着駅と同じ駅の場合判定
                        if (StringUtils.isEqual("${last.id}", currentStationId)) {

                            // IDごとのアクセス開始時間を保持
                            val start = _watchStart
                            if (start != null) {
                                // Whole minutes, truncated: a stay of 4 minutes 59 seconds counts
                                // as 4.
                                val elapsedMinutes = ChronoUnit.MINUTES.between(start, LocalDateTime.now())

                                val minutesLimitString =
                                    BasicInfoCache.read(baseContext!!)?.basicData?.areaStayTime

                                // 設定分数以上経過している場合
                                if (elapsedMinutes >= minutesLimitString.toString().toLongOrNull() ?: 0L) {
                                    watchStartText = _watchStart!!.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                                    _watchStart = null
                                }
                            }
                        } else {
                            // A different station starts a new stay and clears any earlier stamp.
                            lastStation = rec
                            _watchStart = LocalDateTime.now()
                            watchStartText = ""
                        }
                    } else {
                        lastStation = rec
                        _watchStart = LocalDateTime.now()
                        watchStartText = ""
                    }
                } else {
                    // 指定範囲外の駅
                    currentStationId = ""
                    useStationLocation = false

                    lastStation = null
                    _watchStart = null
                    watchStartText = ""
                }
            }

            val stationCache = StationLocationCache.read(baseContext)
            val station: SampleRecord? = if (stationCache != null) {
                stationCache.stationData?.items!!.firstOrNull { StringUtils.isEqual(currentStationId, it.id) }
            } else {
                null
            }

            // A position of exactly 0,0 is treated as no fix: the map is hidden and no station
            // goes into the URL.
            if (latitude == 0.0 && longitude == 0.0) {
                mapContainer?.visibility = View.GONE
                currentStationId = ""
            } else {
                showMapAt(latitude, longitude, station)
            }
        } else {
            currentStationId = ""
            view?.findViewById<LinearLayout>(R.id.checkin_map_container)?.visibility = View.GONE
        }

        run nearInfo@{
            if (!isAdded) {
                Log.w("CheckinFragment", "Fragment not attached, skipping dispNearInfo()")
                return@nearInfo
            }

            // A new WebView setup and client are made for each result, so every poll reloads the
            // page.
            val newWebView = WebHelper.setupWebView(getView())
            webView = newWebView
            newWebView?.webViewClient = UrlLoadingClient(2, this@CheckinFragment)

            // If the member number cannot be read, no page is loaded and loadedStationId keeps its
            // old value.
            val basePath = try {
                "https://www2.rewards.example/member/checkin/" + AppUtils.getMemberNumber(requireContext())
            } catch (e: Exception) {
                return@nearInfo
            }
            val modePath = basePath + "/" + (if (NetworkUtils.displayMode == 2) "1" else "0")

            // With a station the URL ends in "/<mode>/<station>/<stamp>" and the stamp may be
            // empty, for example ".../0/123/"; without one it ends in "/<mode>/".
            val finalUrl = if (StringUtils.isNotEmpty(currentStationId)) {
                val stationPath = modePath + "/" + currentStationId
                timestamp = if (StringUtils.isEmpty(watchStartText)) "" else watchStartText
                stationPath + "/" + timestamp
            } else {
                modePath + "/"
            }
            pageLoaded = false
            webView?.loadUrl(finalUrl)
            loadedStationId = currentStationId
        }

        // pageLoaded was cleared just before loadUrl, so the next poll is queued unless something
        // set it back during that call, as well as for no station or a denied permission.
        if (StringUtils.isEmpty(currentStationId) ||
            (result != null && result.retCd == -1) ||
            !pageLoaded
        ) {
            val currentActivity = baseActivity
            if (currentActivity != null && currentActivity.requestCode == 5) {
                if (!refreshScheduled) {
                    handler.postDelayed(refreshRunnable, 15000L)
                    refreshScheduled = true
                }
            } else {
                // Leaving the screen stops polling and marks the state for a full restart in
                // loadData.
                handler.removeCallbacksAndMessages(null)
                needsReset = true
            }
        }
    }
}
