/*
 * Runs the login screen: setupUi fills the form from saved preferences and launch extras, binds a
 * custom tabs service, and then either handles a deep link that carries an skey or submits at once
 * when auto-login is on. attemptLogin validates the input, stores loginId and password in fields
 * and starts loader 3. handleLoadResult then either posts the credentials into an embedded WebView
 * or calls requestLoginAuth, which starts loader 1. After a successful result, credentials, tokens
 * and flags are saved through AppUtils, BasicInfoCache and SharedPreferences, and finishLogin
 * opens a password registration page or openMainScreen. Shared state lives in this activity's
 * fields and in static NetworkUtils flags such as retryCount and appInForeground.
 */
package jp.co.evvario.jrepoint.controller.login

import app.analytics.FirebaseAnalyticsHolder
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import app.api2.ApiLoader
import app.api2.AsyncLoader
import app.base.BaseActivity
import app.base.LoginWebViewClient as IndexWebViewClient
import androidx.biometric.BiometricManager
import app.crypto.BasicInfoCache
import app.messaging.MultiCallback
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import app.network.NetworkUtils
import app.network.WebHelper
import app.error.AuthException
import androidx.appcompat.content.res.AppCompatResources
import app.util2.AppUtils
import jp.co.evvario.jrepoint.R
import app.data.CallResult
import app.data.LoginBean
import app.data.NoticeData
import app.data.RouteRecord as ShareSessionBean
import jp.co.evvario.jrepoint.controller.MainActivity
import tabs.CustomTabsConnection
import app.types.DspTypeHelper as LoaderTypes
import util.StringUtils
import app.auth.MemberWebViewClient
import java.net.URLEncoder
import java.util.Objects

class LoginActivity : BaseActivity() {

    /**
     * Defaults to 2 when the "target_dsp_id" extra is absent. openMainScreen passes it on to
     * MainActivity as "dsp_id".
     */
    private var targetDspId = 2
    /**
     * Launch "url" extra. openMainScreen reads its service_url, push and error_session query
     * parameters, or uses the whole value as the notice URL when service_url is empty.
     */
    private var targetUrl: String? = null
    /**
     * When true, openMainScreen ends with result 0 instead of starting MainActivity.
     */
    private var closeAfterLogin = false
    /**
     * Copied from the id field only after attemptLogin validates the input. Later edits to the
     * field don't reach requestLoginAuth or the WebView post.
     */
    private var loginId: String = ""
    /**
     * Filled together with loginId from the password field. After a successful authentication it
     * is copied onto the response bean before it is saved.
     */
    private var password: String = ""
    private var rememberLoginId = false
    private var autoLogin = false
    private var fidoEnabled = false
    /**
     * Holds "1" or "0" and is sent as riskbase_auth_result. The state-3 branch sets "0" on result
     * "0000" and "1" otherwise; result code "0110" also resets it to "1".
     */
    private var riskBaseAuthResult: String = "1"
    /**
     * The four toggle views below are kept so that toggleCheck and updateDrawable can redraw them.
     * Each starts null and is assigned in setupUi from an optional lookup.
     */
    private var loginIdToggle: TextView? = null
    private var passwordToggle: TextView? = null
    private var noticeToggle: TextView? = null
    private var noticePasswordToggle: TextView? = null
    /**
     * Set from a deep link's noset_pass2=1 or from result code "0160". finishLogin reads it.
     * requestLoginAuth clears it before each authentication request, so only the next response can
     * set it again.
     */
    private var passwordResetRequired = false

    /**
     * Assigned in setupUi. closeHeader uses it and _closeBtn, so closeHeader must not run before
     * setupUi.
     */
    lateinit var _closeFrame: View
    lateinit var _closeBtn: LinearLayout
    /**
     * Bound in setupUi and unbound in onDestroy. The two calls must stay paired.
     */
    private val customTabsConnection = CustomTabsConnection(this)

