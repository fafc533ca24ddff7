/*
 * Shows and edits the notice, location-area and biometric-lock switches on a settings screen,
 * where each switch is a TextView whose right-hand drawable shows on or off from a "1"/"0" flag.
 * loadSettingsFromStore fills currentSettings from BasicInfoCache. bindViews then finds the rows,
 * paints their icons and lets the three update methods turn rows off when notifications, device
 * location or biometrics are unavailable. A click copies currentSettings into pendingSettings,
 * flips one flag there and starts a loader. onResultLoaded writes the pending notice flags to the
 * cache on success, or repaints from currentSettings on failure. Turning location on goes through
 * LocationTask, whose onResult copies pending into current.
 */
package app.ui.location

import location.LocationTask
import app.auth2.AuthCallback
import androidx.core.content.ContextCompat
import app.crypto.BasicInfoCache
import service.AreaMonitorService
import service.AreaMonitorActions
import app.network.NetworkUtils
import app.network.ScreenPage
import app.network.WebHelper
import android.app.KeyguardManager
import android.content.Context
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.app.NotificationManagerCompat
import androidx.core.location.LocationManagerCompat
import app.api2.ApiLoader
import app.api2.AsyncLoader
import app.api2.FcmTokenTask
import app.api2.ResultCallback
import app.base.BaseFragment
import app.data.CallResult
import app.data.LocationResult
import app.data.SessionRecord
import app.util2.AppUtils
import jp.co.evvario.jrepoint.R
import kotlin.jvm.internal.Ref
import org.apache.commons.lang3.StringUtils
import app.types.DspTypeHelper

class LocationSettingsFragment : BaseFragment(), ResultCallback {

    /**
     * Shown whenever app notifications are disabled and hidden otherwise; updateSiteRows is the
     * only method here that changes it.
     */
    var headerView: TextView? = null

    /**
     * siteRow reflects the combined flag sessionId, expRow reflects userName and areaRow reflects
     * token; all three are enabled or disabled together by updateSiteRows.
     */
    var siteRow: TextView? = null
    var expRow: TextView? = null
    var areaRow: TextView? = null

    /**
     * notifyView is made visible whenever locationRow, which reflects role, is made unclickable.
     */
    var notifyView: TextView? = null
    var locationRow: TextView? = null

    /**
     * keyguardRow reflects expireAt and lockRow reflects device; hideRow is shown only when
     * lockRow is hidden because the device has no secure keyguard.
     */
    var keyguardRow: TextView? = null
    var lockRow: TextView? = null
    var hideRow: TextView? = null

    /**
     * Assigned in onViewReady before bindViews; refreshLocationState and onResultLoaded read it,
     * so they throw if they run before onViewReady.
     */
    lateinit var _locationTask: LocationTask
    /**
     * Flags as last loaded or confirmed. loadSettingsFromStore replaces the whole object, so a
     * reference kept from before that call does not see the new values.
     */
    var currentSettings = SessionRecord()
    /**
     * Working copy that onClickItem edits and launchNoticeLoader sends; it stays the same object
     * for the fragment's life and is only overwritten field by field.
     */
    val pendingSettings = SessionRecord()
    /**
     * The first refreshLocationState call only requests permission and sets this; later calls
     * evaluate the row state instead.
     */
    var locationTaskStarted = false
    /**
     * Device location switch as last read by updateLocationSettingsRow; refreshLocationState and
     * onRequestPermissionsResult read it.
     */
    var locationEnabled = false
    /**
     * Passed to requestKeyguardAuth for the lock row, while the keyguard row passes false.
     */
    val lockKeyguardRequest = true

