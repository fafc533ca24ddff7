/*
 * Base activity for the app's screens: it routes links, starts the login and sub screens, runs
 * loaders and turns their results or errors into navigation or dialogs. Screens come and go
 * through the one launcher registered at construction. The two login-related loader types are
 * handled here, and every other loader is left to the subclass through createLoader and
 * handleLoadResult. Failures from checkResult, loaders and hooks all reach showError, which builds
 * an AlertDialogFragment inside a FragmentTask and posts it to messageHandler. That handler is
 * marked busy in onPause and rebound and drained in onStart and onResume. Login state is shared
 * through BasicInfoLoader's saved data, SharedPreferences and static NetworkUtils and WebHelper
 * fields.
 */
package app.base

import android.app.KeyguardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import app.crypto.BasicInfoLoader
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.DialogFragment
import app.api2.ApiLoader
import app.api2.AsyncLoader
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import app.data.CallResult
import app.data.LoginBean
import app.data.NoticeData
import app.data.PlaceRecord
import app.types.DspTypeHelper
import app.error.AuthException
import app.error.NetworkTimeoutException
import app.error.OfflineException
import app.error.ServerException
import app.error.ServiceException
import androidx.loader.app.LoaderManager
import androidx.loader.app.LoaderManager.LoaderCallbacks
import androidx.loader.content.Loader
import app.loadtask.ForceLoadRequest
import app.messaging.MultiCallback
import app.network.NetworkUtils
import app.network.ScreenPage
import app.network.WebHelper
import service.AreaMonitorActions
import androidx.biometric.BiometricManager
import app.prompt.PromptInfoBuilder
import util.StringUtils
import app.util2.AppUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Objects
import jp.co.evvario.jrepoint.R
import jp.co.evvario.jrepoint.controller.MainActivity
import jp.co.evvario.jrepoint.controller.SubActivity
import jp.co.evvario.jrepoint.controller.boot.StartActivity
import jp.co.evvario.jrepoint.controller.checkin.CheckinFragment
import jp.co.evvario.jrepoint.controller.login.LoginActivity

abstract class BaseActivity : AppCompatActivity(), View.OnClickListener, LoaderCallbacks<CallResult?> {

    companion object {
        const val DEFAULT_CODE = 0
        /**
         * Lives in the companion, so it is shared by every BaseActivity instance: a tap in one
         * screen within 500 ms of a tap in another is also dropped by onClick.
         */
        var lastClickTime: Long = 0
        /**
         * An empty or null link does nothing; otherwise the link's page type decides whether it
         * opens in the app or outside it.
         */
        fun handleUrl(activity: BaseActivity, link: String?) {
            if (StringUtils.isEmpty(link)) {
                return
            }
            val findPageType = WebHelper.findPageType(link)
            // Non-web page types, and web links that shouldOpenExternally keeps in the app (the
            // app's own site, or a browser parameter other than "external"), go to SubActivity
            // with the page type's ordinal as dsp_id. The rest, browser=external links included,
            // reach openExternalBrowser.
            if (ScreenPage.WEB != findPageType || WebHelper.shouldOpenExternally(link)) {
                // The map carries only the link under "url"; startSubActivity copies each entry
                // into the intent as a string extra, so SubActivity reads the link under that key.
                val hashMap = HashMap<String, String?>()
                hashMap.put("url", link)
                activity.startSubActivity(findPageType.ordinal, hashMap)
                return
            }
            activity.openExternalBrowser(link)
        }

        /**
         * Copies the login flags into static NetworkUtils fields. Each flag is true only when its
         * string is exactly "1", so null, "0" or "true" all give false. A null bean, or a null
         * limit field read with !!, throws before the base URLs are read. A non-numeric limit
         * makes Integer.valueOf throw NumberFormatException, so callers must pass a complete bean.
         */
        fun applyLoginSettings(loginBean: LoginBean?) {
            NetworkUtils.requestInFlight = StringUtils.isEqual("1", loginBean?.requestInFlight)
            NetworkUtils.offlineQueued = StringUtils.isEqual("1", loginBean?.offlineQueued)
            NetworkUtils.tabletLayout = StringUtils.isEqual("1", loginBean?.tabletLayout)
            NetworkUtils.showBadge = StringUtils.isEqual("1", loginBean?.showBadge)
            NetworkUtils.lockScreenVisible = StringUtils.isEqual("1", loginBean?.lockScreenVisible)
            NetworkUtils.vibrateEnabled = StringUtils.isEqual("1", loginBean?.vibrateEnabled)
            NetworkUtils.lightsEnabled = StringUtils.isEqual("1", loginBean?.lightsEnabled)
            NetworkUtils.soundEnabled = StringUtils.isEqual("1", loginBean?.soundEnabled)
            NetworkUtils.keepAlive = StringUtils.isEqual("1", loginBean?.keepAlive)
            NetworkUtils.redirectFollowed = StringUtils.isEqual("1", loginBean?.redirectFollowed)
            NetworkUtils.loggingEnabled = StringUtils.isEqual("1", loginBean?.loggingEnabled)
            NetworkUtils.cacheEnabled = StringUtils.isEqual("1", loginBean?.cacheEnabled)
            NetworkUtils.secureCookies = StringUtils.isEqual("1", loginBean?.secureCookies)
            NetworkUtils.sameSiteNone = StringUtils.isEqual("1", loginBean?.sameSiteNone)
            NetworkUtils.acceptCookies = StringUtils.isEqual("1", loginBean?.acceptCookies)
            StringUtils.isEqual("1", loginBean?.sessionExpired)
            NetworkUtils.resumePending = StringUtils.isEqual("1", loginBean?.resumePending)
            StringUtils.isEqual("1", loginBean?.notificationsEnabled)
            NetworkUtils.dialogShown = StringUtils.isEqual("1", loginBean?.dialogShown)
            Integer.valueOf(loginBean?.checkinDailyLimit!!)
            // For example authCodeLimit "30" sets timeoutSeconds to 30, and useBarcodeDays is
            // parsed the same way.
            NetworkUtils.timeoutSeconds = Integer.valueOf(loginBean.authCodeLimit!!)
            NetworkUtils.useBarcodeDays = Integer.valueOf(loginBean.useBarcodeDays!!)
            // A null or empty array returns here and leaves NetworkUtils.baseUrls as it was.
            val baseUrlArray = loginBean.baseUrlArray
            if (baseUrlArray == null || baseUrlArray.length() <= 0) {
                return
            }
            val length = baseUrlArray.length()
            // Each entry is appended with + onto the current NetworkUtils.baseUrls, so calling
            // this again adds to the earlier values instead of replacing them.
            for (i in 0 until length) {
                val networkUtilsBaseUrls = NetworkUtils.baseUrls
                val baseUrl = baseUrlArray.get(i).toString()
                NetworkUtils.baseUrls = networkUtilsBaseUrls + baseUrl
            }
        }
    }