    override fun setupUi() {
        // Stays on for the activity's lifetime. onDestroy turns it off again.
        NetworkUtils.cookieSyncEnabled = true
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_login)
        this.requestCode = 81
        val launchIntent = intent
        targetDspId = launchIntent.getIntExtra("target_dsp_id", 2)
        targetUrl = launchIntent.getStringExtra("url")
        closeAfterLogin = launchIntent.getBooleanExtra("close", false)
        riskBaseAuthResult = (launchIntent.getStringExtra("risk_base_auth_result") as String?).toString()
        // The header close frame starts hidden with no click listener, the same state closeHeader
        // returns to.
        _closeFrame = findViewById<View>(R.id.headerSub)!!
        _closeFrame.visibility = View.GONE
        _closeBtn = findViewById<View>(R.id.loHeaderSubClose) as LinearLayout
        _closeBtn.setOnClickListener(null)
        // Each clickable view below uses this activity as its listener, and onDebouncedClick sends
        // clicks on to the action for the view's id.
        val loginButton = findViewById<TextView?>(R.id.button_login)
        loginButton?.setOnClickListener(this)
        val loginIdSwitch = findViewById<TextView?>(R.id.checkbox_login_id)
        loginIdSwitch?.setOnClickListener(this)
        loginIdToggle = loginIdSwitch
        val passwordSwitch = findViewById<TextView?>(R.id.checkbox_password_switch)
        passwordSwitch?.setOnClickListener(this)
        passwordToggle = passwordSwitch
        val faqLink = findViewById<TextView?>(R.id.button_login_faq)
        faqLink?.setOnClickListener(this)
        val forgotPassword = findViewById<TextView?>(R.id.button_login_forgot_password)
        forgotPassword?.setOnClickListener(this)
        val jreidGuidance = findViewById<TextView?>(R.id.button_login_jreid_guidance)
        jreidGuidance?.setOnClickListener(this)
        val noticeLoginId = findViewById<TextView?>(R.id.checkbox_notice_loginid)
        noticeLoginId?.setOnClickListener(this)
        noticeToggle = noticeLoginId
        val noticeRow = findViewById<RelativeLayout?>(R.id.checkbox_notice_row)
        noticeRow?.setOnClickListener(this)
        val noticePassword = findViewById<TextView?>(R.id.checkbox_notice_password)
        noticePassword?.setOnClickListener(this)
        noticePasswordToggle = noticePassword
        val passwordRow = findViewById<RelativeLayout?>(R.id.checkbox_notice_row2)
        passwordRow?.setOnClickListener(this)
        val register = findViewById<TextView?>(R.id.button_login_register)
        register?.setOnClickListener(this)
        val startInfo1 = findViewById<RelativeLayout?>(R.id.startinfo_row1)
        val startInfo2 = findViewById<RelativeLayout?>(R.id.startinfo_row2)
        // The two no-title rows are shown, and the start-info rows get listeners, only when
        // AppUtils.getCardType returns non-null. Without a card type, tapping those rows does
        // nothing.
        if (AppUtils.getCardType(this.activity) != null) {
            findViewById<RelativeLayout>(R.id.startinfo_notitle_row1)!!.visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.startinfo_notitle_row2)!!.visibility = View.VISIBLE
            startInfo1?.setOnClickListener(this)
            startInfo2?.setOnClickListener(this)
        } else {
            findViewById<RelativeLayout>(R.id.startinfo_notitle_row1)!!.visibility = View.GONE
            findViewById<RelativeLayout>(R.id.startinfo_notitle_row2)!!.visibility = View.GONE
        }
        val logoLarge = findViewById<ImageView?>(R.id.login_logo2)
        logoLarge?.setOnClickListener(this)
        val logoCompact = findViewById<ImageView?>(R.id.login_logo3)
        logoCompact?.setOnClickListener(this)
        // The custom tabs service is bound at startup so the connection can be ready before
        // launchCustomTab runs. BIND_WAIVE_PRIORITY keeps this binding from raising the service
        // process's priority.
        applicationContext.also { ctx ->
            customTabsConnection.applicationContext = ctx
            val intent = Intent("android.support.customtabs.action.CustomTabsService")
            if (TextUtils.isEmpty("com.android.chrome").not()) {
                intent.setPackage("com.android.chrome")
            }
            bindService(intent, customTabsConnection, Context.BIND_AUTO_CREATE or Context.BIND_WAIVE_PRIORITY)
        }
        clearErrors()
        WebHelper.sendDefaultUserProperties(this)
        // Each flag is read as a string from the cached basic info and counts as set only when it
        // equals "1".
        val cache = BasicInfoCache.getInstance(this)
        val info = cache?.basic
        val rememberId = info?.rememberIdFlag
        val dataCache = BasicInfoCache.getInstance(this)!!
        val savedInfo = dataCache.basic
        val rememberPassword = savedInfo?.rememberPasswordFlag
        val dataCache2 = BasicInfoCache.getInstance(this)!!
        val savedInfo2 = dataCache2.basic
        val fidoFlagValue = savedInfo2?.fidoFlag
        val dataCache3 = BasicInfoCache.getInstance(this)!!
        val savedInfo3 = dataCache3.basic
        val loginModeValue = savedInfo3?.loginModeFlag
        var loginIdText = ""
        var passwordText = ""
        // Saved credentials are loaded only when the remember-id or the remember-password flag is
        // "1". For each value, the encrypted key is used when it is non-empty and the plain key
        // otherwise, and Objects.toString turns a null result into "".
        if (StringUtils.isEqual("1", rememberId) || StringUtils.isEqual("1", rememberPassword)) {
            val prefs = getSharedPreferences("jp.co.evvario.jrepoint", Context.MODE_PRIVATE)
            val storedId = prefs.getString("lastUserIdE", "")!!
            loginIdText = Objects.toString(
                if (storedId.length > 0) AppUtils.decryptString(prefs.getString("lastUserIdE", ""))
                else prefs.getString("lastUserId", ""),
                "",
            )
            val passwordPrefs = getSharedPreferences("jp.co.evvario.jrepoint", Context.MODE_PRIVATE)
            val storedPassword = passwordPrefs.getString("lastPassowrdE", "")!!
            passwordText = Objects.toString(
                if (storedPassword.length > 0) AppUtils.decryptString(passwordPrefs.getString("lastPassowrdE", ""))
                else passwordPrefs.getString("lastPassowrd", ""),
                "",
            )
        }
        // A null or empty flag counts as "1". For example, null becomes "1" and gives true, while
        // "0" gives false. So the id is remembered by default.
        rememberLoginId = StringUtils.isEqual("1", if (StringUtils.isEmpty(rememberId)) "1" else rememberId)
        autoLogin = StringUtils.isEqual("1", rememberPassword)
        fidoEnabled = StringUtils.isEqual("1", fidoFlagValue)
        val loginModeOn = StringUtils.isEqual("1", loginModeValue)
        // The text is filled in before any automatic login below, because attemptLogin reads these
        // fields.
        findViewById<EditText?>(R.id.editText_login_id)?.setText(loginIdText)
        findViewById<EditText?>(R.id.editText_login_password)?.setText(passwordText)
        // The toggles are redrawn only after the flags above are set, because updateDrawable reads
        // the fields, not the views.
        updateDrawable(loginIdToggle)
        updateDrawable(passwordToggle)
        updateDrawable(noticeToggle)
        updateDrawable(noticePasswordToggle)
        // Startup always shows the input form and hides the WebView panel. The state-3 failure
        // path later swaps them.
        val input = findViewById<ScrollView?>(R.id.input_view)
        input?.visibility = View.VISIBLE
        val jreidView = findViewById<LinearLayout?>(R.id.jreid_view)
        jreidView?.visibility = View.GONE
        // In login mode, the maintenance view is shown and showLogoFallback hides the form.
        // Otherwise the progress view and the full form are shown.
        if (loginModeOn) {
            val maintenanceView = findViewById<LinearLayout?>(R.id.maintenance_view)
            val progressView = findViewById<LinearLayout?>(R.id.progress_view)
            maintenanceView?.visibility = View.VISIBLE
            progressView?.visibility = View.GONE
            showLogoFallback()
        } else {
            val maintenanceView = findViewById<LinearLayout?>(R.id.maintenance_view)
            val progressView = findViewById<LinearLayout?>(R.id.progress_view)
            maintenanceView?.visibility = View.GONE
            progressView?.visibility = View.VISIBLE
            hideLogoFallback()
        }
        // A null Uri becomes the string "null", which doesn't contain the marker, so launches
        // without data skip the block below.
        val data = (launchIntent.data as Uri?).toString()
        // Non-logout deep links always return from setupUi below, so auto-login is skipped for
        // them. Logout links log out, check the login state and then fall through to the
        // auto-login check.
        if (data.contains("jrepointapp-jreid")) {
            if (!data.contains("jreid/logout")) {
                val skey = WebHelper.getDecodedQueryParam(data, "skey")
                val noSetPass2 = WebHelper.getDecodedQueryParam(data, "noset_pass2")
                // Only the exact value "1" requires a password reset. finishLogin then opens the
                // registration page instead of the main screen.
                passwordResetRequired = StringUtils.isNotEmpty(noSetPass2) && StringUtils.isEqual("1", noSetPass2)
                // A deep link with an empty skey also returns before auto-login, so the form just
                // waits for input.
                if (StringUtils.isEmpty(skey)) {
                    return
                }
                // Restores the choice that launchCustomTab saved in NetworkUtils.appInForeground
                // before it opened the browser, so the checkbox state survives the round trip.
                fidoEnabled = NetworkUtils.appInForeground
                updateDrawable(noticeToggle)
                updateDrawable(noticePasswordToggle)
                val bundle = Bundle()
                bundle.putString("skey", skey)
                startLoader(27, bundle, this)
                return
            }
            this.logout()
            this.checkLoginState("")
        }
        // Auto-login still goes through attemptLogin's validation, using the values filled in
        // above.
        if (autoLogin) {
            attemptLogin()
        }
    }

    /**
     * Both start-info rows open the index page, and both notice rows open the custom tab. Tapping
     * login_logo2 hides the form, and tapping login_logo3 shows it again. Ids not listed are
     * ignored.
     */
    override fun onDebouncedClick(v: View?) {
        when (v?.id) {
            R.id.button_login -> attemptLogin()
            R.id.checkbox_login_id -> toggleCheck(loginIdToggle)
            R.id.checkbox_password_switch -> toggleCheck(passwordToggle)
            R.id.button_login_faq -> BaseActivity.handleUrl(this, "https://faq.jrepoint.jp/faq/show/1")
            R.id.button_login_forgot_password -> BaseActivity.handleUrl(this, "https://www2.jrepoint.jp/password/")
            R.id.button_login_register -> BaseActivity.handleUrl(this, "https://www2.jrepoint.jp/entry/")
            R.id.startinfo_row1 -> loadIndexPage()
            R.id.startinfo_row2 -> loadIndexPage()
            R.id.login_logo2 -> showLogoFallback()
            R.id.login_logo3 -> hideLogoFallback()
            R.id.button_login_jreid_guidance -> BaseActivity.handleUrl(this, "https://www2.jrepoint.jp/jreid-guidance/")
            R.id.checkbox_notice_loginid -> toggleCheck(noticeToggle)
            R.id.checkbox_notice_row -> launchCustomTab()
            R.id.checkbox_notice_password -> toggleCheck(noticePasswordToggle)
            R.id.checkbox_notice_row2 -> launchCustomTab()
            R.id.loHeaderSubClose -> closeHeader()
        }
    }

    /**
     * Hides progress, then resubmits the login only while the WebView panel is hidden, which means
     * the form is showing. If the panel is visible or missing from the layout, nothing is
     * resubmitted.
     */
    override fun onPreload() {
        hideProgress()
        val jreidView = findViewById<LinearLayout?>(R.id.jreid_view)
        if (jreidView != null && View.GONE == jreidView.visibility) {
            attemptLogin()
        }
    }

    /**
     * コードベースのリクエスト処理
     */
    override fun onRequestCode(requestCode: Int) {
        // Code 2 sends the authentication request with the stored credentials, and code 8 goes
        // straight to the main screen. Any other code is ignored.
        when (requestCode) {
            2 -> {
                requestLoginAuth()
            }

            8 -> {
                openMainScreen()
            }
        }
    }

    /**
     * Picks the checked or unchecked drawable from the field that backs the toggle and places it
     * on the view's right side. Both notice toggles reflect the same fidoEnabled flag. An unknown
     * id gets the unchecked drawable.
     */
    private fun updateDrawable(toggle: TextView?) {
        if (toggle == null) return
        val drawableResId: Int = when (toggle.id) {
            R.id.checkbox_login_id -> if (rememberLoginId) R.drawable.cbox_full else R.drawable.cbox_full_un
            R.id.checkbox_password_switch -> {
                // Enabled only when strong biometrics or the device credential can authenticate
                passwordToggle?.isEnabled = BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS
                // The box shows checked only when the switch is enabled and autoLogin is true. If
                // autoLogin is true but the device has no usable authenticator, it shows unchecked
                // while the field stays true.
                if (passwordToggle?.isEnabled == true && autoLogin) R.drawable.cbox_full else R.drawable.cbox_full_un
            }

            R.id.checkbox_notice_loginid -> if (fidoEnabled) R.drawable.cbox_full else R.drawable.cbox_full_un
            R.id.checkbox_notice_password -> if (fidoEnabled) R.drawable.cbox_full else R.drawable.cbox_full_un
            else -> R.drawable.cbox_full_un
        }
        val drawable = AppCompatResources.getDrawable(this, drawableResId)
        toggle.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
    }

    /**
     * Sends the stored loginId and password, the current risk-base result and the saved risk-base
     * key. It is reached from onRequestCode(2), from the state-3 success branch and from
     * resetWebView.
     */
    private fun requestLoginAuth() {
        val bundle = Bundle().apply {
            putString("user_id", loginId)
            putString("password", password)
            putString("riskbase_auth_result", riskBaseAuthResult)
            val riskBaseKey = AppUtils.getRiskBaseKey(this@LoginActivity)
            putString("riskbase_key", riskBaseKey)
        }
        passwordResetRequired = false
        startLoader(1, bundle, this)
    }

    /**
     * Validation runs in two stages. First each field is checked for emptiness, then the lengths
     * are checked against resource limits. Only if every check passes are the credentials stored
     * and loader 3 started.
     */
    private fun attemptLogin() {
        this.clearErrors()
        val idValue = findViewById<EditText?>(R.id.editText_login_id)?.text.toString()
        val passwordValue = findViewById<EditText?>(R.id.editText_login_password)?.text.toString()
        var isValid: Boolean
        // The two empty checks are independent, so both field errors can show at once. An empty id
        // sets isValid to false, and an empty password does too.
        if (StringUtils.isEmpty(idValue)) {
            markFieldError(R.id.editText_login_id)
            val reason = getString(R.string.err_001)
            val errField = findViewById<TextView?>(R.id.errortext_login_loginid)
            errField?.text = reason
            errField?.setVisibility(View.VISIBLE)
            isValid = false
        } else {
            isValid = true
        }
        if (StringUtils.isEmpty(passwordValue)) {
            markFieldError(R.id.editText_login_password)
            val reason = getString(R.string.err_001)
            val errField = findViewById<TextView?>(R.id.errortext_login_password)
            errField?.text = reason
            errField?.setVisibility(View.VISIBLE)
            isValid = false
        }
        var canProceed = false
        // Lengths are checked only when both fields are non-empty. isLengthValid receives the
        // maximum, the value and the minimum. A failure in either field marks both fields and
        // shows the generic err_110.
        if (isValid) {
            val limitId = resources.getInteger(R.integer.login_loginid_min)
            if (NetworkUtils.isLengthValid(resources.getInteger(R.integer.login_loginid_max), idValue, limitId).not()) {
                markFieldError(R.id.editText_login_id)
                markFieldError(R.id.editText_login_password)
                showError(getString(R.string.err_110))
                isValid = false
            }
            val limitPw = resources.getInteger(R.integer.login_password_min)
            // canProceed becomes true only here, and only if isValid is still true. For example,
            // if the id is too short and the password is fine, canProceed is false. If both
            // lengths pass, it is true.
            if (NetworkUtils.isLengthValid(resources.getInteger(R.integer.login_password_max), passwordValue, limitPw).not()) {
                markFieldError(R.id.editText_login_id)
                markFieldError(R.id.editText_login_password)
                showError(getString(R.string.err_110))
            } else {
                canProceed = isValid
            }
        }
        if (canProceed.not()) {
            return
        }
        // The fields are read again, and from here on these stored values are the ones every later
        // request and save uses.
        loginId = findViewById<EditText?>(R.id.editText_login_id)?.text.toString()
        password = findViewById<EditText?>(R.id.editText_login_password)?.text.toString()
        // Only the risk-base key goes in the bundle. createLoader adds serv_kbn before building
        // the loader.
        val bundle = Bundle().apply {
            putString("riskbase_key", AppUtils.getRiskBaseKey(this@LoginActivity))
        }
        startLoader(3, bundle, this)
    }

    override fun handleLoadResult(loader: AsyncLoader, result: CallResult?) {
        // Resolve the loader type from the loader id
        val state = LoaderTypes.ordinal(
            when {
                // Ids that are not positive, or that fall outside the table returned by
                // values(30), are treated as type 1. createLoader maps ids the same way, so the
                // two mappings must change together.
                loader.requestId > 0 && LoaderTypes.values(30).size >
                        loader.requestId -> LoaderTypes.values(30)[loader.requestId]

                else -> 1
            },
        )
        // Each state that LoaderTypes maps a request id to has its own branch. A state without a
        // branch is ignored.
        when (state) {
            // Handles the deep-link skey exchange. Only result "0000" does anything beyond
            // cancelling the loader and hiding progress.
            27 -> {
                this.cancelLoader(loader.requestId)
                this.hideProgress()
                if (StringUtils.isEqual(result?.resultCode, "0000")) {
                    // Expects the result data to be a ShareSessionBean. Its mode becomes the
                    // member id, destination is the token used on the FIDO path, and origin is the
                    // LoginBean passed to finishLogin.
                    val response = result?.data as ShareSessionBean
                    val storedMemberId = response.mode
                    val tokenValue = response.destination
                    val loginBean = response.origin
                    AppUtils.saveRiskBaseKey(this@LoginActivity, loginBean?.riskBaseKey)
                    WebHelper.memberId = storedMemberId
                    // Stored login credentials are cleared before the new session's data is
                    // written below.
                    AppUtils.clearLoginCredentials(this@LoginActivity)
                    NetworkUtils.pendingNotice = true
                    // Without FIDO, the member number is wiped when retryCount is 0, the refresh
                    // token is dropped unless the remember-id flag is "1", and then
                    // saveLoginResult2 runs. With FIDO, saveRefreshToken stores the token instead.
                    if (fidoEnabled.not()) {
                        val dataCache = BasicInfoCache.getInstance(this@LoginActivity)
                        val userInfo = dataCache?.basic!!
                        if (NetworkUtils.retryCount == 0) {
                            AppUtils.saveMemberNumber(this@LoginActivity, "")
                            userInfo.memberNumber = ""
                            dataCache!!.saveBasic(this@LoginActivity, userInfo)
                        }
                        if (!StringUtils.isEqual("1", userInfo.rememberIdFlag)) {
                            this@LoginActivity.also { ctx ->
                                val prefs = ctx.getSharedPreferences(
                                    "jp.co.evvario.jrepoint",
                                    Context.MODE_PRIVATE,
                                )
                                val editor = prefs.edit()
                                editor.remove("RefreshToken")
                                editor.putString("RefreshTokenE", "")
                                editor.apply()
                            }
                        }
                        AppUtils.saveLoginResult2(
                            this@LoginActivity,
                            loginBean,
                            fidoEnabled,
                        )
                    } else {
                        AppUtils.saveRefreshToken(
                            this@LoginActivity,
                            loginBean,
                            fidoEnabled,
                            tokenValue,
                        )
                    }
                    // The login analytics event is logged only on the non-FIDO path, with one
                    // parameter taken from string resources.
                    if (fidoEnabled.not()) {
                        val eventParams = mapOf(
                            Pair(
                                getString(R.string.param_event_procees_flag),
                                getString(R.string.param_event_procees_flag_value),
                            ),
                        )
                        val eventName = getString(R.string.ga4_event_login)
                        val analytics = FirebaseAnalyticsHolder.getAnalytics()
                        val firebaseBundle = Bundle()
                        for ((key, value) in eventParams) {
                            firebaseBundle.putString(key, value)
                        }
                        analytics.logEvent(eventName, firebaseBundle)
                    }
                    // finishLogin runs before the AuthFidoE write below, so the preference update
                    // happens after navigation has already started. This fails if the response has
                    // no origin bean.
                    this.finishLogin(loginBean!!)
                    // With FIDO enabled, the response note is stored encrypted as AuthFidoE.
                    // Otherwise any earlier AuthFidoE is removed.
                    if (fidoEnabled) {
                        val fidoValue = response.note
                        this@LoginActivity.also { ctx ->
                            val prefs = ctx.getSharedPreferences(
                                "jp.co.evvario.jrepoint",
                                Context.MODE_PRIVATE,
                            )
                            val editor = prefs.edit()
                            editor.putString("AuthFidoE", AppUtils.encryptString(fidoValue))
                            editor.apply()
                        }
                    } else {
                        this@LoginActivity.also { ctx ->
                            val prefs = ctx.getSharedPreferences(
                                "jp.co.evvario.jrepoint",
                                Context.MODE_PRIVATE,
                            )
                            val editor = prefs.edit()
                            editor.remove("AuthFidoE")
                            editor.apply()
                        }
                    }
                }
            }

            // A result other than "0000", including a null result, sends the user to the embedded
            // WebView with the credentials. Result "0000" sets the risk-base result to "0" and
            // authenticates directly.
            3 -> {
                this.cancelLoader(loader.requestId)
                this.hideProgress()
                if (StringUtils.isEqual(result?.resultCode, "0000").not()) {
                    riskBaseAuthResult = "1"
                    val jreidWebView = findViewById<WebView?>(R.id.jreid_webview)
                    val webSettings = jreidWebView?.getSettings()
                    if (webSettings != null) {
                        webSettings.javaScriptEnabled = true
                    }
                    if (webSettings != null) {
                        webSettings.domStorageEnabled = true
                    }
                    // The suffix is added only once. A user agent of "UA" becomes "UA
                    // jrepointapp", and the next pass sees the suffix and leaves it alone. An
                    // empty agent becomes " jrepointapp".
                    val userAgent = webSettings?.userAgentString
                    if (StringUtils.isEmpty(userAgent)) {
                        webSettings?.userAgentString = " jrepointapp"
                    } else if (userAgent!!.contains(" jrepointapp").not()) {
                        webSettings?.userAgentString = userAgent + " jrepointapp"
                    }
                    // The client is set before postUrl, so it also handles the first page load.
                    jreidWebView?.webViewClient = MemberWebViewClient(
                        this@LoginActivity,
                        this,
                        jreidWebView,
                        2,
                    )
                    // Builds a form-encoded body. URLEncoder turns an id like "a&b" into "a%26b",
                    // so it can't split the body into extra fields.
                    val postData = try {
                        "login_id=" + URLEncoder.encode(
                            loginId,
                            "UTF-8",
                        ) + "&password=" + URLEncoder.encode(password, "UTF-8")
                    } catch (e: Exception) {
                        "login_id=$loginId&password=$password"
                    }
                    jreidWebView?.postUrl(
                        "https://www2.jrepoint.jp/recaptcha/",
                        postData.toByteArray(Charsets.UTF_8),
                    )
                    // Swapping the panels also stops onPreload from resubmitting while the WebView
                    // is visible.
                    val inputView = findViewById<ScrollView?>(R.id.input_view)
                    inputView?.visibility = View.GONE
                    val jreidView = findViewById<LinearLayout?>(R.id.jreid_view)
                    jreidView?.visibility = View.VISIBLE
                } else {
                    riskBaseAuthResult = "0"
                    requestLoginAuth()
                }
            }

            // Result "0120" opens sub-activity 85. Results "0000" and "0160" continue to the
            // saving steps, and "0160" also sets passwordResetRequired. Any other code, including
            // a null result, marks both fields and shows err_110. Code "0110" additionally clears
            // the saved risk-base key and sets the risk-base result back to "1".
            1 -> {
                this.cancelLoader(loader.requestId)
                this.hideProgress()
                if ("0120" == result?.resultCode) {
                    startSubActivity(85, null)
                } else {
                    val resultCode = result?.resultCode
                    if (StringUtils.isEqual(resultCode, "0000").not()) {
                        if ("0160" != resultCode) {
                            if (resultCode == "0110") {
                                AppUtils.saveRiskBaseKey(this@LoginActivity, "")
                                riskBaseAuthResult = "1"
                            }
                            markFieldError(R.id.editText_login_id)
                            markFieldError(R.id.editText_login_password)
                            showError(getString(R.string.err_110))
                            return
                        }
                        passwordResetRequired = true
                    }
                    // The entered credentials are copied onto the bean, so the saving steps below
                    // and finishLogin see them.
                    val responseBean = result?.data as LoginBean
                    responseBean.loginId = loginId
                    responseBean.password = password
                    AppUtils.saveRiskBaseKey(this@LoginActivity, responseBean.riskBaseKey)
                    WebHelper.memberId = responseBean.loginId
                    val dataCache = BasicInfoCache.getInstance(this@LoginActivity)
                    val userInfo = dataCache?.basic!!
                    // A password login always turns the FIDO and login-mode flags off, clears two
                    // NetworkUtils flags and removes AuthFidoE.
                    userInfo.fidoFlag = "0"
                    userInfo.loginModeFlag = "0"
                    dataCache!!.saveBasic(this@LoginActivity, userInfo)
                    NetworkUtils.debugMode = false
                    NetworkUtils.appInForeground = false
                    this@LoginActivity.also { ctx ->
                        val prefs = ctx.getSharedPreferences(
                            "jp.co.evvario.jrepoint",
                            Context.MODE_PRIVATE,
                        )
                        val editor = prefs.edit()
                        editor.remove("AuthFidoE")
                        editor.apply()
                    }
                    NetworkUtils.pendingNotice = false
                    // If the id is not remembered, the member number and cached password are wiped
                    // when retryCount is 0, and the saved id and password preferences are cleared
                    // unless the cached remember-id flag is "1". If it is remembered, both the id
                    // and the password are saved encrypted whatever autoLogin is, and the plain
                    // keys are removed.
                    if (rememberLoginId.not()) {
                        val dataCache2 = BasicInfoCache.getInstance(this@LoginActivity)
                        val userInfo2 = dataCache2?.basic!!
                        if (NetworkUtils.retryCount == 0) {
                            AppUtils.saveMemberNumber(this@LoginActivity, "")
                            userInfo2.memberNumber = ""
                            userInfo2.password = ""
                            dataCache2!!.saveBasic(this@LoginActivity, userInfo2)
                        }
                        if (!StringUtils.isEqual("1", userInfo2.rememberIdFlag)) {
                            this@LoginActivity.also { ctx ->
                                val prefs = ctx.getSharedPreferences(
                                    "jp.co.evvario.jrepoint",
                                    Context.MODE_PRIVATE,
                                )
                                val editor = prefs.edit()
                                editor.remove("lastUserId")
                                editor.putString("lastUserIdE", "")
                                editor.remove("lastPassowrd")
                                editor.putString("lastPassowrdE", "")
                                editor.apply()
                            }
                        }
                        AppUtils.saveLoginResult(
                            this@LoginActivity,
                            responseBean,
                            rememberLoginId,
                            autoLogin,
                        )
                    } else {
                        AppUtils.saveLoginResult(
                            this@LoginActivity,
                            responseBean,
                            rememberLoginId,
                            autoLogin,
                        )
                        this@LoginActivity.also { ctx ->
                            val prefs = ctx.getSharedPreferences(
                                "jp.co.evvario.jrepoint",
                                Context.MODE_PRIVATE,
                            )
                            val editor = prefs.edit()
                            editor.remove("lastUserId")
                            editor.putString("lastUserIdE", AppUtils.encryptString(responseBean.loginId))
                            editor.remove("lastPassowrd")
                            editor.putString("lastPassowrdE", AppUtils.encryptString(responseBean.password))
                            editor.apply()
                        }
                    }
                    // The login event is logged only for a login the user submitted, not for
                    // auto-login.
                    if (autoLogin.not()) {
                        val eventParams = mapOf(
                            Pair(
                                getString(R.string.param_event_procees_flag),
                                getString(R.string.param_event_procees_flag_value),
                            ),
                        )
                        val eventName = getString(R.string.ga4_event_login)
                        val analytics = FirebaseAnalyticsHolder.getAnalytics()
                        val firebaseBundle = Bundle()
                        for ((key, value) in eventParams) {
                            firebaseBundle.putString(key, value)
                        }
                        analytics.logEvent(eventName, firebaseBundle)
                    }
                    this.finishLogin(responseBean)
                }
            }
        }
    }

    /**
     * Builds the MainActivity intent from targetUrl. For example,
     * "...?service_url=S&push=1&error_session=E" attaches a notice with type "6" whose URL is S
     * with error_session=E appended and then normalised, and it passes S as "url". Without push=1,
     * no notice is attached.
     */
    private fun openMainScreen() {
        val intent = Intent(this.activity, MainActivity::class.java)
        // This flag is set on both exit paths below.
        NetworkUtils.loginRequired = true
        val resolvedUrl = WebHelper.getDecodedQueryParam(targetUrl, "service_url")
        if (StringUtils.isNotEmpty(resolvedUrl)) {
            val pushValue = WebHelper.getDecodedQueryParam(targetUrl, "push")
            val errorSessionValue = WebHelper.getDecodedQueryParam(targetUrl, "error_session")
            if (StringUtils.isEqual("1", pushValue)) {
                val noticeData = NoticeData().apply {
                    noticeType = "6"
                    noticeUrl = if (StringUtils.isNotEmpty(errorSessionValue)) {
                        WebHelper.normalizeUrl(
                            WebHelper.appendQuery(resolvedUrl, "error_session=$errorSessionValue"),
                        )
                    } else {
                        WebHelper.normalizeUrl(resolvedUrl)
                    }
                }
                intent.putExtra("notice_data", noticeData)
            }
        } else if (StringUtils.isNotEmpty(targetUrl)) {
            val noticeData = NoticeData().apply {
                noticeType = "6"
                noticeUrl = WebHelper.normalizeUrl(targetUrl)
            }
            intent.putExtra("notice_data", noticeData)
        }
        // Ends with result 0 and doesn't open MainActivity when closeAfterLogin is set, or when
        // retryCount is 2 and no URL is known. For example, retryCount 2 with targetUrl null gives
        // result 0, while retryCount 2 with a targetUrl opens the main screen.
        if ((NetworkUtils.retryCount == 2 && StringUtils.isEmpty(resolvedUrl) && StringUtils.isEmpty(targetUrl)) || closeAfterLogin) {
            NetworkUtils.retryCount = 0
            finishWithResult(0)
        } else {
            intent.putExtra("dsp_id", targetDspId)
            if (!StringUtils.isEmpty(resolvedUrl)) {
                intent.putExtra("url", Objects.toString(resolvedUrl, ""))
            } else if (NetworkUtils.retryCount == 1) {
                intent.putExtra("url", Objects.toString(targetUrl, ""))
            }
            // CLEAR_TOP brings an existing MainActivity forward and closes the activities above
            // it.
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            // retryCount is reset to 0 on both paths, so each login starts from 0.
            NetworkUtils.retryCount = 0
            finishWithResult(99)
        }
    }

    /**
     * Returns to the input form and loads a blank page, so the page posted in the state-3 failure
     * branch doesn't stay in the WebView.
     */
    fun closeHeader() {
        _closeFrame.visibility = View.GONE
        _closeBtn.setOnClickListener(null)
        findViewById<ScrollView?>(R.id.input_view)?.visibility = View.VISIBLE
        findViewById<LinearLayout?>(R.id.jreid_view)?.visibility = View.GONE
        findViewById<WebView?>(R.id.jreid_webview)?.loadUrl("about:blank")
    }

    /**
     * A failing SDK request is caught so it can't stop the login. The bean is saved and its
     * settings applied before the choice between the password registration page and the main
     * screen.
     */
    private fun finishLogin(loginBean: LoginBean) {
        try {
            SFMCSdk.requestSdk(MultiCallback(8, loginBean))
        } catch (e: Exception) {
        }
        saveLoginBean(loginBean)
        BaseActivity.applyLoginSettings(loginBean)
        if (passwordResetRequired) {
            BaseActivity.handleUrl(this, "https://www2.jrepoint.jp/registration-password2/")
        } else {
            openMainScreen()
        }
    }

    /**
     * Hides the large logo and the form and shows the compact logo. Used in login mode and when
     * login_logo2 is tapped.
     */
    private fun showLogoFallback() {
        findViewById<ImageView?>(R.id.login_logo2)?.visibility = View.GONE
        findViewById<ImageView?>(R.id.login_logo3)?.visibility = View.VISIBLE
        findViewById<LinearLayout?>(R.id.login_form)?.visibility = View.GONE
    }

    /**
     * Reverses showLogoFallback, bringing back the large logo and the form.
     */
    private fun hideLogoFallback() {
        findViewById<ImageView?>(R.id.login_logo2)?.visibility = View.VISIBLE
        findViewById<ImageView?>(R.id.login_logo3)?.visibility = View.GONE
        findViewById<LinearLayout?>(R.id.login_form)?.visibility = View.VISIBLE
    }

    /**
     * A null or empty plan code gives the no-internet page. Code "94" gives the read-only page,
     * and any other code gives the normal index page.
     */
    private fun loadIndexPage() {
        val planCode = AppUtils.getPlanCode(activity)
        val assetPath = when {
            planCode != null && planCode.isNotEmpty() -> {
                if (planCode != "94") {
                    "file:///android_asset/index.html"
                } else {
                    "file:///android_asset/index-readonly.html"
                }
            }

            else -> "file:///android_asset/index-nointernet.html"
        }
        val cardNo = AppUtils.getCardType(activity)
        // Without a card number, an error dialog is shown and the login layout stays in place.
        if (StringUtils.isEmpty(cardNo)) {
            showError(AuthException())
            return
        }
        // The plan code's name and value are looked up and given to the WebView client together
        // with the card number.
        val planNumber = AppUtils.findCodeName(activity, planCode)
        val planExpiry = AppUtils.findCodeValue(activity, planCode)
        // Replaces the login layout. After this, lookups of login view ids find nothing, so the
        // optional view calls in other methods do nothing.
        setContentView(R.layout.activity_index)
        val webView = this.findViewById<WebView>(R.id.index_webview)!!
        // Clearing the cache and setting LOAD_NO_CACHE make each load read the asset again.
        webView.clearCache(true)
        webView.webViewClient = IndexWebViewClient(this, cardNo, planNumber, planExpiry, 2)
        val settings = webView.settings
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.domStorageEnabled = true
        settings.javaScriptEnabled = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        webView.loadUrl(assetPath)
    }

    private fun launchCustomTab() {
        NetworkUtils.appInForeground = fidoEnabled
        val appendedQuery = "app_ver=" + WebHelper.appVersion
        val baseUrl = "https://www2.jrepoint.jp/login/app-jreidAuth"
        val separator = if (baseUrl.indexOf("?") != -1) "&" else "?"
        val authUrl = baseUrl + separator + appendedQuery
        val tabsIntent = Intent(Intent.ACTION_VIEW)
        tabsIntent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", true)
        tabsIntent.putExtra("android.support.customtabs.extra.SHARE_MENU_ITEM", false)
        tabsIntent.putExtra("androidx.browser.customtabs.extra.COLOR_SCHEME", 2)
        tabsIntent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1)
        // A session extra is added with a null binder, because custom tabs browsers need the
        // session extra to be present, even if null, to open the URL as a custom tab.
        if (!tabsIntent.hasExtra("android.support.customtabs.extra.SESSION")) {
            val sessionBundle = Bundle()
            sessionBundle.putBinder("android.support.customtabs.extra.SESSION", null)
            tabsIntent.putExtras(sessionBundle)
        }
        tabsIntent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true)
        // Adding an empty bundle changes no extras.
        tabsIntent.putExtras(Bundle())
        tabsIntent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 2)
        val uri = Uri.parse(authUrl)
        tabsIntent.data = uri
        startActivity(tabsIntent, null)
    }

    /**
     * Hides and empties all three error texts and puts both input backgrounds back at level 0, the
     * level that markFieldError raises to 1.
     */
    private fun clearErrors() {
        val genericError = findViewById<TextView?>(R.id.errortext_generic)
        genericError?.text = ""
        genericError?.visibility = View.GONE
        val loginIdError = findViewById<TextView?>(R.id.errortext_login_loginid)
        loginIdError?.text = ""
        loginIdError?.visibility = View.GONE
        val passwordError = findViewById<TextView?>(R.id.errortext_login_password)
        passwordError?.text = ""
        passwordError?.visibility = View.GONE
        findViewById<TextView?>(R.id.editText_login_id)?.background?.setLevel(0)
        findViewById<TextView?>(R.id.editText_login_password)?.background?.setLevel(0)
    }

    private fun markFieldError(targetId: Int) {
        findViewById<TextView?>(targetId)?.background?.setLevel(1)
    }

    private fun showError(message: String) {
        val field = findViewById<TextView?>(R.id.errortext_generic)
        field?.text = message
        field?.visibility = View.VISIBLE
    }

    /**
     * Flips the field that backs the toggle, then redraws only that view. Both notice checkboxes
     * flip the same fidoEnabled flag.
     */
    private fun toggleCheck(toggle: TextView?) {
        if (toggle == null) return
        when (toggle.id) {
            R.id.checkbox_login_id -> rememberLoginId = rememberLoginId.not()
            R.id.checkbox_password_switch -> autoLogin = autoLogin.not()
            R.id.checkbox_notice_loginid -> fidoEnabled = fidoEnabled.not()
            R.id.checkbox_notice_password -> fidoEnabled = fidoEnabled.not()
        }
        updateDrawable(toggle)
    }

    /**
     * Maps the id through LoaderTypes the same way handleLoadResult does and shows a progress
     * dialog for each known state. Unknown states return null and start no loader.
     */
    override fun createLoader(id: Int, bundle: Bundle?): AsyncLoader? {
        val state = LoaderTypes.ordinal(
            if (id > 0 && LoaderTypes.values(30).size > id) LoaderTypes.values(30)[id] else 1,
        )
        val loader: ApiLoader
        when (state) {
            1 -> {
                showProgressDialog()
                loader = ApiLoader(this, bundle, 7, false)
            }

            3 -> {
                showProgressDialog()
                // This fails if the bundle is null. attemptLogin always passes a bundle.
                bundle!!.putString("serv_kbn", "1")
                loader = ApiLoader(this, bundle, 11)
            }

            27 -> {
                showProgressDialog()
                loader = ApiLoader(this, bundle, 14, false)
            }

            else -> return null
        }
        return loader
    }

    override fun onResume() {
        super.onResume()
        // Logs the screen view on every resume, not only the first one.
        WebHelper.logScreenView(81)
    }

    /**
     * Turns off the cookie sync flag set in setupUi and unbinds the custom tabs connection that
     * setupUi bound.
     */
    override fun onDestroy() {
        super.onDestroy()
        NetworkUtils.cookieSyncEnabled = false
        unbindService(customTabsConnection)
    }

    companion object {
        const val DEFAULT_STATE = 0

        @JvmStatic
        @SuppressLint("SetJavaScriptEnabled")
        fun resetWebView(activity: LoginActivity) {
            val inputView = activity.findViewById<ScrollView?>(R.id.input_view)
            inputView?.visibility = View.VISIBLE
            val jreidView = activity.findViewById<LinearLayout?>(R.id.jreid_view)
            jreidView?.visibility = View.GONE
            val webView = activity.findViewById<WebView?>(R.id.jreid_webview)
            val settings = webView?.getSettings()
            if (settings != null) {
                settings.javaScriptEnabled = true
            }
            if (settings != null) {
                settings.domStorageEnabled = true
            }
            val userAgent = settings?.userAgentString
            if (StringUtils.isEmpty(userAgent)) {
                settings?.setUserAgentString(" jrepointapp")
            } else {
                if (userAgent!!.contains(" jrepointapp").not()) {
                    settings!!.setUserAgentString("$userAgent jrepointapp")
                }
            }
            webView?.loadUrl("about:blank")
            activity.requestLoginAuth()
        }
    }
}