    /**
     * Paints the location icon from role at once, then reads the system location switch and posts
     * refreshLocationState to the main looper, so the final row state is applied after this method
     * returns. Example: role "1" with location off shows the on icon first; once the task has
     * started, the posted step forces role to "0" and paints it off.
     */
    fun updateLocationSettingsRow() {
        if (this.locationRow == null || this.notifyView == null) {
            return
        }
        val context = requireContext()
        val role = currentSettings.role
        // Only the exact string "1" counts as on; StringUtils.equals treats null as unequal, so a
        // missing flag paints off.
        val locationRes = ContextCompat.getDrawable(context, if (StringUtils.equals("1", role)) R.drawable.btn_on else R.drawable.btn_off)
        this.locationRow?.setCompoundDrawablesWithIntrinsicBounds(null, null, locationRes, null)

        val activity = requireActivity()
        // The device location setting (on or off) stands for the location settings check.
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val locationOn = LocationManagerCompat.isLocationEnabled(locationManager)
        // Both branches differ only in the flag value, and refreshLocationState does the rest.
        Handler(Looper.getMainLooper()).post { if (locationOn) {
            this@LocationSettingsFragment.locationEnabled = true
            refreshLocationState()
        } else {
            this@LocationSettingsFragment.locationEnabled = false
            refreshLocationState()
        } }
    }

    /**
     * Paints the keyguard and lock icons, then chooses which rows are visible and clickable from
     * biometric availability and, when biometrics are not usable, from whether the device keyguard
     * is secure. It needs a view; the two divider casts throw if those ids are missing.
     */
    fun updateKeyguardRows() {
        if (keyguardRow == null) {
            return
        }

        val view = this.view ?: return
        val keyguardDivider = view.findViewById(R.id.settings_divider_keyguard) as ImageView
        val lockDivider = view.findViewById(R.id.settings_divider_lock) as ImageView

        val context = requireContext()
        val locationKeyguard = currentSettings.expireAt
        val locationIcon = if (StringUtils.equals("1", locationKeyguard)) R.drawable.btn_on else R.drawable.btn_off
        WebHelper.setIconDrawable(context, keyguardRow, locationIcon)

        val deviceKeyguard = currentSettings.device
        // This is the test on the line above written in reverse: "1" gives on and anything else
        // gives off.
        val lockIcon = if (!StringUtils.equals("1", deviceKeyguard)) R.drawable.btn_off else R.drawable.btn_on
        WebHelper.setIconDrawable(context, lockRow, lockIcon)

        val activity = requireActivity()
        // Queried on each call, so enrolling or removing biometrics changes the rows at the next
        // refresh.
        val canAuthenticate = BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)

        // "0": biometrics usable, "2": none enrolled, "3": anything else
        val authState = when (canAuthenticate) {
            0 -> "0"
            11 -> "2"
            else -> "3"
        }