    /**
     * Compared with 5 and 25 when building the login intent and with 5 after a login, and set to
     * 74 by refreshCheckinFragment.
     */
    @JvmField
    var requestCode: Int = DEFAULT_CODE
    /**
     * Set to this in onCreate, onStart and onResume. Several methods pass it to BasicInfoLoader or
     * dereference it with !!, so they must not run before onCreate.
     */
    @JvmField
    var activity: BaseActivity? = null
    var noticeData: NoticeData? = null
    /**
     * Guards finishWithResult so that setResult and finish run only once.
     */
    var finished: Boolean = false
    /**
     * Target URL kept across the login round trip: passed to LoginActivity as "url" and read back
     * by handleAuthRestore and handleNoticeIntent to build notice data.
     */
    var url: String? = null
    /**
     * Assigned only by checkDeviceAuth on SDK 28 or lower and launched only by
     * authenticateWithCredential below SDK 29, so on those devices checkDeviceAuth must run first
     * or the launch throws UninitializedPropertyAccessException.
     */
    lateinit var _authResultLauncher: ActivityResultLauncher<Intent>
    @JvmField
    var restored: Boolean = false
    @JvmField
    var offlineMode: Boolean = false
    var screenMode: Int = -1
    var screenBrightness: Float = 0.5f
    /**
     * Receives every dialog task through postDialog. Its busy flag is set in onPause and cleared
     * in onStart and onResume, where processQueue runs with this activity rebound.
     */
    val messageHandler: FragmentTaskHandler
    /**
     * Shared by startLoginActivity, startLoginActivityWithNotice and startSubActivity, so results
     * from LoginActivity and SubActivity both come back through ActivityResultHandler(this, 1).
     */
    val loginLauncher: ActivityResultLauncher<Intent>