        // Biometrics usable: both rows are shown and clickable, and hideRow is hidden.
        if (StringUtils.equals("0", authState)) {
            keyguardDivider.visibility = View.VISIBLE
            keyguardRow?.visibility = View.VISIBLE
            keyguardRow?.isFocusable = true
            keyguardRow?.setOnClickListener(this)

            lockDivider.visibility = View.VISIBLE
            lockRow?.visibility = View.VISIBLE
            lockRow?.isFocusable = true
            lockRow?.setOnClickListener(this)

            hideRow?.visibility = View.GONE
        } else if (StringUtils.equals("2", authState)) {
            keyguardDivider.visibility = View.GONE
            keyguardRow?.visibility = View.GONE
            keyguardRow?.isFocusable = false
            keyguardRow?.setOnClickListener(null)
            currentSettings.expireAt = "0"
            WebHelper.setIconDrawable(context, keyguardRow, R.drawable.btn_off)

            lockDivider.visibility = View.VISIBLE
            val keyguardManager = requireActivity()
                .getSystemService("keyguard") as KeyguardManager
            if (keyguardManager.isKeyguardSecure) {
                lockRow?.visibility = View.VISIBLE
                lockRow?.isFocusable = true
                lockRow?.setOnClickListener(this)

                hideRow?.visibility = View.GONE
            } else {
                lockRow?.visibility = View.GONE
                lockRow?.isFocusable = false
                lockRow?.setOnClickListener(null)

                hideRow?.visibility = View.VISIBLE
                // With no secure keyguard the lock flag is also cleared in memory, and the icon is
                // repainted off even though the row is now gone.
                currentSettings.device = "0"
                WebHelper.setIconDrawable(context, lockRow, R.drawable.btn_off)
            }
        } else {
            keyguardRow?.visibility = View.GONE
            keyguardDivider.visibility = View.GONE

            lockDivider.visibility = View.VISIBLE
            val keyguardManager = requireActivity()
                .getSystemService("keyguard") as KeyguardManager
            if (keyguardManager.isKeyguardSecure) {
                lockRow?.visibility = View.VISIBLE
                hideRow?.visibility = View.GONE
            } else {
                lockRow?.visibility = View.GONE
                hideRow?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Builds a BiometricPrompt whose AuthCallback gets the row kind, this fragment, the context
     * and a shared state box. For the codes 1, 11 and 12 it shows the NetworkUtils dialog when the
     * keyguard is secure, or else sets state "4". For 0 it shows the biometric prompt, and an
     * exception sets state "1". Any other code throws IllegalStateException.
     */
    fun requestKeyguardAuth(isLocationKeyguard: Boolean) {
        // Ref.ObjectRef is a mutable box; AuthCallback holds the same instance, so both sides see
        // writes to element. It starts at "0".
        val currentState = Ref.ObjectRef<Any?>()
        currentState.element = "0"

        val activity = activity
        val keyguardManager = activity?.getSystemService("keyguard") as KeyguardManager

        val context = requireContext()
        val executor = ContextCompat.getMainExecutor(context)
        // The prompt is bound to this fragment, and its callbacks run on the main thread executor.
        val authCallback = BiometricPrompt(this, executor, AuthCallback(isLocationKeyguard, this, context, currentState))

        val canAuth = BiometricManager.from(requireContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)

        // Without usable biometrics fall back to the device credential
        when (canAuth) {
            1, 11, 12 -> {
                if (keyguardManager.isKeyguardSecure) {
                    NetworkUtils.showPermissionDialog(requireContext(), authCallback)
                } else {
                    currentState.element = "4"
                }
            }
            0 -> {
                val promptBuilder = BiometricPrompt.PromptInfo.Builder()
                promptBuilder.setTitle(getString(R.string.barcode_camera))
                promptBuilder.setSubtitle(getString(R.string.do_not_exit))
                // PromptInfo.Builder.build requires non-empty negative button text when device
                // credential is not an allowed authenticator, which is the case for this builder.
                promptBuilder.setNegativeButtonText("キャンセル")
                val promptInfo = promptBuilder.build()
                // authenticate can throw; the catch records state "1" instead of letting the click
                // crash.
                try {
                    authCallback.authenticate(promptInfo)
                } catch (e: Exception) {
                    currentState.element = "1"
                }
            }
            else -> {
                throw IllegalStateException("")
            }
        }
    }

    /**
     * The first call only requests permission, and the answer arrives in
     * onRequestPermissionsResult. Later calls enable the row only when device location and
     * checkPermission are both true. Example: location on with permission denied disables the row,
     * shows notifyView, forces role to "0" and paints it off.
     */
    fun refreshLocationState() {
        if (!locationTaskStarted) {
            _locationTask.requestPermission()
            locationTaskStarted = true
            return
        }

        val permissionStatus = _locationTask.checkPermission()

        if (locationEnabled && permissionStatus) {
            locationRow?.isFocusable = true
            locationRow?.setOnClickListener(this)
            notifyView?.visibility = View.GONE
        } else {
            locationRow?.isFocusable = false
            locationRow?.setOnClickListener(null)
            notifyView?.visibility = View.VISIBLE

            // role is reset only in memory; the cached areaNotice is not touched here.
            currentSettings.role = "0"
            val context = requireContext()
            val offIcon = ContextCompat.getDrawable(context, R.drawable.btn_off)
            locationRow?.setCompoundDrawablesWithIntrinsicBounds(null, null, offIcon, null)
        }
    }

    /**
     * Builds a fresh SessionRecord from the cache, calling getBasicInfo separately for each flag;
     * baseContext!! throws if the context is null. sessionId is derived rather than stored: "1" if
     * the site or the exp notice is "1", otherwise "0". Example: "0" and "1" give "1", and two
     * nulls give "0".
     */
    fun loadSettingsFromStore() {
        currentSettings = SessionRecord()
        currentSettings.memberNumber = AppUtils.getMemberNumber(baseContext)

        currentSettings.userName = BasicInfoCache.instance
            .getBasicInfo(baseContext!!)?.basicData?.siteNotice
        currentSettings.token = BasicInfoCache.instance
            .getBasicInfo(baseContext!!)?.basicData?.expNotice

        if (StringUtils.equals("1", currentSettings.userName) ||
            StringUtils.equals("1", currentSettings.token)) {
            currentSettings.sessionId = "1"
        } else {
            currentSettings.sessionId = "0"
        }

        currentSettings.role = BasicInfoCache.instance
            .getBasicInfo(baseContext!!)?.basicData?.areaNotice
        currentSettings.expireAt = BasicInfoCache.instance
            .getBasicInfo(baseContext!!)?.basicData?.flgBiometricsUse
        currentSettings.device = BasicInfoCache.instance
            .getBasicInfo(baseContext!!)?.basicData?.flgBarCodeBiometicsUse
    }

    /**
     * Paints the site icon from sessionId. If notifications are allowed, it makes the three notice
     * rows clickable and hides the header. Otherwise it makes them unclickable, shows the header,
     * clears sessionId and paints all three off, leaving userName and token as they are.
     */
    fun updateSiteRows() {
        if (siteRow == null || headerView == null) return

        val context = requireContext()
        val messageRow = currentSettings.sessionId
        val messageIcon = if (StringUtils.equals("1", messageRow)) R.drawable.btn_on else R.drawable.btn_off
        val messageDrawable = ContextCompat.getDrawable(context, messageIcon)
        siteRow?.setCompoundDrawablesWithIntrinsicBounds(null, null, messageDrawable, null)

        // This reads the app-level notification setting at the moment of the call.
        val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        if (notificationsEnabled) {

            siteRow?.isFocusable = true
            siteRow?.setOnClickListener(this)

            expRow?.isFocusable = true
            expRow?.setOnClickListener(this)

            areaRow?.isFocusable = true
            areaRow?.setOnClickListener(this)

            headerView?.visibility = View.GONE
            return
        }

        siteRow?.isFocusable = false
        siteRow?.setOnClickListener(null)
        expRow?.isFocusable = false
        expRow?.setOnClickListener(null)
        areaRow?.isFocusable = false
        areaRow?.setOnClickListener(null)
        headerView?.visibility = View.VISIBLE

        currentSettings.sessionId = "0"

        val offDrawable1 = ContextCompat.getDrawable(context, R.drawable.btn_off)
        siteRow?.setCompoundDrawablesWithIntrinsicBounds(null, null, offDrawable1, null)

        val offDrawable2 = ContextCompat.getDrawable(context, R.drawable.btn_off)
        expRow?.setCompoundDrawablesWithIntrinsicBounds(null, null, offDrawable2, null)

        val offDrawable3 = ContextCompat.getDrawable(context, R.drawable.btn_off)
        areaRow?.setCompoundDrawablesWithIntrinsicBounds(null, null, offDrawable3, null)
    }

    /**
     * Finds the nine views, paints five icons from currentSettings and attaches listeners to six
     * rows. Each cast is to TextView?, so a missing id gives null, but a view of another type
     * throws. It runs on view creation, after results and after failed requests, to repaint from
     * currentSettings.
     */
    fun bindViews() {
        val view = view ?: return

        headerView = view.findViewById(R.id.top_control_button_layout) as TextView?
        siteRow = view.findViewById(R.id.top_control_layout) as TextView?
        expRow = view.findViewById(R.id.menu_myQR) as TextView?
        areaRow = view.findViewById(R.id.promotion_list_title_background2) as TextView?
        notifyView = view.findViewById(R.id.promotion_list_title_layout) as TextView?
        locationRow = view.findViewById(R.id.promotion_list_title_background) as TextView?
        keyguardRow = view.findViewById(R.id.promotion_list_dateinfo_layout2) as TextView?
        lockRow = view.findViewById(R.id.promotion_list_soldout_id) as TextView?
        hideRow = view.findViewById(R.id.promotion_list_dateinfo_layout) as TextView?

        val context = requireContext()
        val messageRow = currentSettings.sessionId
        val messageIcon = if (StringUtils.equals("1", messageRow)) R.drawable.btn_on else R.drawable.btn_off
        WebHelper.setIconDrawable(context, siteRow, messageIcon)

        val userName = currentSettings.userName
        val expIcon = if (StringUtils.equals("1", userName)) R.drawable.btn_on else R.drawable.btn_off
        WebHelper.setIconDrawable(context, expRow, expIcon)

        val token = currentSettings.token
        val areaIcon = if (StringUtils.equals("1", token)) R.drawable.btn_on else R.drawable.btn_off
        WebHelper.setIconDrawable(context, areaRow, areaIcon)

        val role = currentSettings.role
        val locationIcon = if (StringUtils.equals("1", role)) R.drawable.btn_on else R.drawable.btn_off
        WebHelper.setIconDrawable(context, locationRow, locationIcon)

        val expireAt = currentSettings.expireAt
        val keyguardIcon = if (StringUtils.equals("1", expireAt)) R.drawable.btn_on else R.drawable.btn_off
        WebHelper.setIconDrawable(context, keyguardRow, keyguardIcon)

        // Listeners are attached to every row here; the three update calls below remove them where
        // a feature is unavailable, so they must run after this.
        siteRow?.setOnClickListener(this)
        expRow?.setOnClickListener(this)
        areaRow?.setOnClickListener(this)
        locationRow?.setOnClickListener(this)
        keyguardRow?.setOnClickListener(this)
        lockRow?.setOnClickListener(this)

        updateSiteRows()
        updateLocationSettingsRow()
        updateKeyguardRows()
    }

    /**
     * If the pending site or exp notice is on, loader 29 fetches a token first, and its completion
     * calls launchNoticeLoader. Otherwise the flags are sent directly.
     */
    fun showNotice() {
        val settings = pendingSettings
        if ("1" == settings.userName || "1" == settings.token) {
            initLoader(29, null, this)
            return
        }
        launchNoticeLoader()
    }

    /**
     * Sends the three pending notice flags under these keys through loader 16, which createLoader
     * turns into an ApiLoader.
     */
    fun launchNoticeLoader() {
        val args = Bundle()
        val settings = pendingSettings
        args.putString("site_notice", settings.userName)
        args.putString("exp_pt_notice", settings.token)
        args.putString("area_notice", settings.role)
        initLoader(16, args, this)
    }

    /**
     * Callback from LocationTask, which gets this fragment in onViewReady. retCd 0 starts the area
     * monitor service. In every case pending is copied into current and the views are repainted; a
     * null result throws at the !!.
     */
    override fun onResult(locationResult: LocationResult?) {
        val resultCode = locationResult!!.retCd
        if (resultCode == 0) {
            AreaMonitorActions.sendAction(baseContext, AreaMonitorService.ACTION_START)
        }
        // Target comes first: currentSettings takes pendingSettings' values.
        copySettings(currentSettings, pendingSettings)
        bindViews()
    }

    /**
     * An empty or non-granted first result (0 is PackageManager.PERMISSION_GRANTED) disables the
     * location row for any request code. A grant for LocationTask's code enables the row only if
     * device location is on, and a grant for any other code changes nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.isEmpty() || grantResults[0] != 0) {
            locationRow?.isFocusable = false
            locationRow?.setOnClickListener(null)
            notifyView?.visibility = View.VISIBLE
            currentSettings.role = "0"

            val context = requireContext()
            val offIcon = ContextCompat.getDrawable(context, R.drawable.btn_off)
            locationRow?.setCompoundDrawablesWithIntrinsicBounds(null, null, offIcon, null)
            return
        }

        if (requestCode == LocationTask.PERMISSION_REQUEST_CODE) {
            if (locationEnabled) {
                locationRow?.isFocusable = true
                locationRow?.setOnClickListener(this)
                notifyView?.visibility = View.GONE
                return
            }

            locationRow?.isFocusable = false
            locationRow?.setOnClickListener(null)
            notifyView?.visibility = View.VISIBLE
            currentSettings.role = "0"

            val context = requireContext()
            val offIcon = ContextCompat.getDrawable(context, R.drawable.btn_off)
            locationRow?.setCompoundDrawablesWithIntrinsicBounds(null, null, offIcon, null)
        }
    }

    /**
     * The task must exist before bindViews, because updateLocationSettingsRow posts
     * refreshLocationState, which uses it.
     */
    override fun onViewReady(savedInstanceState: Bundle?) {
        _locationTask = LocationTask(baseContext, this, this)

        loadSettingsFromStore()
        bindViews()
    }

    /**
     * Copies current into pending, then flips one flag by row id. disabledIcon is painted on the
     * clicked row, and on the exp and area rows when the site row is clicked. enabledIcon is
     * painted on the site row when the exp or area row is clicked. The variable names do not match
     * these roles.
     */
    override fun onClickItem(view: View?) {
        val context = requireContext()
        var state = "1"
        val isExpEnabled = StringUtils.equals("1", currentSettings.sessionId)
        var onIcon = R.drawable.btn_on
        var disabledIcon = R.drawable.btn_off
        var enabledIcon = if (isExpEnabled) R.drawable.btn_on else R.drawable.btn_off

        // Edits are made on a copy of the current settings
        val savedSettings = currentSettings
        copySettings(pendingSettings, savedSettings)

        val viewId = view?.id
        val clickedRow: TextView?
        when (viewId) {
            // Master switch. Example: sessionId "1" gives state "0" and the off icon, pending
            // sessionId, userName and token all become "0", and the site, exp and area rows are
            // all painted off.
            R.id.top_control_layout -> {
                if (StringUtils.equals("1", currentSettings.sessionId)) {
                    onIcon = R.drawable.btn_off
                    state = "0"
                }
                clickedRow = siteRow
                pendingSettings.sessionId = state
                pendingSettings.userName = state
                pendingSettings.token = state
                showNotice()
                enabledIcon = onIcon
                disabledIcon = enabledIcon
            }
            // Turning exp on also turns the combined flag on. Turning it off clears the combined
            // flag only if the area notice is off too; otherwise the site icon keeps its current
            // state. Example: userName "1" and token "1" paint exp off and leave site on, while
            // pending sessionId stays "1" from the copy.
            R.id.menu_myQR -> {
                val expState: String
                if (!StringUtils.equals("1", currentSettings.userName)) {
                    expState = "1"
                    disabledIcon = R.drawable.btn_on
                } else {
                    disabledIcon = R.drawable.btn_off
                    expState = "0"
                }
                clickedRow = expRow
                pendingSettings.userName = expState
                if (StringUtils.equals("1", expState)) {
                    pendingSettings.sessionId = expState
                } else if (!StringUtils.equals("1", currentSettings.token)) {
                    pendingSettings.sessionId = "0"
                    onIcon = R.drawable.btn_off
                } else {
                    onIcon = enabledIcon
                }
                showNotice()
                enabledIcon = onIcon
            }
            // Mirror of the exp row, with token and userName swapped.
            R.id.promotion_list_title_background2 -> {
                val areaState: String
                if (!StringUtils.equals("1", currentSettings.token)) {
                    areaState = "1"
                    disabledIcon = R.drawable.btn_on
                } else {
                    disabledIcon = R.drawable.btn_off
                    areaState = "0"
                }
                clickedRow = areaRow
                pendingSettings.token = areaState
                if (StringUtils.equals("1", areaState)) {
                    pendingSettings.sessionId = areaState
                } else if (!StringUtils.equals("1", currentSettings.userName)) {
                    pendingSettings.sessionId = "0"
                    onIcon = R.drawable.btn_off
                } else {
                    onIcon = enabledIcon
                }
                showNotice()
                enabledIcon = onIcon
            }
            // Toggles role in pending only; the current role is compared with the pending one in
            // onResultLoaded. Example: role "1" gives "0" and paints the row off.
            R.id.promotion_list_title_background -> {
                if (StringUtils.equals("1", currentSettings.role)) {
                    onIcon = R.drawable.btn_off
                    state = "0"
                }
                clickedRow = locationRow
                pendingSettings.role = state
                showNotice()
                disabledIcon = onIcon
            }
            // Authentication is requested only when turning the row on, but in both cases the flag
            // is then written "0" to pending, the cache and current. This method itself never
            // writes "1" for this flag.
            R.id.promotion_list_dateinfo_layout2 -> {
                if (!StringUtils.equals("1", currentSettings.expireAt)) {
                    // requestKeyguardAuth returns once the prompt is shown, and the answer comes
                    // later through AuthCallback, so the lines below run before the user responds.
                    requestKeyguardAuth(false)
                }
                clickedRow = keyguardRow
                pendingSettings.expireAt = "0"
                val basicInfo = BasicInfoCache.instance.getBasicInfo(context)
                val basicData = basicInfo?.basicData
                // Both !! operators throw if the cache holds no basic info.
                basicData!!.flgBiometricsUse = "0"
                basicInfo!!.saveBasic(context, basicData)
                currentSettings.expireAt = "0"
            }
            // Same flow as the keyguard row, using device and flgBarCodeBiometicsUse and passing
            // true.
            R.id.promotion_list_soldout_id -> {
                if (!StringUtils.equals("1", currentSettings.device)) {
                    requestKeyguardAuth(lockKeyguardRequest)
                }
                clickedRow = lockRow
                pendingSettings.device = "0"
                val basicInfo = BasicInfoCache.instance.getBasicInfo(context)
                val basicData = basicInfo?.basicData
                basicData!!.flgBarCodeBiometicsUse = "0"
                basicInfo!!.saveBasic(context, basicData)
                currentSettings.device = "0"
            }
            else -> {
                clickedRow = null
            }
        }

        // The icons change at once, before the server answers; a failed request repaints from
        // currentSettings through bindViews.
        if (clickedRow != null) {
            clickedRow.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, disabledIcon), null)
            if (clickedRow == siteRow) {
                val expDrawable = ContextCompat.getDrawable(context, disabledIcon)
                expRow?.setCompoundDrawablesWithIntrinsicBounds(null, null, expDrawable, null)
                val areaDrawable = ContextCompat.getDrawable(context, disabledIcon)
                areaRow?.setCompoundDrawablesWithIntrinsicBounds(null, null, areaDrawable, null)
            } else if (clickedRow == expRow || clickedRow == areaRow) {
                val siteDrawable = ContextCompat.getDrawable(context, enabledIcon)
                siteRow?.setCompoundDrawablesWithIntrinsicBounds(null, null, siteDrawable, null)
            }
        }
    }

    /**
     * Maps the id through DspTypeHelper. An id from 1 up to the table size minus one uses that
     * table entry, and anything else uses 1. Key 16 gives an ApiLoader with the args, key 29 gives
     * an FcmTokenTask, and any other key gives null. showProgress is paired with hideProgress in
     * onResultLoaded.
     */
    override fun createLoader(id: Int, args: Bundle?): AsyncLoader? {
        val key = DspTypeHelper.ordinal(if (id > 0 && DspTypeHelper.values(30).size > id) DspTypeHelper.values(30)[id] else 1)

        if (key == 16) {
            showProgress()
            return ApiLoader(baseContext!!, args, 13)
        }
        if (key != 29) {
            return null
        }
        showProgress()
        return FcmTokenTask(baseContext!!)
    }

    /**
     * attachToRoot is false, so the container is used only for layout parameters.
     */
    override fun createView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        return inflater?.inflate(R.layout.permission_choice_normal_request, container, false)
    }

    /**
     * Uses the same id mapping as createLoader. Both handled keys destroy the loader and hide
     * progress before anything else.
     */
    override fun onResultLoaded(loader: AsyncLoader, response: CallResult?) {
        val key = DspTypeHelper.ordinal(if (loader.requestId > 0 && DspTypeHelper.values(30).size > loader.requestId) DspTypeHelper.values(30)[loader.requestId] else 1)
        if (key == 16) {
            destroyLoader(loader.requestId)
            hideProgress()
            // A null response or a code other than "0000" repaints from currentSettings, undoing
            // the optimistic icons, and leaves the cache unchanged.
            if (response == null || !StringUtils.equals(response.resultCode, "0000")) {
                bindViews()
                return
            }

            // Example: current role "0" and pending "1" call LocationTask.start, and onResult
            // copies the settings later. Current "1" and pending "0" send ACTION_STOP, then copy
            // and repaint.
            val wasEnabled = "0" == currentSettings.role
            val shouldEnable = "1" == pendingSettings.role
            if (wasEnabled && shouldEnable) {
                _locationTask.start()
            } else {
                if ("1" == currentSettings.role && "0" == pendingSettings.role) {
                    AreaMonitorActions.sendAction(baseContext, AreaMonitorService.ACTION_STOP)
                }
                copySettings(currentSettings, pendingSettings)
                bindViews()
            }
            // The three pending notice flags are saved to the cache, and currentSettings is then
            // rebuilt from the cache.
            val context = baseContext!!
            val siteNotice = pendingSettings.userName
            val expNotice = pendingSettings.token
            val areaNotice = pendingSettings.role
            val basicInfo = BasicInfoCache.instance.getBasicInfo(context)
            val basicData = basicInfo?.basicData
            basicData!!.siteNotice = siteNotice
            basicData.expNotice = expNotice
            basicData.areaNotice = areaNotice
            basicInfo!!.saveBasic(context, basicData)
            loadSettingsFromStore()
            return
        }

        // For the token request, launchNoticeLoader runs whatever the outcome, so a failed token
        // fetch still sends the notice flags.
        if (key != 29) {
            return
        }
        destroyLoader(loader.requestId)
        hideProgress()
        // Only a "0000" result with non-null data updates NetworkUtils.fcmToken.
        if (response != null && StringUtils.equals(response.resultCode, "0000")) {
            val token = response.data
            if (token != null) {
                // The cast throws if data is not a String.
                NetworkUtils.fcmToken = token as String
            }
        }
        launchNoticeLoader()
    }

    /**
     * Refreshes the three row groups. If errorCode is 16 it resends the pending flags, and if it
     * is 29 it restarts the token fetch, which then resends them.
     */
    override fun onInitData(savedInstanceState: Bundle?) {
        updateSiteRows()
        updateLocationSettingsRow()
        updateKeyguardRows()
        val code = errorCode
        if (code == 16) {
            launchNoticeLoader()
        } else if (code == 29) {
            initLoader(29, null, this)
        }
    }

    override fun loadData() {
        // Same refresh as onInitData, with a screen-view log added first.
        WebHelper.logScreenView(ScreenPage.APP_SETTING.ordinal)
        updateSiteRows()
        updateLocationSettingsRow()
        updateKeyguardRows()
        val code = errorCode
        if (code == 16) {
            launchNoticeLoader()
        } else if (code == 29) {
            initLoader(29, null, this)
        }
    }

    companion object {
        @JvmStatic
        fun copySettings(target: SessionRecord?, source: SessionRecord?) {
            if (source == null || target == null) {
                return
            }
            target.sessionId = source.sessionId
            target.userName = source.userName
            target.token = source.token
            target.role = source.role
            target.expireAt = source.expireAt
            target.device = source.device
        }
    }
}