    /**
     * Registration happens in the initializer, during construction, because AndroidX only accepts
     * registerForActivityResult before the activity reaches STARTED.
     */
    init {
        messageHandler = FragmentTaskHandler()
        this.loginLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultHandler(this, 1)
        )
    }

    open fun onPreload() {}

    /**
     * Called by onLoadFinished for every loader type that is neither of the two login types
     * handled here, and only after checkResult has passed.
     */
    open fun handleLoadResult(loader: AsyncLoader, callResult: CallResult?) {}

    /**
     * Runs at the end of onResume's handler setup; anything it throws is shown through showError.
     */
    open fun onResumeHook() {}

    /**
     * On SDK 34 and above the slide is delegated to TransitionHelper; older versions use
     * overridePendingTransition with slide_in_left and slide_out_right.
     */
    fun applyFinishTransition() {
        if (Build.VERSION.SDK_INT >= 34) {
            TransitionHelper.applySlideTransition(this)
        } else {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }
    }

    /**
     * Only the first call sets a result and finishes. Later calls still leave finished true, so
     * the first result code wins, such as the 99 used after a login hand-off.
     */
    fun finishWithResult(resultCode: Int) {
        if (!this.finished) {
            setResult(resultCode)
            finish()
        }
        this.finished = true
    }

    /**
     * The dialog is not shown here: the task is wrapped as message 1 and handed to messageHandler,
     * which decides when to process it.
     */
    fun postDialog(task: FragmentTask?) {
        if (this.messageHandler != null) {
            this.messageHandler.sendMessage(this.messageHandler.obtainMessage(1, task))
        }
    }

    /**
     * Stores a fresh login and then moves on. The SDK request is wrapped so that its failure
     * cannot stop the login steps after it. The risk key, login date, member id, basic data and
     * NetworkUtils flags are saved before handleNoticeIntent, because that call may start
     * MainActivity and finish this screen.
     */
    fun onLoginSuccess(loginBean: LoginBean) {
        try {
            SFMCSdk.requestSdk(MultiCallback(8, loginBean))
        } catch (e: Exception) {
            e.toString()
        }
        AppUtils.saveRiskBaseKey(this, loginBean.riskBaseKey)
        AppUtils.saveLoginDate(this)
        WebHelper.memberId = loginBean.memberId
        saveLoginBean(loginBean)
        applyLoginSettings(loginBean)
        val sharedPreferences = getSharedPreferences("jp.co.evvario.jrepoint", 0)
        val edit = sharedPreferences.edit()
        // Removes the "AuthFidoE" preference after every successful login.
        edit.remove("AuthFidoE")
        edit.apply()
        handleNoticeIntent()
    }

    /**
     * Only links starting with "http" (case-sensitive, so "https" passes too) are opened; empty
     * links and other schemes return without doing anything.
     */
    fun openExternalBrowser(link: String?) {
        if (StringUtils.isEmpty(link)) {
            return
        }
        if (!link!!.startsWith("http", false)) {
            return
        }
        // Drop the "browser=external" marker and any dangling separators before opening
        val uri = Uri.parse(
            link.replace("browser=external&", "", false)
                .replace("browser=external", "", false)
                .removeSuffix("&")
                .removeSuffix("?")
        )
        // For example p?browser=external&x=1 becomes p?x=1, and p?browser=external becomes p? and
        // then p, before ACTION_VIEW is started with the result.
        startActivity(Intent("android.intent.action.VIEW", uri))
    }

    /**
     * Decides whether the user must log in again. When the network or foreground flag is false and
     * biometrics are not enabled, LoginActivity opens at once. Otherwise checkDeviceAuth runs: "0"
     * means a prompt was started and its callback carries the outcome, so nothing more happens
     * here. Any other result resets the saved lock flags and opens LoginActivity.
     */
    fun checkLoginState(targetUrl: String?) {
        this.url = targetUrl
        // BasicInfoLoader.load is given the activity field, so this needs onCreate to have run; a
        // null cache throws at the !! below.
        if (!NetworkUtils.networkAvailable || !NetworkUtils.appInForeground) {
            val basicCache = BasicInfoLoader.load(this.activity)
            if (!StringUtils.isEqual("1", basicCache!!.basicData?.biometricEnabled)) {
                startLoginActivity()
                return
            }
        }
        // checkDeviceAuth returns "0" only when a biometric or credential prompt was actually
        // started.
        if (!StringUtils.isEqual(checkDeviceAuth(), "0")) {
            if (NetworkUtils.networkAvailable && NetworkUtils.appInForeground) {
                val basicCache2 = BasicInfoLoader.load(this)
                val basicData = basicCache2!!.basicData!!
                basicData.deviceAuthPending = "0"
                // Both static flags end up false after this branch (the literal comparisons are
                // always false), so the next checkLoginState takes the early check again.
                NetworkUtils.networkAvailable = StringUtils.isEqual("1", "0")
                basicCache2.saveBasic(this, basicData)
                val basicCache3 = BasicInfoLoader.load(this)
                val basicData2 = basicCache3!!.basicData!!
                basicData2.deviceLocked = "0"
                basicCache3.saveBasic(this, basicData2)
                NetworkUtils.appInForeground = "0".equals("1", false)
            } else {
                // When the flags were already false, only the biometric setting is switched off,
                // and only if it was "1".
                val basicCache4 = BasicInfoLoader.load(this.activity)
                if (StringUtils.isEqual("1", basicCache4!!.basicData?.biometricEnabled)) {
                    val basicCache5 = BasicInfoLoader.load(this)
                    val basicData3 = basicCache5!!.basicData!!
                    basicData3.biometricEnabled = "0"
                    basicCache5.saveBasic(this, basicData3)
                    StringUtils.isEqual("1", "0")
                }
            }
            // Reached on every result other than "0", from either branch above.
            startLoginActivity()
        }
    }

    /**
     * Does nothing while NetworkUtils.cookieSyncEnabled is true. The login screen receives dsp_id
     * 81 and the saved url.
     */
    fun startLoginActivity() {
        if (NetworkUtils.cookieSyncEnabled) {
            return
        }
        val intent = Intent(this.activity, LoginActivity::class.java)
        intent.putExtra("dsp_id", 81)
        intent.putExtra("url", this.url)
        // The key is put with a null value, so the extra exists in the intent but carries no
        // result.
        intent.putExtra("risk_base_auth_result", null as String?)
        val reloadPending: Boolean =
            if (this is MainActivity) this.needsReload else false
        // Adds close=true for request codes 5 and 25, except when a MainActivity has needsReload
        // set.
        if ((this.requestCode == 5 || this.requestCode == 25) && !reloadPending) {
            intent.putExtra("close", true)
        }
        // Both branches end with the same no_animation and slide_out_left animations: as launch
        // options on SDK 34 and above, and through applyBackTransition below that.
        if (Build.VERSION.SDK_INT >= 34) {
            this.loginLauncher.launch(intent, getTransitionOptions())
        } else {
            this.loginLauncher.launch(intent, null as ActivityOptionsCompat?)
            applyBackTransition()
        }
    }

    /**
     * Same intent as startLoginActivity plus noticeData under "notice_data". It stores targetUrl
     * first and launches even while cookieSyncEnabled is true.
     */
    fun startLoginActivityWithNotice(targetUrl: String?) {
        this.url = targetUrl
        val intent = Intent(this.activity, LoginActivity::class.java)
        intent.putExtra("dsp_id", 81)
        intent.putExtra("url", this.url)
        intent.putExtra("notice_data", this.noticeData)
        intent.putExtra("risk_base_auth_result", null as String?)
        val reloadPending: Boolean =
            if (this is MainActivity) this.needsReload else false
        if ((this.requestCode == 5 || this.requestCode == 25) && !reloadPending) {
            intent.putExtra("close", true)
        }
        if (Build.VERSION.SDK_INT >= 34) {
            this.loginLauncher.launch(intent, getTransitionOptions())
        } else {
            this.loginLauncher.launch(intent, null as ActivityOptionsCompat?)
            applyBackTransition()
        }
    }

    /**
     * Turns a failed call result into an exception for onLoadFinished to catch. A null or
     * successful result returns quietly.
     */
    fun checkResult(callResult: CallResult?) {
        getLocalClassName()
        if (callResult == null) {
            return
        }
        if (callResult.success) {
            return
        }
        // A failed result must carry a result code; a null code throws at the !!.
        val resultCode = callResult.resultCode!!
        // These three codes throw ServiceException with the code as its message, which showError
        // maps to its own texts; for example "9000" gives a maintenance message.
        if (StringUtils.isEqual(resultCode, "8100") || StringUtils.isEqual(resultCode, "9000") || StringUtils.isEqual(resultCode, "9100")) {
            throw ServiceException(resultCode)
        }
        // Any other failure rethrows the result's own error. A failure with no error and another
        // code, such as "8000", returns normally.
        val error = callResult.error
        if (error != null) {
            throw error
        }
    }

    /**
     * Starts loader id 2 with this activity as callbacks; onCreateLoader chooses the loader from
     * the id.
     */
    fun startMemberLoader() {
        val bundle = Bundle()
        bundle.putString("jrep_member_num", AppUtils.getMemberNumber(this))
        val sharedPreferences = getSharedPreferences("jp.co.evvario.jrepoint", 0)
        // The last login date is stored encrypted under "loginLastDateE"; a missing or empty entry
        // sends an empty string instead of being decrypted.
        bundle.putString(
            "login_last_dt",
            if (sharedPreferences.getString("loginLastDateE", "")!!
                    .length > 0
            ) AppUtils.decryptString(sharedPreferences.getString("loginLastDateE", "")) else ""
        )
        bundle.putString("riskbase_key", AppUtils.getRiskBaseKey(this))
        startLoader(2, bundle, this)
    }

    /**
     * A null refresh token becomes "" through Objects.toString. With no token the login flag is
     * cleared and LoginActivity opens instead of starting loader 28.
     */
    fun startTokenRefresh() {
        val refreshToken = Objects.toString(AppUtils.getRefreshToken(this), "")
        if (StringUtils.isEmpty(refreshToken)) {
            AppUtils.clearLoginFlag(this)
            startLoginActivity()
            return
        }
        val bundle = Bundle()
        bundle.putString("refresh_token", refreshToken)
        startLoader(28, bundle, this)
    }

    /**
     * A screenBrightness of -1 hands brightness back to the system setting. Runs from onPause, so
     * leaving a screen also removes the window flag that setMaxBrightness adds.
     */
    fun resetScreenBrightness() {
        val attributes = window.attributes
        attributes.screenBrightness = -1.0f
        window.attributes = attributes
        window.clearFlags(128)
    }

    /**
     * Records 1.0 in screenBrightness as well; startSubActivity later overwrites that field with
     * the window's current value.
     */
    fun setMaxBrightness() {
        val attributes = window.attributes
        attributes.screenBrightness = 1.0f
        this.screenBrightness = 1.0f
        window.attributes = attributes
        window.addFlags(128)
    }

    /**
     * Saves the barcode settings with the current member number. The saved data is loaded a second
     * time, so the risk key write is made on top of the first save. A null cache or data throws at
     * the !!.
     */
    fun saveKeepUseBarcode(keepUseBarcode: String) {
        val activity = this.activity
        val basicCache = BasicInfoLoader.load(activity)
        val userInfo = (if (basicCache != null) basicCache.basicData else null)
        userInfo!!.useBarcodeSwitch = "1"
        userInfo.giveBarcodeDisp = "0"
        userInfo.flgBarCodePrioDisp = "0"
        userInfo.keepUseBarcode = keepUseBarcode
        userInfo.cardFlag = "0"
        userInfo.keepUseFlag = "0"
        userInfo.memberNumber = AppUtils.getMemberNumber(activity)
        basicCache!!.saveBasic(activity, userInfo)
        // While a notice is pending (handleAuthRestore sets this), the stored risk key is left
        // unchanged.
        if (NetworkUtils.pendingNotice) {
            return
        }
        val riskBaseKey = AppUtils.getRiskBaseKey(this.activity)
        val activity2 = this.activity!!
        val basicCache2 = BasicInfoLoader.load(activity2)
        val userInfo2 = (if (basicCache2 != null) basicCache2.basicData else null)
        userInfo2!!.riskBaseKey = riskBaseKey
        basicCache2!!.saveBasic(activity2, userInfo2)
    }

    /**
     * Returns "0" once a prompt has been started and "1" if starting it threw. The authentication
     * outcome itself arrives later through AuthResultCallback or the credential launcher, not
     * through this value.
     */
    open fun tryBiometricAuth(useBiometric: Boolean): String {
        return try {
            val mainExecutor = ContextCompat.getMainExecutor(this)
            val biometricPrompt = BiometricPrompt(this, mainExecutor, AuthResultCallback(this))
            if (useBiometric) {
                val promptInfoBuilder = PromptInfoBuilder()
                promptInfoBuilder.title = getString(R.string.biometric_auth_title)
                promptInfoBuilder.subtitle = getString(R.string.biometric_auth_message)
                promptInfoBuilder.negativeButtonText = getString(R.string.settings)
                promptInfoBuilder.confirmationRequired = false
                // Biometric-only prompt whose negative button is labelled with the settings string
                // and which needs no extra confirmation.
                biometricPrompt.authenticate(promptInfoBuilder.build())
            } else {
                authenticateWithCredential(biometricPrompt)
            }
            "0"
        } catch (e: Exception) {
            e.toString()
            "1"
        }
    }

    /**
     * Shows a one-button OK dialog. Like every other dialog here, it goes through a FragmentTask
     * and messageHandler and is not shown directly.
     */
    fun showErrorDialog(
        title: String?,
        message: String?,
        clickHandler: DialogInterface.OnClickListener?
    ) {
        val alertDialogFragment = AlertDialogFragment()
        alertDialogFragment.title = title
        alertDialogFragment.message = message
        alertDialogFragment.positiveLabel = getString(android.R.string.ok)
        alertDialogFragment.positiveListener = clickHandler
        FragmentTaskHandler()
        val task = FragmentTask(this)
        task.beginRequest(alertDialogFragment)
        postDialog(task)
    }

    /**
     * Asks for the device PIN, pattern or password. SDK 30 and above uses allowedAuthenticators,
     * SDK 29 uses deviceCredentialAllowed, and older versions launch the keyguard's confirm intent
     * through _authResultLauncher.
     */
    fun authenticateWithCredential(biometricPrompt: BiometricPrompt) {
        if (Build.VERSION.SDK_INT >= 29) {
            if (Build.VERSION.SDK_INT >= 30) {
                val promptInfoBuilder = PromptInfoBuilder()
                promptInfoBuilder.title = getString(R.string.auth_title)
                promptInfoBuilder.subtitle = getString(R.string.auth_message)
                promptInfoBuilder.allowedAuthenticators = BiometricManager.Authenticators.DEVICE_CREDENTIAL
                biometricPrompt.authenticate(promptInfoBuilder.build())
            } else {
                val promptInfoBuilder2 = PromptInfoBuilder()
                promptInfoBuilder2.title = getString(R.string.auth_title)
                promptInfoBuilder2.subtitle = getString(R.string.auth_message)
                promptInfoBuilder2.deviceCredentialAllowed = true
                biometricPrompt.authenticate(promptInfoBuilder2.build())
            }
        } else {
            val createConfirmDeviceCredentialIntent: Intent? =
                (getSystemService("keyguard") as KeyguardManager).createConfirmDeviceCredentialIntent(
                    getString(R.string.auth_title), getString(R.string.auth_message)
                )
            // The keyguard gives no intent when there is nothing to confirm, and in that case
            // nothing is launched and no result ever arrives.
            if (createConfirmDeviceCredentialIntent != null) {
                this._authResultLauncher.launch(
                    createConfirmDeviceCredentialIntent,
                    null as ActivityOptionsCompat?
                )
            }
        }
    }

    /**
     * Queues task state 4 under the key "PROGRESS"; hideProgress removes it with state 5 under the
     * same key.
     */
    fun showProgressDialog() {
        val string = getString(R.string.none)
        FragmentTaskHandler()
        val task = FragmentTask(this)
        task.state = 4
        task.messageKey = "PROGRESS"
        task.labelText = string
        postDialog(task)
    }

    fun applyBackTransition() {
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_left)
    }

    /**
     * Throws when fragment_container does not hold a CheckinFragment.
     */
    fun refreshCheckinFragment() {
        (supportFragmentManager.findFragmentById(R.id.fragment_container) as CheckinFragment).resetState()
        // With request code 74, later login intents get no close flag, since that flag is only
        // added for 5 and 25.
        this.requestCode = 74
        if (this is MainActivity) {
            showContent(null)
        }
    }

    /**
     * The bundle is used only when a new loader is created. A reload keeps the arguments the
     * loader was first given. A loader that exists but was never dispatched goes to initLoader,
     * which returns it unchanged.
     */
    fun startLoader(
        id: Int,
        bundle: Bundle?,
        loaderCallbacks: LoaderCallbacks<CallResult?>?
    ) {
        val instance = LoaderManager.getInstance(this)
        val initLoader = instance.getLoader<CallResult?>(id) as AsyncLoader?
        // A started loader is reloaded in place; otherwise a new one is created
        if (initLoader != null && initLoader.dispatched) {
            initLoader.cancelPending()
            initLoader.pendingTask = ForceLoadRequest(initLoader)
            initLoader.executePending()
        } else {
            // The callbacks must be non-null on this path, or the !! throws.
            instance.initLoader(id, bundle, loaderCallbacks!!)
        }
    }

    /**
     * Opens SubActivity with dsp_id and every map entry as a string extra; a null or empty map
     * sends only dsp_id.
     */
    fun startSubActivity(dspId: Int, hashMap: Map<String, String?>?) {
        val intent = Intent(this.activity, SubActivity::class.java)
        intent.putExtra("dsp_id", dspId)
        // Records the current window brightness before leaving, so the screen can read back a
        // value set by setMaxBrightness.
        this.screenBrightness = window.attributes.screenBrightness
        if (hashMap != null && !hashMap.isEmpty()) {
            for (key in hashMap.keys) {
                intent.putExtra(key, hashMap[key])
            }
        }
        if (Build.VERSION.SDK_INT >= 34) {
            this.loginLauncher.launch(intent, getTransitionOptions())
        } else {
            this.loginLauncher.launch(intent, null as ActivityOptionsCompat?)
            applyBackTransition()
        }
    }

    /**
     * Resets the loader; this is final, so subclasses cannot change what happens on reset.
     */
    final override fun onLoaderReset(loader: Loader<CallResult?>) {
        getLocalClassName()
        loader.reset()
    }

    /**
     * Copies rank, user id, card number and web id into the saved basic data; the user id is
     * stored in rankPeriod.
     */
    fun saveLoginBean(loginBean: LoginBean?) {
        val currentRank = loginBean?.currentRank
        val userId = loginBean?.userId
        val suicaAccNumber = loginBean?.suicaAccNumber
        val webId = loginBean?.webId
        val basicCache = BasicInfoLoader.load(this)
        val userInfo = (if (basicCache != null) basicCache.basicData else null)
        userInfo!!.currentRank = currentRank
        userInfo.rankPeriod = userId
        userInfo.suicaAccNum = suicaAccNumber
        userInfo.webId = webId
        basicCache!!.saveBasic(this, userInfo)
        // A null bean still writes nulls into those four fields before returning, and user
        // properties are sent only for a real bean.
        if (loginBean == null) {
            return
        }
        WebHelper.sendUserProperties(this, loginBean)
    }

    /**
     * Key code 82 with action 1 is consumed and ignored; key code 4 with action 1 goes to
     * onBackKey; every other key and action goes to the normal dispatch.
     */
    final override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.getKeyCode() == 82 && event.getAction() == 1) {
            return true
        }
        if (event.getKeyCode() != 4 || event.getAction() != 1) {
            return super.dispatchKeyEvent(event)
        }
        onBackKey()
        return true
    }

    @Suppress("UNCHECKED_CAST")
    final override fun onCreateLoader(id: Int, bundle: Bundle?): AsyncLoader {
        getLocalClassName()
        val dspType =
            DspTypeHelper.ordinal(if (id > 0 && DspTypeHelper.values(30).size > id) DspTypeHelper.values(30)[id] else 1)
        if (dspType != 2) {
            if (dspType != 28) {
                return createLoader(id, bundle) as AsyncLoader
            }
            return ApiLoader(this, bundle, 0)
        }
        return ApiLoader(this, bundle, 6, false)
    }

    /**
     * Uses the same id-to-type mapping as onCreateLoader. The two login types destroy their loader
     * first, so the next startLoader builds a fresh one with new arguments, and then pass the
     * result on. Any exception, including those from checkResult or a null result, becomes a
     * state-8 task posted to messageHandler.
     */
    final override fun onLoadFinished(loader: Loader<CallResult?>, callResult: CallResult?) {
        var e: Exception? = null
        getLocalClassName()
        try {
            val requestId = loader.id
            val dspType =
                DspTypeHelper.ordinal(if (requestId > 0 && DspTypeHelper.values(30).size > requestId) DspTypeHelper.values(30)[requestId] else 1)
            if (dspType != 2) {
                if (dspType != 28) {
                    checkResult(callResult)
                    // Reached only when checkResult did not throw. For example a failed "8000"
                    // with no error hides the progress dialog and restarts the application instead
                    // of calling handleLoadResult.
                    if (callResult!!.success == false && "8000" == callResult.resultCode) {
                        hideProgress()
                        WebHelper.restartApplication(this)
                    } else {
                        handleLoadResult(loader as AsyncLoader, callResult)
                    }
                } else {
                    cancelLoader(loader.id)
                    handleAuthRestore(callResult)
                }
            } else {
                cancelLoader(loader.id)
                handleLoginResult(callResult)
            }
        } catch (e2: Exception) {
            e = e2
        }
        // No exception means the result was fully handled above.
        if (e == null) {
            return
        }
        var task: FragmentTask? = null
        if (this.messageHandler != null) {
            task = FragmentTask(this)
        }
        task!!.state = 8
        task.error = e
        postDialog(task)
    }

    /**
     * Handles the result of restoring a login. Any code other than "0000", or a record without a
     * phone value, resets deviceLocked, clears the foreground flag and opens LoginActivity.
     * Otherwise it stores the login from the record's location, builds a MainActivity intent with
     * the phone as "jreidRelayKey", and either hands over to MainActivity or refreshes the current
     * MainActivity.
     */
    @Throws(ServiceException::class)
    open fun handleAuthRestore(callResult: CallResult?) {
        if (!StringUtils.isEqual(callResult?.resultCode, "0000")) {
            val basicCache = BasicInfoLoader.load(this)
            val basicData = basicCache!!.basicData!!
            basicData.deviceLocked = "0"
            basicCache.saveBasic(this, basicData)
            NetworkUtils.appInForeground = "0".equals("1", false)
            startLoginActivity()
            return
        }
        val placeRecord = callResult?.data as PlaceRecord
        val phone = placeRecord.phone
        // The phone value is required, because it is passed on as the relay key in the
        // MainActivity intent.
        if (StringUtils.isEmpty(phone)) {
            val basicCache2 = BasicInfoLoader.load(this)
            val basicData2 = basicCache2!!.basicData!!
            basicData2.deviceLocked = "0"
            basicCache2.saveBasic(this, basicData2)
            NetworkUtils.appInForeground = "0".equals("1", false)
            startLoginActivity()
            return
        }
        val address = placeRecord.address
        val name = placeRecord.name
        val location = placeRecord.location
        AppUtils.saveRiskBaseKey(this, location?.riskBaseKey)
        WebHelper.memberId = address
        AppUtils.clearLoginCredentials(this)
        // Set before the later saves; while it is true, saveKeepUseBarcode skips writing the risk
        // key.
        NetworkUtils.pendingNotice = true
        AppUtils.saveRefreshToken(this, location, true, name)
        // A null location throws here, after the refresh token was saved but before the SDK
        // request and the member data.
        location!!
        try {
            SFMCSdk.requestSdk(MultiCallback(8, location))
        } catch (e: Exception) {
            e.toString()
        }
        AppUtils.saveMemberNumber(this, location.memberNumber as String?)
        AppUtils.saveRiskBaseKey(this, location.riskBaseKey)
        val currentRank = location.currentRank
        val userId = location.userId
        val suicaAccNumber = location.suicaAccNumber
        val webId = location.webId
        val basicCache3 = BasicInfoLoader.load(this)
        val basicData3 = (if (basicCache3 != null) basicCache3.basicData else null)
        basicData3!!.currentRank = currentRank
        basicData3.rankPeriod = userId
        basicData3.suicaAccNum = suicaAccNumber
        basicData3.webId = webId
        basicCache3!!.saveBasic(this, basicData3)
        WebHelper.sendUserProperties(this, location)
        applyLoginSettings(location)
        // As in handleNoticeIntent, a url with push=1 becomes notice type 6 with that url. When
        // error_session is present it is appended again before normalizing, for example
        // url?push=1&error_session=e gives the url with "error_session=e" added.
        val intent = Intent(this.activity, MainActivity::class.java)
        intent.putExtra("jreidRelayKey", phone)
        NetworkUtils.loginRequired = true
        val str = this.url
        if (StringUtils.isNotEmpty(str)) {
            val queryParam = WebHelper.getDecodedQueryParam(str, "push")
            val queryParam2 = WebHelper.getDecodedQueryParam(str, "error_session")
            if (StringUtils.isEqual("1", queryParam)) {
                val noticeData = NoticeData()
                noticeData.noticeType = "6"
                if (StringUtils.isNotEmpty(queryParam2)) {
                    noticeData.noticeUrl = WebHelper.normalizeUrl(
                        WebHelper.appendQuery(
                            str,
                            "error_session=" + queryParam2
                        )
                    )
                } else {
                    noticeData.noticeUrl = WebHelper.normalizeUrl(str)
                }
                intent.putExtra("notice_data", noticeData)
            }
        } else if (StringUtils.isNotEmpty(this.url)) {
            val noticeData2 = NoticeData()
            noticeData2.noticeType = "6"
            noticeData2.noticeUrl = WebHelper.normalizeUrl(this.url)
            intent.putExtra("notice_data", noticeData2)
        }
        if (NetworkUtils.retryCount == 2 && StringUtils.isEmpty(str)) {
            StringUtils.isEmpty(this.url)
        }
        // retryCount is reset on every successful restore.
        NetworkUtils.retryCount = 0
        // Outside MainActivity the intent starts with FLAG_ACTIVITY_NEW_TASK and
        // FLAG_ACTIVITY_CLEAR_TOP and this screen finishes with 99.
        if (this !is MainActivity) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finishWithResult(99)
            return
        }
        // Inside MainActivity, request code 5 re-initializes the current BaseFragment, and any
        // other code shows content again.
        if (this.requestCode != 5) {
            showContent(null)
            return
        }
        val fragment =
            supportFragmentManager.findFragmentById(R.id.fragment_container)
        (fragment as BaseFragment).initSafely(null)
    }

    /**
     * Handles the result of the login loader. On failure the risk key, biometric setting and login
     * date are cleared. Code "0150" then shows an expired-login dialog handled by
     * DialogClickHandler(this, 3), and any other failure opens LoginActivity. On "0000" the data
     * must be a LoginBean, or the cast throws into onLoadFinished's error dialog.
     */
    @Throws(ServiceException::class)
    open fun handleLoginResult(callResult: CallResult?) {
        if (!StringUtils.isEqual(callResult?.resultCode, "0000")) {
            AppUtils.saveRiskBaseKey(this, "")
            val basicCache = BasicInfoLoader.load(this)
            val basicData = basicCache!!.basicData!!
            basicData.biometricEnabled = "0"
            basicCache.saveBasic(this, basicData)
            StringUtils.isEqual("1", "0")
            AppUtils.clearLoginDate(this)
            if (StringUtils.isEqual(
                    if (callResult != null) callResult.resultCode else null,
                    "0150"
                )
            ) {
                val clickHandler = DialogClickHandler(this, 3)
                val title = getString(R.string.launch_dlg_ttl)
                val message = getString(R.string.login_err_loginless_expired)
                showErrorDialog(title, message, clickHandler)
            } else {
                startLoginActivity()
            }
        } else {
            val data: Any? = callResult?.data
            onLoginSuccess(data as LoginBean)
        }
    }

    fun getTransitionOptions(): ActivityOptionsCompat {
        return ActivityOptionsCompat.makeCustomAnimation(
            this,
            R.anim.no_animation,
            R.anim.slide_out_left
        )
    }

    /**
     * Modes 1 and 4 hide the bottom bar and detach its listener. Mode 3 and every other value show
     * it with this activity as listener, so taps go through onClick's debounce. A layout without
     * bottom_bar makes this a no-op.
     */
    fun updateBottomBar(mode: Int) {
        val linearLayout = findViewById<LinearLayout?>(R.id.bottom_bar)
        if (3 == mode) {
            linearLayout?.setVisibility(View.VISIBLE)
            linearLayout?.setOnClickListener(this)
        } else if (4 == mode) {
            linearLayout?.setVisibility(View.GONE)
            linearLayout?.setOnClickListener(null as View.OnClickListener?)
        } else if (1 == mode) {
            linearLayout?.setVisibility(View.GONE)
            linearLayout?.setOnClickListener(null as View.OnClickListener?)
        } else {
            linearLayout?.setVisibility(View.VISIBLE)
            linearLayout?.setOnClickListener(this)
        }
    }

    /**
     * Clears the saved barcode and member fields. The risk key is cleared only while
     * NetworkUtils.networkAvailable is false.
     */
    fun clearLoginState() {
        val activity = this.activity!!
        val basicCache = BasicInfoLoader.load(activity)
        val basicData = (if (basicCache != null) basicCache.basicData else null)
        basicData!!.useBarcodeSwitch = "0"
        basicData.authKey = ""
        basicData.useBarcodeDay = ""
        basicData.memberNumber = ""
        if (!NetworkUtils.networkAvailable) {
            basicData.riskBaseKey = ""
        }
        basicData.giveBarcodeDisp = "0"
        basicData.flgBarCodePrioDisp = "0"
        basicData.keepUseBarcode = "0"
        basicData.cardFlag = "0"
        basicCache!!.saveBasic(activity, basicData)
    }

    fun hideProgress() {
        // State 5 dismisses the progress dialog. It is queued only while one is shown
        // (WebHelper.loggedIn doubles as that flag).
        if (WebHelper.loggedIn) {
            FragmentTaskHandler()
            val task = FragmentTask(this)
            task.state = 5
            task.messageKey = "PROGRESS"
            postDialog(task)
        }
    }

    /**
     * Exceptions from onDebouncedClick are shown through showError instead of crashing.
     */
    override fun onClick(view: View?) {
        getLocalClassName()
        try {
            // Ignore taps that follow the previous one within 500 ms
            if (System.currentTimeMillis() - lastClickTime < 500) {
                return
            }
            // Ignored taps do not move the timestamp. For example, taps at 1000, 1300 and 1600 ms
            // give 300 ms (dropped) and then 600 ms (accepted), both measured from 1000.
            lastClickTime = System.currentTimeMillis()
            onDebouncedClick(view)
        } catch (e: Exception) {
            showError(e)
        }
    }

    /**
     * Draws edge to edge: the decor no longer fits system windows, MultiRoleCallback(0) handles
     * insets on the content view, and status bar icons are drawn dark for a light background.
     * setupUi runs last, and what it throws goes to showError.
     */
    protected override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        getLocalClassName()
        this.activity = this
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById<View>(android.R.id.content)!!,
            MultiRoleCallback(0)
        )
        val window = getWindow()
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true
        try {
            setupUi()
        } catch (e: Exception) {
            showError(e)
        }
    }

    protected override fun onDestroy() {
        super.onDestroy()
        getLocalClassName()
    }

    /**
     * Resets brightness and marks the dialog handler busy; onStart and onResume clear the flag and
     * call processQueue.
     */
    protected override fun onPause() {
        super.onPause()
        getLocalClassName()
        resetScreenBrightness()
        val fragmentTaskHandler = this.messageHandler
        if (fragmentTaskHandler != null) {
            fragmentTaskHandler.busy = true
        }
    }

    /**
     * Unless NetworkUtils.baseUrl equals "InnerMemoryExec", the screen is not restored on its own:
     * StartActivity opens with dsp_id 2 and launch type 0 and this screen finishes with 99. super
     * is still called afterwards.
     */
    protected final override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        if (StringUtils.isEmpty(NetworkUtils.baseUrl) || !StringUtils.isEqual(
                NetworkUtils.baseUrl,
                "InnerMemoryExec"
            )
        ) {
            val intent = Intent(this, StartActivity::class.java)
            intent.putExtra("dsp_id", 2)
            intent.putExtra("key_launch_type", 0)
            intent.setFlags(67108864)
            startActivity(intent)
            finishWithResult(99)
        }
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Rebinds the activity field and the handler to this instance before running processQueue, so
     * tasks posted while paused are processed against the live activity; onResumeHook runs only
     * after that.
     */
    protected override fun onResume() {
        super.onResume()
        getLocalClassName()
        this.activity = this
        hideProgress()
        val fragmentTaskHandler = this.messageHandler
        if (fragmentTaskHandler != null) {
            fragmentTaskHandler.busy = false
            fragmentTaskHandler.activity = this
            fragmentTaskHandler.processQueue()
        }
        try {
            onResumeHook()
        } catch (e: Exception) {
            showError(e)
        }
        if (window.attributes.screenBrightness != 1.0f) {
            val brightness: Float = window.attributes.screenBrightness
        }
    }

    /**
     * The handler is rebound and drained before super.onStart; a failure there is only logged, and
     * anything thrown by super.onStart is ignored.
     */
    protected final override fun onStart() {
        getLocalClassName()
        this.activity = this
        hideProgress()
        try {
            val fragmentTaskHandler = this.messageHandler
            if (fragmentTaskHandler != null) {
                fragmentTaskHandler.busy = false
                fragmentTaskHandler.activity = this
                fragmentTaskHandler.processQueue()
            }
        } catch (e: Exception) {
            Log.e("BaseActivity", "(onStart) " + e)
        }
        try {
            super.onStart()
        } catch (ignored: Exception) {
        }
    }

    protected final override fun onStop() {
        super.onStop()
        getLocalClassName()
    }

    open fun onBackKey() {}

    /**
     * Destroys the loader only if it exists, so an unknown id is a no-op.
     */
    protected fun cancelLoader(id: Int) {
        val instance = LoaderManager.getInstance(this)
        if (instance.getLoader<CallResult?>(id) != null) {
            instance.destroyLoader(id)
        }
    }

    /**
     * Replaces the screen with a WebView showing a bundled page. Every open DialogFragment is
     * dismissed first. For example offline true gives offlineMaintenance.html, a null or empty
     * plan code gives index-nointernet.html, plan "94" gives index-readonly.html, and any other
     * plan gives index.html.
     */
    fun loadWebView(offline: Boolean) {
        this.offlineMode = offline
        try {
            val fragments = supportFragmentManager.fragments
            val arrayList = ArrayList<DialogFragment>()
            for (next in fragments) {
                if (next is DialogFragment) {
                    arrayList.add(next)
                }
            }
            val iterator: MutableIterator<DialogFragment> = arrayList.iterator()
            while (iterator.hasNext()) {
                iterator.next().dismiss()
            }
        } catch (e: Exception) {
            Log.e("WebMainFragment::onReceivedError", "remove old dialog fragment error", e)
        }
        val planCode = AppUtils.getPlanCode(this.activity)
        val pageUrl =
            if (offlineMode) "file:///android_asset/offlineMaintenance.html" else if (planCode == null || planCode.length == 0) "file:///android_asset/index-nointernet.html" else if ("94" == planCode) "file:///android_asset/index-readonly.html" else "file:///android_asset/index.html"
        val cardType = AppUtils.getCardType(this.activity)
        // A plan code with no card type shows an AuthException and loads nothing.
        if (planCode != null && StringUtils.isEmpty(cardType)) {
            showError(AuthException())
            return
        }
        val findCodeName = AppUtils.findCodeName(this.activity, planCode)
        val findCodeValue = AppUtils.findCodeValue(this.activity, planCode)
        setContentView(R.layout.activity_webview)
        val webView = findViewById<WebView>(R.id.webview)!!
        // The cache is cleared and the client gets the card type and the plan's code name and
        // value before loadUrl runs.
        webView.clearCache(true)
        webView.setWebViewClient(
            LoginWebViewClient(
                this,
                cardType,
                findCodeName,
                findCodeValue,
                0
            )
        )
        val settings = webView.getSettings()
        // JavaScript and DOM storage are enabled for the bundled pages, with zoom available but no
        // on-screen zoom controls.
        settings.setCacheMode(2)
        settings.setDomStorageEnabled(true)
        settings.setJavaScriptEnabled(true)
        settings.setBuiltInZoomControls(true)
        settings.setDisplayZoomControls(false)
        webView.loadUrl(pageUrl)
    }

    /**
     * Navigates on to MainActivity after a login. A "notice_data" extra on the starting intent
     * replaces url and is removed, so it is used only once. A service_url parameter with push=1
     * becomes a type-6 notice; without service_url a non-empty url becomes one.
     */
    open fun handleNoticeIntent() {
        var noticeData: NoticeData? = null
        if (Build.VERSION.SDK_INT >= 33) {
            noticeData = BackCompatHelper.getNoticeData(getIntent()) as NoticeData?
        } else {
            val parcelableExtra: Any? = getIntent().getParcelableExtra("notice_data")
            noticeData = parcelableExtra as NoticeData?
        }
        if (noticeData != null) {
            this.url = noticeData.noticeUrl
            getIntent().removeExtra("notice_data")
        }
        val intent = Intent(this.activity, MainActivity::class.java)
        NetworkUtils.loginRequired = true
        // For example, a url carrying service_url=X and push=1 gives a notice for X, and X is also
        // passed as the "url" extra.
        val queryParam = WebHelper.getDecodedQueryParam(this.url, "service_url")
        if (StringUtils.isNotEmpty(queryParam)) {
            val queryParam2 = WebHelper.getDecodedQueryParam(this.url, "push")
            val queryParam3 = WebHelper.getDecodedQueryParam(this.url, "error_session")
            if (StringUtils.isEqual("1", queryParam2)) {
                val noticeData2 = NoticeData()
                noticeData2.noticeType = "6"
                if (StringUtils.isNotEmpty(queryParam3)) {
                    noticeData2.noticeUrl = WebHelper.normalizeUrl(
                        WebHelper.appendQuery(
                            queryParam,
                            "error_session=" + queryParam3
                        )
                    )
                } else {
                    noticeData2.noticeUrl = WebHelper.normalizeUrl(queryParam)
                }
                intent.putExtra("notice_data", noticeData2)
            }
        } else if (StringUtils.isNotEmpty(this.url)) {
            val noticeData22 = NoticeData()
            noticeData22.noticeType = "6"
            noticeData22.noticeUrl = WebHelper.normalizeUrl(this.url)
            intent.putExtra("notice_data", noticeData22)
        }
        // With retryCount 2 and no service_url, no new activity starts: a MainActivity refreshes
        // itself the same way as in handleAuthRestore, and other screens just return.
        if (NetworkUtils.retryCount == 2 && StringUtils.isEmpty(queryParam)) {
            StringUtils.isEmpty(this.url)
            NetworkUtils.retryCount = 0
            if (this is MainActivity) {
                if (this.requestCode != 5) {
                    showContent(null)
                    return
                }
                val fragment =
                    supportFragmentManager.findFragmentById(R.id.fragment_container)
                (fragment as BaseFragment).initSafely(null)
                return
            }
            return
        }
        // The saved url is passed only when retryCount is 1; service_url always takes priority
        // over it.
        intent.putExtra("dsp_id", 2)
        if (!StringUtils.isEmpty(queryParam)) {
            intent.putExtra("url", Objects.toString(queryParam, ""))
        } else if (NetworkUtils.retryCount == 1) {
            intent.putExtra("url", Objects.toString(this.url, ""))
        }
        intent.setFlags(335544320)
        startActivity(intent)
        NetworkUtils.retryCount = 0
        finishWithResult(99)
    }

    /**
     * Clears everything tied to the login: static flags, saved lock and login flags, member
     * number, risk key, biometric setting, login date and both encrypted preference entries. The
     * last-login and lock flags are written only when saved data exists, but the later biometric
     * step needs it and throws at the !! without it.
     */
    fun logout() {
        NetworkUtils.loginRequired = false
        NetworkUtils.appInForeground = false
        WebHelper.sendDefaultUserProperties(this)
        val basicCache = BasicInfoLoader.load(this)
        val basicData = (if (basicCache != null) basicCache.basicData else null)
        if (basicData != null) {
            basicData.lastLoginFlag = "0"
        }
        if (basicData != null) {
            basicData.deviceLocked = "0"
        }
        NetworkUtils.appInForeground = false
        if (basicCache != null) {
            basicCache.saveBasic(this, basicData)
        }
        AppUtils.saveMemberNumber(this, "")
        AppUtils.saveRiskBaseKey(this, "")
        val basicCache2 = BasicInfoLoader.load(this)
        val basicData2 = basicCache2!!.basicData!!
        basicData2.biometricEnabled = "0"
        basicCache2.saveBasic(this, basicData2)
        AppUtils.clearLoginDate(this)
        val sharedPreferences = getSharedPreferences("jp.co.evvario.jrepoint", 0)
        val edit = sharedPreferences.edit()
        edit.remove("riskBaseKeyE")
        edit.apply()
        val sharedPreferences2 = getSharedPreferences("jp.co.evvario.jrepoint", 0)
        val edit2 = sharedPreferences2.edit()
        edit2.remove("jrepMemberNumE")
        edit2.apply()
        Thread.currentThread().getName()
        // Sends a stop action to AreaMonitorActions as the last logout step.
        AreaMonitorActions.sendAction(
            this,
            "jp.co.evvario.jrepoint.service.action.STOP_MONITOR"
        )
    }

    /**
     * Turns an exception into a message and next step. Offline, timeout and AuthException always
     * allow retry and ask for reauthentication only in debug mode. ServerException and
     * SocketTimeoutException allow retry only. ServiceException "8100" never allows retry and
     * always counts as a failed login. "9000" and "9100" pick their own messages, and any other
     * exception keeps the generic message.
     */
    open fun showError(exc: Exception?) {
        val title = getString(R.string.error)
        var message = getString(R.string.error_msg_exception)
        var needsReauth = false
        var canRetry = false
        // A null exception keeps the generic message, no retry button and no reauthentication.
        if (exc != null) {
            exc.printStackTrace()
            if (exc is OfflineException) {
                message = getString(R.string.error_msg_offline)
                if (!NetworkUtils.isDebugMode) {
                    canRetry = true
                } else {
                    canRetry = true
                    needsReauth = true
                }
            } else if (exc is NetworkTimeoutException) {
                message = getString(R.string.error_msg_timeout)
                if (!NetworkUtils.isDebugMode) {
                    canRetry = true
                } else {
                    canRetry = true
                    needsReauth = true
                }
            } else if (exc is ServerException || exc is SocketTimeoutException) {
                message = getString(R.string.error_msg_server)
                canRetry = true
            } else if (exc is AuthException) {
                message = getString(R.string.error_msg_network)
                if (!NetworkUtils.isDebugMode) {
                    canRetry = true
                } else {
                    canRetry = true
                    needsReauth = true
                }
            } else if (exc is ServiceException) {
                if (StringUtils.isEqual(exc.message, "8100")) {
                    message = getString(R.string.res_cd_8100)
                    if (NetworkUtils.isDebugMode) {
                        canRetry = false
                        needsReauth = true
                    } else {
                        canRetry = false
                    }
                } else {
                    // SimpleDateFormat uses the device's default time zone; Locale.JAPAN only sets
                    // the formatting locale.
                    if (StringUtils.isEqual(exc.message, "9000")) {
                        val date = Date()
                        val simpleDateFormat = SimpleDateFormat("HH:mm:ss", Locale.JAPAN)
                        val format = simpleDateFormat.format(date)
                        // Zero-padded HH:mm:ss strings compare in time order, so 01:00:00 to
                        // 05:00:00 inclusive gives the maintenance text: 04:59:59 and 05:00:00 do,
                        // 05:00:01 does not.
                        if (format.compareTo("01:00:00") >= 0 && format.compareTo("05:00:00") <= 0) {
                            message = getString(R.string.device_error_maintenance)
                        } else {
                            message = getString(R.string.device_error_maintenance_normal)
                        }
                    } else if (StringUtils.isEqual(exc.message, "9100")) {
                        message = getString(R.string.res_cd_9100)
                    }
                    canRetry = false
                    needsReauth = false
                }
            }
        }
        // Only fragments that are WebPageFragment are checked for the index-page rule below.
        val fragments = supportFragmentManager.fragments
        val arrayList = ArrayList<WebPageFragment?>()
        for (next in fragments) {
            if (next is WebPageFragment) {
                arrayList.add(next)
            }
        }
        // While any WebPageFragment shows its index page, no error dialog and no reauthentication
        // is started.
        for (webViewFragment in arrayList) if ((webViewFragment != null) && webViewFragment.isOnIndexPage) return
        val loginFailed =
            if (exc is ServiceException) StringUtils.isEqual(exc.message, "8100") else false
        // Reauthentication needs the activity field. FIDO users go to a lock-screen check, and
        // others get the WebView, where a failed login shows the offline maintenance page. When
        // the activity is null, this falls through to the dialog.
        if (needsReauth || loginFailed) {
            val activity = this.activity
            if (activity != null) {
                val basicCache = BasicInfoLoader.load(activity)
                // Returns after the check whatever it returns; the authentication-required dialog
                // appears only for "4".
                val fidoEnabled = basicCache?.basicData?.fidoEnabled
                if (StringUtils.isEqual("1", fidoEnabled)) {
                    val activity2 = this.activity!!
                    val mainExecutor = ContextCompat.getMainExecutor(activity2)
                    // "4": the device has no secure lock screen
                    if ("4" == NetworkUtils.checkLockScreen(
                            this,
                            BiometricPrompt(this, mainExecutor, AuthCallback(this, exc, loginFailed))
                        )
                    ) {
                        showErrorDialog(
                            getString(R.string.errhandling_zx1_authentication_required),
                            getString(R.string.errhandling_zx2_authentication_required),
                            DialogClickHandler(this, 0)
                        )
                    }
                    return
                }
                loadWebView(loginFailed)
                return
            }
        }
        // Close always goes to DialogClickHandler(this, 1); a Retry button with handler 2 is added
        // only when canRetry is true.
        val clickHandler = DialogClickHandler(this, 1)
        val clickHandler2 = DialogClickHandler(this, 2)
        val alertDialogFragment = AlertDialogFragment()
        alertDialogFragment.title = title
        alertDialogFragment.message = message
        alertDialogFragment.negativeLabel = getString(R.string.close)
        alertDialogFragment.negativeListener = clickHandler
        if (canRetry) {
            alertDialogFragment.positiveLabel = getString(R.string.retry)
            alertDialogFragment.positiveListener = clickHandler2
        }
        var task: FragmentTask? = null
        if (this.messageHandler != null) {
            task = FragmentTask(this)
        }
        if (task != null) {
            task.beginRequest(alertDialogFragment)
        }
        postDialog(task)
    }

    /**
     * Returns "0" when a prompt was started, "1" on failure and "4" when the keyguard is not
     * secure. checkLoginState treats every result other than "0" as needing LoginActivity.
     */
    open fun checkDeviceAuth(): String {
        val string: String
        val manager = getSystemService("keyguard") as KeyguardManager
        if (Build.VERSION.SDK_INT <= 28) {
            // The credential launcher is registered here only on SDK 28 and lower, the only
            // versions where authenticateWithCredential uses it.
            this._authResultLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult(),
                ActivityResultHandler(this, 0)
            )
        }
        // A result of 0 shows the biometric prompt. Results 1, 11 and 12 fall back to the device
        // credential when the keyguard is secure, and any other value gives "1", a failure.
        val canAuthenticate = BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        if (canAuthenticate != 0) {
            string = if (canAuthenticate != 1 && canAuthenticate != 11 && canAuthenticate != 12) {
                // 生体認証その他エラー
                "1"
            } else {
                // "4": the device has no secure lock screen
                if (manager.isKeyguardSecure) tryBiometricAuth(false) else "4"
            }
        } else {
            string = tryBiometricAuth(true)
        }
        return string
    }

    open fun onRequestCode(code: Int) {
    }

    open fun onDebouncedClick(view: View?) {}

    open fun setupUi() {}

    /**
     * Returns null by default, which makes onCreateLoader's cast throw, so a subclass must return
     * a loader for each id it starts that is not one of the two login types.
     */
    protected open fun createLoader(id: Int, bundle: Bundle?): AsyncLoader? {
        return null
    }
}
