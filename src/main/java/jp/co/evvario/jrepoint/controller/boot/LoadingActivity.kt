/*
 * Runs the launch sequence: it seeds the station list from a bundled asset when none is saved,
 * asks the server for version data, may show a forced or optional update dialog, refreshes the
 * station list when its saved version is behind, fetches the Firebase Messaging token, and then
 * chooses between the first-run screen, device authentication and the main screen. Each server
 * call is started with startLoader, built in createLoader and routed by handleLoadResult to one
 * response handler. That handler either throws an ApiException or starts the next step, so the
 * steps run in this fixed order. A maintenance reply is raised as ApiException("8100"), which
 * handleLoadResult and showError both turn into the main screen in maintenance mode. State is
 * shared through static NetworkUtils flags, the BasicInfoLoader record and the app's shared
 * preferences.
 */
package jp.co.evvario.jrepoint.controller.boot

import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import app.crypto.BasicInfoLoader

import androidx.activity.result.ActivityResultLauncher
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.activity.result.contract.ActivityResultContracts

import app.auth.LoadingAuthCallback as BiometricCallback

import app.base.BaseActivity
import app.base.FragmentTask
import app.base.AlertDialogFragment
import app.base.BackCompatHelper as IntentHelper
import app.base.TransitionHelper

import app.data.PlaceRecord as AuthRestoreBean
import app.data.UserInfo as BasicParams
import app.data.ListRecord as LocationBean
import app.data.LoginBean
import app.data.NoticeData as NoticeBean
import app.data.CallResult as ResponseBean
import app.data.SampleRecord
import app.data.LinkRecord as VersionBean

import app.crypto.BasicInfoCache
import app.crypto.StationLocationVersionCache

import app.base.ActivityResultHandler
import app.messaging.MultiCallback as ActionCallback

import com.google.firebase.messaging.FirebaseMessaging
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk

import app.network.NetworkUtils
import app.network.WebHelper

import app.types.DspTypeHelper as EnumSupport

import app.error.ServiceException as ApiException
import app.error.ServerException as ResponseException

import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.concurrent.Executor

import jp.co.evvario.jrepoint.R
import jp.co.evvario.jrepoint.controller.MainActivity
import jp.co.evvario.jrepoint.controller.welcome.FirstActivity

import app.response.JsonParser

import kotlin.jvm.internal.Ref

import app.dialog.LoadingDialogClickListener as DialogListener
import app.dialog.DialogClickListener as UpdateListener

import app.api2.ApiRequestTask
import app.api2.AsyncLoader as BaseLoader
import app.api2.ApiLoader as ParamLoader
import app.api2.FcmTokenTask as TokenLoader

import app.util2.AppUtils

import util.StringUtils as StringUtil

//-----------------------------------------------------------------------------------
// クラス宣言
//-----------------------------------------------------------------------------------
class LoadingActivity : BaseActivity() {
    // 認証確認済みフラグ
    var authChecked: Boolean = false
    /**
     * Set by onVersionResponse only when neither update dialog is shown. Its url field is treated
     * as the station-list version: checkStationVersion compares it with the saved staLocVersion,
     * and onStationListResponse saves the downloaded list with it.
     */
    @JvmField var versionInfo: VersionBean? = null
    /**
     * Screen id from the target_dsp_id extra, default 2. The post-login paths pass it to
     * MainActivity as dsp_id, while moveToMain always sends 2.
     */
    var targetDspId: Int = 2
    /**
     * Comes from the close extra. When true, handleAuthRestore and handleNoticeIntent finish this
     * screen without starting MainActivity.
     */
    var closeRequested: Boolean = false
    /**
     * Registered only on API 28 and below, and read only by showCredentialPrompt below API 29, so
     * every read finds it initialised.
     */
    lateinit var authResultLauncher: ActivityResultLauncher<Intent>

    /**
     * Reads the launch extras, shows the layout without an enter animation and starts the launch
     * sequence.
     */
    override fun setupUi() {
        NetworkUtils.debugMode = true
        // インテントから値を取得
        val intent: Intent = getIntent()
        // Missing extras fall back to 2, null and false. handleAuthRestore and handleNoticeIntent
        // later search url for the service_url, push and error_session parameters.
        targetDspId = intent.getIntExtra("target_dsp_id", 2)
        url = intent.getStringExtra("url")
        closeRequested = intent.getBooleanExtra("close", false)

        // 画面の初期設定
        val from = this
        // From API 34, TransitionHelper suppresses the animation. Older releases use
        // overridePendingTransition(0, 0), which sets neither an enter nor an exit animation.
        if (Build.VERSION.SDK_INT >= 34) {
            TransitionHelper.applyNoTransition(from)
        } else {
            from.overridePendingTransition(0, 0)
        }
        from.setContentView(R.layout.activity_loading)

        // registerForActivityResult has to run before the activity reaches STARTED, which is why
        // it happens during setup rather than when the credential screen is needed.
        if (Build.VERSION.SDK_INT <= 28) {
            authResultLauncher = from.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultHandler(from, 0))
        }
        // BaseActivity has no separate start hook: the loading work starts once the screen is set up.
        startProcess()
    }

    fun startProcess() {
        // 各種マスタデータをAPIで取得
        loadMasterData()
    }

    override fun onPreload() {
        // 各種マスタデータをAPIで取得
        loadMasterData()
    }

    /**
     * Builds the loader for a startLoader call. The id becomes an EnumSupport value when 0 < i <
     * the size of values(30), and that value's ordinal picks the branch. Ordinals 19 and 20 build
     * ApiRequestTask instances, 2 and 28 build a ParamLoader with the passed args, and 29 builds
     * the token task. Anything else returns null.
     */
    override fun createLoader(i: Int, args: Bundle?): BaseLoader? {
        return when (EnumSupport.ordinal(if (0 < i && i < EnumSupport.values(30).size) {
            EnumSupport.values(30)[i]
        } else {
            1
        })) {
            2 -> ParamLoader(this, args, 6, false)
            19 -> ApiRequestTask(this, 5)
            20 -> ApiRequestTask(this, 4)
            28 -> ParamLoader(this, args, 0)
            29 -> TokenLoader(this)
            else -> null
        }
    }

    /**
     * Routes each finished loader to its handler through the same id-to-ordinal mapping as
     * createLoader. Each branch cancels the loader before calling the handler, so the loader is
     * already released when the handler throws, finishes the screen or starts the next loader. An
     * unmatched ordinal does nothing.
     */
    override fun handleLoadResult(loader: BaseLoader, result: ResponseBean?) {
        try {
            when (EnumSupport.ordinal(if (0 < loader.requestId && loader.requestId < EnumSupport.values(30).size) {
                EnumSupport.values(30)[loader.requestId]
            } else {
                1
            })) {
                2 -> {
                    cancelLoader(loader.requestId)
                    handleLoginResult(result)
                }
                19 -> {
                    cancelLoader(loader.requestId)
                    onVersionResponse(result)
                }
                20 -> {
                    cancelLoader(loader.requestId)
                    onStationListResponse(result)
                }
                28 -> {
                    cancelLoader(loader.requestId)
                    handleAuthRestore(result)
                }
                29 -> {
                    cancelLoader(loader.requestId)
                    onFcmTokenResponse(result)
                }
            }
        } catch (e: ApiException) {
            // A maintenance code thrown by any handler replaces the launch flow with MainActivity
            // in maintenance mode, started with NEW_TASK and CLEAR_TOP. Every other ApiException,
            // such as the "9000" from throwServerError, goes to showError.
            if (StringUtil.isEqual(e.message, "8100")) {
                // メンテナンス画面へ遷移
                val intent: Intent = Intent(activity, MainActivity::class.java)
                intent.putExtra("dsp_id", 2)
                intent.putExtra("maintenance_mode", true)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)

                // このActivityを終了
                finishScreen(FINISH_CODE_NORMAL)
            } else {
                // エラーダイアログ表示
                showError(e)
            }
        }
    }

    /**
     * Returns "0" as soon as a prompt is shown, not when the user passes it; the outcome arrives
     * in BiometricCallback, which is built with this activity. Any exception while building or
     * showing the prompt gives "1", which checkBiometricLogin treats as failure. With useBiometric
     * false, the device-credential path in showCredentialPrompt is used.
     */
    override fun tryBiometricAuth(useBiometric: Boolean): String {
        var result: String
        try {
            val executor: Executor = ContextCompat.getMainExecutor(this)
            val fragmentContext = this
            val prompt = BiometricPrompt(
                fragmentContext, executor,
                BiometricCallback(1, fragmentContext, fragmentContext)
            )
            // A biometric-only prompt must have a negative button, so the settings label fills it.
            // setConfirmationRequired(false) lets passive biometrics finish without an extra tap.
            if (useBiometric) {
                // 生体認証
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.biometric_auth_title))
                    .setSubtitle(getString(R.string.biometric_auth_message))
                    .setNegativeButtonText(getString(R.string.settings))
                    .setConfirmationRequired(false)
                    .build()
                prompt.authenticate(promptInfo)
            } else {
                // 認証情報画面表示
                showCredentialPrompt(prompt)
            }
            result = "0"
        } catch (e: Exception) {
            result = "1"
        }
        return result
    }

    /**
     * アプリバージョン未保存の場合は駅データをアセットから読み込んで保存し、バージョン確認を開始する
     */
    fun loadMasterData() {
        var keys: Array<String>
        // This block runs only while no station version is saved. The bundled asset is parsed at
        // most once per StationLocationVersionCache instance, and the parsed title and items are
        // saved on every such call. The version loader starts afterwards whether or not this block
        // runs.
        if (StringUtil.isEmpty(BasicInfoLoader.load(this)?.basicData?.staLocVersion)) {
            // The cache instance must exist here: a null instance makes dirty null, and the !!
            // throws.
            if (StationLocationVersionCache.instance?.dirty!!.not()) {
                val cache: StationLocationVersionCache? = StationLocationVersionCache.instance
                if (cache != null) {
                    var content: String? = null
                    var `is`: InputStream? = null
                    try {
                        // cache.payload names the asset file. The buffer is sized from
                        // available(), and content keeps the text of the last read that returned
                        // data. An IOException leaves content null, which gives an empty title and
                        // no items below.
                        `is` = resources.assets.open(cache.payload)
                        val bt = ByteArray(`is`.available())
                        while (`is`.read(bt) != -1) {
                            content = String(bt)
                        }
                    } catch (e: IOException) {
                        // 処理無し
                    } finally {
                        try {
                            `is`?.close()
                        } catch (e: IOException) {
                            // 処理無し
                        }
                    }
                    val key: String
                    // With content present, the title is the value under versionKeys[0] in the map
                    // parsed with versionKeys. Because toString is called on the lookup, a missing
                    // entry becomes the text "null".
                    if (StringUtil.isEmpty(content)) {
                        key = ""
                    } else {
                        val compatibleData: String = content.toString()
                        keys = cache.versionKeys
                        key = JsonParser.parseJsonToMap(compatibleData, (keys)).get((keys)[0]).toString()
                    }
                    cache.locationData.title = key
                    val items = ArrayList<SampleRecord>()
                    if (!StringUtil.isEmpty(content)) {
                        val compatibleData: String = content.toString()
                        keys = cache.stationKeys
                        // The station_list array must parse to a list, or the !! below throws.
                        // Each map's values under stationKeys[0] to [4] fill id, heading, summary,
                        // image and source in that order, so the order of the key array matters.
                        val mapList = JsonParser.parseJsonArray(keys, "station_list", compatibleData) as ArrayList<HashMap<String, String>>?
                        for (item in mapList!!) {
                            val record = SampleRecord()
                            record.id = (item.get(keys[0]))
                            record.heading = (item.get(keys[1]))
                            record.summary = (item.get(keys[2]))
                            record.image = (item.get(keys[3]))
                            record.source = (item.get(keys[4]))
                            items.add(record)
                        }
                    }
                    cache.locationData.items = items
                    // Setting dirty after the data is stored means a later call on the same
                    // instance skips the asset and reuses locationData.
                    StationLocationVersionCache.instance = cache
                    cache.dirty = true
                }
            }

            // This also runs when the asset block was skipped, so the list saved is whatever the
            // cache already holds.
            val data = StationLocationVersionCache.instance!!.locationData
            // ロケーションデータ設定
            AppUtils.saveStationList(this, data.title, data.items)
        }

        // アップグレードされたかどうか判断を行う
        startLoader(19, null, this)
    }

    //-----------------------------------------------------------------------------------
// トークン更新APIレスポンス処理
//-----------------------------------------------------------------------------------
    override fun handleAuthRestore(result: ResponseBean?) {
        // 共通エラーチェック(トークン更新)
        val responseCode: String? = result?.resultCode
        // An "8100" is rethrown so handleLoadResult sends the user to maintenance. Any other code
        // besides "0000" clears restoreFlag and continues to the main screen without logging in.
        if (StringUtil.isEqual(responseCode, "8100")) {
            throw ApiException("8100")
        } else if (!StringUtil.isEqual(responseCode, "0000")) {
            // Before leaving for the main screen, restoreFlag is reset to "0" and the record is
            // saved; NetworkUtils.appInForeground ends up false.
            val e = BasicInfoLoader.load(this)
            val basicParams = e!!.basicData!!
            basicParams.restoreFlag = "0"
            e.save(this, basicParams)

            if ("0".equals("1", false)) {
                NetworkUtils.appInForeground = true
            } else {
                NetworkUtils.appInForeground = false
            }
            moveToMain()
        } else {
            // A "0000" reply must carry a PlaceRecord. Its phone field is the relay token for
            // MainActivity, address becomes WebHelper.memberId, name is the member number and
            // location is the LoginBean. An empty token is handled the same way as a failed reply.
            val dataClass = result?.data as AuthRestoreBean
            val token: String? = dataClass.phone
            if (StringUtil.isEmpty(token)) {
                // フラグ切替
                val e = BasicInfoLoader.load(this)
                val basicParams = e!!.basicData!!
                basicParams.restoreFlag = "0"
                e.save(this, basicParams)

                if ("0".equals("1", false)) {
                    NetworkUtils.appInForeground = true
                } else {
                    NetworkUtils.appInForeground = false
                }
                moveToMain()
                return
            }
            // ログインAPIに必要な情報を渡す
            val path: String? = dataClass.address
            val memberNumber: String? = dataClass.name
            val location: LoginBean? = dataClass.location
            // 暗号化し共有プリファレンスに保存
            AppUtils.saveRiskBaseKey(this, location?.riskBaseKey)
            WebHelper.memberId = path
            // ビーコン停止
            AppUtils.clearLoginCredentials(this)
            NetworkUtils.pendingNotice = true

            // ログイン設定を保存
            AppUtils.saveRefreshToken(this, location, true, memberNumber)
            val loginBean: LoginBean = location!!
            try {
                // An exception from the SFMCSdk request is ignored, so the login settings are
                // still saved and the transition still happens.
                SFMCSdk.requestSdk(ActionCallback(8, loginBean))
            } catch (e: Exception) {
            }
            saveLoginBean(loginBean)
            // プッシュ設定適用
            BaseActivity.applyLoginSettings(loginBean)

            // 画面遷移
            val intent: Intent = Intent(activity, MainActivity::class.java)
            intent.putExtra("jreidRelayKey", token)

            NetworkUtils.loginRequired = true
            // A service_url inside url takes priority. With push=1 it becomes a type "6" notice,
            // with error_session appended as a query when present; without push=1 no notice is
            // attached. With no service_url, a non-empty url itself becomes the notice. Example:
            // service_url=X&push=1&error_session=E gives a notice for X with error_session=E
            // added.
            val serviceUrl: String? = WebHelper.getQueryParameter(url, "service_url")
            if (StringUtil.isNotEmpty(serviceUrl)) {
                val kind: String? = WebHelper.getQueryParameter(url, "push")
                val errorSession: String? = WebHelper.getQueryParameter(url, "error_session")
                if (StringUtil.isEqual("1", kind)) {
                    val noticeData: NoticeBean = NoticeBean()
                    noticeData.noticeType = "6"
                    if (StringUtil.isNotEmpty(errorSession)) {
                        noticeData.url = (WebHelper.buildUrl(WebHelper.appendQuery(
                            serviceUrl,
                            "error_session=" + errorSession
                        )))
                    } else {
                        noticeData.url = (WebHelper.buildUrl(serviceUrl))
                    }
                    intent.putExtra("notice_data", noticeData)
                }
            } else if (StringUtil.isNotEmpty(url)) {
                val noticeData: NoticeBean = NoticeBean()
                noticeData.noticeType = "6"
                noticeData.url = WebHelper.buildUrl(url)
                intent.putExtra("notice_data", noticeData)
            }

            // Because && binds tighter than ||, this reads as (retryCount is 2 and both URLs are
            // empty) or closeRequested. So closeRequested always finishes without MainActivity,
            // while retryCount 2 with a url present still goes on. Both branches reset retryCount
            // to 0.
            if (NetworkUtils.retryCount == 2 && StringUtil.isEmpty(serviceUrl) && StringUtil.isEmpty(url) || closeRequested) {
                NetworkUtils.retryCount = 0
                // 画面を閉じる
                finishScreen(FINISH_CODE_NORMAL)
            } else {
                // The url extra is the service URL when there is one; otherwise the launch url is
                // passed only when retryCount is 1, and other counts pass no url. The screen then
                // finishes with 99 instead of FINISH_CODE_NORMAL.
                intent.putExtra("dsp_id", targetDspId)
                if (!StringUtil.isEmpty(serviceUrl)) {
                    // プッシュのURLを渡す
                    intent.putExtra("url", Objects.toString(serviceUrl, ""))
                } else if (NetworkUtils.retryCount == 1) {
                    // ログイン後に表示するURLを渡す
                    intent.putExtra("url", Objects.toString(url, ""))
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                NetworkUtils.retryCount = 0

                // Activityを終了
                finishScreen(99)
            }
        }
    }

    //-----------------------------------------------------------------------------------
// リフレッシュトークンでトークン更新APIを呼び出す
//-----------------------------------------------------------------------------------
    fun refreshToken() {
        // A missing stored token becomes "" through Objects.toString. Both null and empty
        // therefore disable token login and go straight to the main screen.
        val token: String? = AppUtils.getRefreshToken(this)
        val refreshToken: String = Objects.toString(token, "")
        if (StringUtil.isEmpty(refreshToken)) {
            AppUtils.disableTokenLogin(this)
            moveToMain()
            return
        }
        val bundle = Bundle()
        bundle.putString("refresh_token", refreshToken)
        // Loader 28 is the ParamLoader whose result goes to handleAuthRestore.
        startLoader(28, bundle, this)
    }

    //-----------------------------------------------------------------------------------
// ログインAPIレスポンス処理
//-----------------------------------------------------------------------------------
    override fun handleLoginResult(result: ResponseBean?) {
        // 共通エラーチェック(ログイン)
        val responseCode: String? = result?.resultCode
        // Reached through loader ordinal 2. On any reply other than "0000" or "8100", the
        // risk-base key is blanked, loginFlag is set to "0" and the login date is cleared. For
        // "0150" the expired-login dialog is shown with DialogListener(this, 0) instead of going
        // straight to the main screen.
        if (StringUtil.isEqual(responseCode, "8100")) {
            throw ApiException("8100")
        } else if (!StringUtil.isEqual(responseCode, "0000")) {
            AppUtils.saveRiskBaseKey(this, "")
            val e = BasicInfoLoader.load(this)
            val basicParams = e!!.basicData!!
            basicParams.loginFlag = "0"
            e.save(this, basicParams)

            AppUtils.clearLoginDate(this)

            if (StringUtil.isEqual(responseCode, "0150")) {
                val okListener = DialogListener(this, 0)
                val title: String = getString(R.string.launch_dlg_ttl)
                val message: String = getString(R.string.login_err_loginless_expired)
                showErrorDialog(title, message, okListener)
            } else {
                moveToMain()
            }
        } else {
            // A "0000" reply must carry a LoginBean; onLoginSuccess handles the rest.
            val dataClass = result?.data as LoginBean
            // ログインAPIに必要な情報を渡す
            onLoginSuccess(dataClass)
        }
    }

    //-----------------------------------------------------------------------------------
// メイン画面へ遷移
//-----------------------------------------------------------------------------------
    fun moveToMain() {
        var dspId: Int

        // Reuses the launch intent and only changes its class, so its other extras (url,
        // target_dsp_id, close) travel on to MainActivity. dsp_id is fixed at 2, and notice_data
        // is replaced by NetworkUtils.noticeData, which checkLoginState sets from this same
        // intent.
        val intent: Intent = intent
        val dataClass: NoticeBean? = if (Build.VERSION.SDK_INT >= 33) {
            IntentHelper.getNoticeData(intent) as NoticeBean?
        } else {
            intent.getParcelableExtra("notice_data")
        }

        // データ引継ぎ
        intent.setClass(this, MainActivity::class.java)
        dspId = 2
        intent.putExtra("dsp_id", dspId)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("notice_data", NetworkUtils.noticeData)

        // 画面遷移
        startActivity(intent)

        // このActivityを終了
        finishScreen(FINISH_CODE_NORMAL)
    }

    //-----------------------------------------------------------------------------------
// ログイン後の画面遷移
//-----------------------------------------------------------------------------------
    override fun handleNoticeIntent() {
        var serviceUrl: String? = null

        // A notice_data extra on the launch intent replaces url with the notice's URL and is then
        // removed, so a later call does not pick it up again. The rest builds a fresh MainActivity
        // intent using the same notice, finish and url rules as the end of handleAuthRestore.
        val intent: Intent = intent
        val dataClass: NoticeBean? = if (Build.VERSION.SDK_INT >= 33) {
            IntentHelper.getNoticeData(intent) as NoticeBean?
        } else {
            intent.getParcelableExtra("notice_data")
        }

        if (dataClass != null) {
            url = dataClass.url
            intent.removeExtra("notice_data")
        }

        // データ引継ぎ
        val intent1: Intent = Intent(activity, MainActivity::class.java)

        NetworkUtils.loginRequired = true
        serviceUrl = WebHelper.getQueryParameter(url, "service_url")

        if (StringUtil.isNotEmpty(serviceUrl)) {
            val kind: String? = WebHelper.getQueryParameter(url, "push")
            val errorSession: String? = WebHelper.getQueryParameter(url, "error_session")
            if (StringUtil.isEqual("1", kind)) {
                val noticeData: NoticeBean = NoticeBean()
                noticeData.noticeType = "6"
                if (StringUtil.isNotEmpty(errorSession)) {
                    noticeData.url = (WebHelper.buildUrl(WebHelper.appendQuery(
                        serviceUrl,
                        "error_session=" + errorSession
                    )))
                } else {
                    noticeData.url = (WebHelper.buildUrl(serviceUrl))
                }
                intent1.putExtra("notice_data", noticeData)
            }
        } else if (StringUtil.isNotEmpty(url)) {
            val noticeData: NoticeBean = NoticeBean()
            noticeData.noticeType = "6"
            noticeData.url = WebHelper.buildUrl(url)
            intent1.putExtra("notice_data", noticeData)
        }

        // Activityを終了
        if (NetworkUtils.retryCount == 2 && StringUtil.isEmpty(serviceUrl) && StringUtil.isEmpty(url) || closeRequested) {
            NetworkUtils.retryCount = 0
            finishScreen(FINISH_CODE_NORMAL)
        } else {
            intent1.putExtra("dsp_id", targetDspId)
            if (!StringUtil.isEmpty(serviceUrl)) {
                // プッシュのURLを渡す
                intent1.putExtra("url", Objects.toString(serviceUrl, ""))
            } else if (NetworkUtils.retryCount == 1) {
                // ログイン後に表示するURLを渡す
                intent1.putExtra("url", Objects.toString(url, ""))
            }
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent1)

            NetworkUtils.retryCount = 0
            // Activityを終了
            finishScreen(99)
        }
    }

    //-----------------------------------------------------------------------------------
// FCMトークン取得と通知許可の確認
//-----------------------------------------------------------------------------------
    fun fetchFcmToken() {
        val r = ResponseBean()

        // Ref.ObjectRef gives the listener lambda and the catch block one shared holder for the
        // token, which starts as "".
        val fcmToken: Ref.ObjectRef<String> = Ref.ObjectRef()
        fcmToken.element = ""

        try {
            // Firebase Cloud Messagingからトークン取得
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                // The token goes on as a "0000" result. A failed task passes on the empty token, the
                // same way the catch below does.
                if (task.isSuccessful) {
                    // The listener runs when the task completes, not inside this call, so
                    // onFcmTokenResponse and its checkLoginState may run after this method has
                    // returned.
                    fcmToken.element = task.result ?: ""
                }
                r.resultCode = "0000"
                r.data = fcmToken.element
                onFcmTokenResponse(r)
            }
        } catch (e: Exception) {
            r.resultCode = "0000"
            r.data = fcmToken.element
            onFcmTokenResponse(r)
        }

        // areNotificationsEnabled reports whether the user allows this app's notifications.
        val enableNotificationListener: Boolean = NotificationManagerCompat.from(this).areNotificationsEnabled()

        // This returns without calling checkLoginState when the flag is set or on API 33 and
        // above. Otherwise checkLoginState runs here as well as from onFcmTokenResponse, and the
        // later of the two calls does nothing once this screen has moved on.
        if (enableNotificationListener) {
            return
        }

        if (Build.VERSION.SDK_INT >= 33) {
            return
        }
        checkLoginState()
    }

    /**
     * FCMトークン取得完了後に呼び出される
     */
    fun onFcmTokenResponse(r: ResponseBean?) {
        // Only a "0000" result passes; anything else throws ResponseException with no message. The
        // data must be a String, which both paths in fetchFcmToken provide.
        if (r == null || !StringUtil.isEqual(r.resultCode, "0000")) {
            throw ResponseException(null)
        }
        // The token may be "" when the task failed; checkLoginState continues either way.
        NetworkUtils.fcmToken = r.data as String
        checkLoginState()
    }

    /**
     * 駅データAPIレスポンス処理
     */
    fun onStationListResponse(r: ResponseBean?) {
        // Null, non-"0000" and wrong-type replies all end in throwServerError's "9000", and a
        // maintenance reply ends in "8100"; both reach the catch in handleLoadResult.
        if (r == null) {
            // 9000エラー出力
            throwServerError()
        }
        if (StringUtil.isEqual(r.resultCode, "8100")) { // 共通エラーチェック(メンテナンス)
            throw ApiException("8100")
        }
        if (!StringUtil.isEqual(r.resultCode, "0000")) {
            // 9000エラー出力
            throwServerError()
        }

        val dataClass = r.data
        // nullの場合または規定のクラスと一致しない場合
        if (dataClass == null || dataClass !is LocationBean) {
            // 9000エラー出力
            throwServerError()
        }


        // dataClass is already smart-cast to LocationBean, because throwServerError returns
        // Nothing. The list is saved with versionInfo's url as its title.
        val locationBean: LocationBean = dataClass
        AppUtils.saveStationList(this, versionInfo?.url, locationBean.items)
        fetchFcmToken()
    }

    /**
     * バージョンAPIレスポンス処理(アップグレード確認)
     */
    fun onVersionResponse(r: ResponseBean?) {
        if (r == null) {
            // 9000エラー出力
            throwServerError()
        }
        if (StringUtil.isEqual(r.resultCode, "8100")) { // 共通エラーチェック(メンテナンス)
            throw ApiException("8100")
        }
        if (!StringUtil.isEqual(r.resultCode, "0000")) {
            // 9000エラー出力
            throwServerError()
        }

        val dataClass = r.data
        // nullの場合または規定のクラスと一致しない場合
        if (dataClass == null || dataClass !is VersionBean) {
            // 9000エラー出力
            throwServerError()
        }


        val versionBean: VersionBean = dataClass

        // androidLatestVersion holds the last optional-update target already offered, or "2.0.0"
        // when none has been stored.
        val sharedPreferences = getSharedPreferences("jp.co.evvario.jrepoint", Context.MODE_PRIVATE)
        val androidLatestVersion: String? = sharedPreferences.getString("androidLatestVersion", "2.0.0")

        // When compareVersion puts the app version below label, the update is forced: the dialog
        // uses DialogListener(this, 2), and returning here stops the sequence before any station
        // or token work.
        if (WebHelper.compareVersion(WebHelper.appVersion, versionBean.label) < 0) {
            val okListener = DialogListener(this, 2)
            val title: String = getString(R.string.launch_dlg_ttl)
            val message: String = getString(R.string.launch_dlg_msg)
            showErrorDialog(title, message, okListener)
            return
        }

        // The optional dialog appears only when compareVersion puts target above both the app
        // version and the stored androidLatestVersion. target is saved before the dialog is shown,
        // so on the next launch the second test compares target with itself. Example: app 2.0.5,
        // stored 2.0.0 and target 2.1.0 show the dialog and store 2.1.0.
        if (WebHelper.compareVersion(WebHelper.appVersion, versionBean.target) < 0 && WebHelper.compareVersion(androidLatestVersion, versionBean.target) < 0) {
            val target: String = versionBean.target!!
            val sharedPreferences = getSharedPreferences("jp.co.evvario.jrepoint", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString("androidLatestVersion", target)
            editor.apply()

            val okListener = DialogListener(this, 1)
            // Cancel continues with checkVersionThenProceed, which runs checkStationVersion.
            val cancelListener = UpdateListener(0, this, versionBean)

            val title: String = getString(R.string.launch_dlg_ttl)
            val message: String = getString(R.string.launch_dlg_msg_can_update)

            val config: AlertDialogFragment = AlertDialogFragment()
            config.title = title
            config.message = message
            config.positiveLabel = getString(android.R.string.ok)
            config.negativeLabel = getString(android.R.string.cancel)
            config.positiveListener = okListener
            config.negativeListener = cancelListener
            val dialogState: FragmentTask = FragmentTask(this)
            dialogState.beginRequest(config)
            postDialog(dialogState)
            return
        }
        // Only a reply that shows no dialog reaches this point. Its icon is stored in the basic
        // record as areaStayTime before the station version check.
        versionInfo = versionBean
        val relayKey: String? = versionBean.icon

        val e: BasicInfoCache? = BasicInfoLoader.load(this)
        val basicParams: BasicParams? = e?.basicData
        basicParams?.areaStayTime = relayKey
        e?.save(this, basicParams)
        checkStationVersion()
    }

    /**
     * ログイン状態を確認し、遷移先を決定する
     */
    fun checkLoginState() {
        // A second call after the next screen was started (see fetchFcmToken) does nothing.
        if (isFinishing) return
        // The notice data from the launch intent is published in NetworkUtils.noticeData so that
        // moveToMain can forward it.
        val dataClass: NoticeBean? = if (Build.VERSION.SDK_INT >= 33) {
            IntentHelper.getNoticeData(intent) as NoticeBean?
        } else {
            intent.getParcelableExtra("notice_data")
        }

        val intent1: Intent = Intent()
        NetworkUtils.noticeData = dataClass

        // On first launch, the current time in yyyyMMddHHmmss form is saved as loginDate and
        // FirstActivity replaces this screen; no authentication takes place.
        if (NetworkUtils.firstLaunch) {
            // データ引継ぎ
            val sdf: SimpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN)
            val loginLastDate: String = sdf.format(Date())

            val e: BasicInfoCache? = BasicInfoLoader.load(this)
            val basicParams: BasicParams? = e?.basicData
            basicParams!!.loginDate = (loginLastDate)
            e?.save(this, basicParams)

            intent1.setClass(activity!!, FirstActivity::class.java)

            startActivity(intent1)

            // このActivityを終了
            finishScreen(FINISH_CODE_NORMAL)
            return
        }
        NetworkUtils.autoLoginEnabled = false

        val e: BasicInfoCache? = BasicInfoLoader.load(this)
        val basicParams: BasicParams? = e?.basicData
        val autoLogin: String? = basicParams?.autoLogin
        // autoLoginEnabled is recomputed on every call and is true only for autoLogin "1" with
        // retryCount 0. This runs before the authChecked early return, so a repeat call still
        // refreshes it.
        if (StringUtil.isEqual("1", autoLogin) && NetworkUtils.retryCount == 0) {
            NetworkUtils.autoLoginEnabled = true
        }

        if (authChecked) {
            return
        }

        var loginFlg: String? = ""
        // Only retryCount 1 or 3 looks at the notice URL: its encoded query is searched for a via
        // parameter. Example: a query containing via=login sets loginFlg to "login", which sends
        // the user to device authentication rather than the main screen.
        if (NetworkUtils.retryCount == 1 || NetworkUtils.retryCount == 3) {
            val url: String? = dataClass?.url
            if (StringUtil.isNotEmpty(url)) {
                val decodedUrl: String? = Uri.parse(url).getEncodedQuery()
                loginFlg = WebHelper.getParameter(decodedUrl, "via")
            }
        }

        if (NetworkUtils.networkAvailable && NetworkUtils.appInForeground) {
            // retryCount 0 always goes to authentication and retryCount 2 always to the main
            // screen; 1 or 3 go to authentication only when via is login. Example: retryCount 3
            // with no notice leaves loginFlg "", so the main screen opens.
            if (NetworkUtils.retryCount != 0 && (NetworkUtils.retryCount == 2 || "login" != loginFlg)) {
                moveToMain()
            } else {
                checkBiometricLogin()
            }
        } else {
            // Offline or in the background, a logged-in record (loginFlag "1") needs both a member
            // number and loginLastDateE. If either is missing, the user is logged out through
            // clearLoginAndMoveToMain; a record that is not logged in goes straight to the main
            // screen.
            val e: BasicInfoCache? = BasicInfoLoader.load(this)
            val basicParams: BasicParams? = e!!.basicData
            val loginFlag: String? = basicParams?.loginFlag
            if (StringUtil.isEqual("1", loginFlag)) {
                val memberNumber = AppUtils.getMemberNumber(this)
                val lastLoginDate = getSharedPreferences("jp.co.evvario.jrepoint", Context.MODE_PRIVATE).getString("loginLastDateE", "")
                if (StringUtil.isEmpty(memberNumber) || StringUtil.isEmpty(lastLoginDate)) {
                    // ログイン状態を解除
                    clearLoginAndMoveToMain()
                } else {
                    if (NetworkUtils.retryCount != 0 && (NetworkUtils.retryCount == 2 || "login" != loginFlg)) {
                        moveToMain()
                    } else {
                        checkBiometricLogin()
                    }
                }
            } else {
                moveToMain()
            }
        }
    }

    fun checkStationVersion() {
        // Downloads the station list through loader 20 when compareVersion puts the saved
        // staLocVersion below versionInfo's url; otherwise it goes directly to the token step.
        // Both paths end in fetchFcmToken.
        val info = versionInfo
        val e: BasicInfoCache? = BasicInfoLoader.load(this)
        val basicParams: BasicParams? = e?.basicData

        val version: String? = basicParams?.staLocVersion
        if (WebHelper.compareVersion(version, info?.url) < 0) {
            startLoader(20, null, this)
            return
        }

        fetchFcmToken()
    }

    /**
     * Tries the store app through its market URI and, when no activity handles that, the web store
     * page; this screen finishes after either.
     */
    fun openStore() {
        try {
            val i: Intent = Intent(Intent.ACTION_VIEW)
            i.setData(Uri.parse("market://details?id=jp.co.evvario.jrepoint"))
            startActivity(i)
        } catch (e: ActivityNotFoundException) {
            val i: Intent = Intent(Intent.ACTION_VIEW)
            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=jp.co.evvario.jrepoint"))
            startActivity(i)
        }
        finishScreen(FINISH_CODE_NORMAL)
    }

    fun showCredentialPrompt(prompt: BiometricPrompt) {
        val sdkInt = Build.VERSION.SDK_INT
        // API 30 and above use setAllowedAuthenticators(DEVICE_CREDENTIAL), and API 29 uses the
        // older setDeviceCredentialAllowed. Below 29, the KeyguardManager confirm-credential
        // screen is launched through authResultLauncher, whose result goes to
        // ActivityResultHandler(from, 0).
        if (sdkInt >= 29) {
            if (sdkInt >= 30) {
                // 端末認証情報で認証
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.bio_retry))
                    .setSubtitle(getString(R.string.bio_retry_note1))
                    .setAllowedAuthenticators(DEVICE_CREDENTIAL)
                    .build()
                prompt.authenticate(promptInfo)
            } else {
                // 端末認証情報で認証
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.bio_retry))
                    .setSubtitle(getString(R.string.bio_retry_note1))
                    .setDeviceCredentialAllowed(true)
                    .build()
                prompt.authenticate(promptInfo)
            }
        } else {
            val km: KeyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            val authIntent: Intent? = km.createConfirmDeviceCredentialIntent(
                getString(R.string.bio_retry),
                getString(R.string.bio_retry_note1)
            )
            // createConfirmDeviceCredentialIntent returns null when no secure lock screen is set,
            // and then nothing is shown.
            if (authIntent != null) {
                authResultLauncher.launch(authIntent, null)
            }
        }
    }

    /**
     * ログイン状態を解除してメイン画面へ遷移する
     */
    fun clearLoginAndMoveToMain() {
        // Logging out sets loginFlag to "0", removes loginLastDateE and clears loginRequired, so a
        // later offline checkLoginState takes the not-logged-in branch.
        val e: BasicInfoCache? = BasicInfoLoader.load(this)
        val basicParams: BasicParams? = e!!.basicData

        // フラグ切替
        basicParams!!.loginFlag = "0"
        e.save(this, basicParams)

        val sharedPreferences = getSharedPreferences("jp.co.evvario.jrepoint", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.remove("loginLastDateE")
        editor.apply()

        NetworkUtils.loginRequired = false
        // 画面遷移
        moveToMain()
    }

    fun checkBiometricLogin() {
        // Any result other than "0" counts as failure, such as "1" for an error or "4" for no
        // screen lock. Online, a failure resets restoreFlag and opens the main screen; offline, it
        // logs out only when loginFlag is "1" and otherwise leaves this screen open with no
        // transition. authChecked is set in every case, so later checkLoginState calls stop before
        // this step.
        if (!StringUtil.isEqual(checkDeviceAuth(), "0")) {
            if (NetworkUtils.networkAvailable && NetworkUtils.appInForeground) {
                val e: BasicInfoCache? = BasicInfoLoader.load(this)
                val basicParams: BasicParams? = e!!.basicData
                basicParams!!.restoreFlag = "0"
                e.save(this, basicParams)

                if ("0".equals("1", false)) {
                    NetworkUtils.appInForeground = true
                } else {
                    NetworkUtils.appInForeground = false
                }

                moveToMain()
            } else {
                val e: BasicInfoCache? = BasicInfoLoader.load(this)
                val basicParams: BasicParams? = e!!.basicData
                if (StringUtil.isEqual("1", basicParams?.loginFlag)) {
                    clearLoginAndMoveToMain()
                }
            }
        }
        authChecked = true
    }

    //=============================*** 認証 ***===================================
//-----------------------------------------------------------------------------------
// 端末認証
//-----------------------------------------------------------------------------------
    override fun checkDeviceAuth(): String {
        var result: String = ""

        // 生体認証/パスコード認証呼び出し
        val km: KeyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        // Combining BIOMETRIC_STRONG and BIOMETRIC_WEAK accepts either class of biometric.
        val ret: Int = BiometricManager.from(this).canAuthenticate(BIOMETRIC_STRONG or BIOMETRIC_WEAK)

        // No hardware, no enrolment and unavailable hardware fall back to the device credential
        // when the keyguard is secure. Any other status gives "1", a failure.
        when (ret) {
            // 生体認証が利用可能
            BiometricManager.BIOMETRIC_SUCCESS -> {
                // "0" here only means that the prompt was shown; the real outcome comes through
                // the callback.
                result = tryBiometricAuth(true)
            }
            // 生体認証検知が出来ない/エラー発生時
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                // パスコード認証の有無を確認
                result = if (km.isKeyguardSecure()) {
                    tryBiometricAuth(false)
                } else {
                    // 画面ロック未設定
                    "4"
                }
            }
            // 生体認証その他エラー
            else -> result = "1"
        }
        return result
    }

    /** finishScreen is this screen's name for BaseActivity.finishWithResult. */
    fun finishScreen(resultCode: Int) = finishWithResult(resultCode)

    /** LoadingDialogClickListener and LoadingAuthCallback call moveToMain by this name. */
    fun startMainActivity() = moveToMain()

    /** LoadingDialogClickListener calls openStore by this name. */
    fun openAppStore() = openStore()

    /** DialogClickListener (cancel of the optional update) calls checkStationVersion by this name. */
    fun checkVersionThenProceed() = checkStationVersion()

    /**
     * BaseActivity shows here what the loader hooks throw, and it turns an 8100/9000/9100 reply
     * into an ApiException before handleLoadResult runs. A maintenance reply therefore opens the
     * main screen in maintenance mode, the same way handleLoadResult's own catch does.
     */
    override fun showError(exc: Exception?) {
        if (exc is ApiException && StringUtil.isEqual(exc.message, "8100")) {
            val intent: Intent = Intent(activity, MainActivity::class.java)
            intent.putExtra("dsp_id", 2)
            intent.putExtra("maintenance_mode", true)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finishScreen(FINISH_CODE_NORMAL)
            return
        }
        super.showError(exc)
    }

    companion object {
        /**
         * Result code passed to finishWithResult for a normal end; the post-login paths use 99
         * instead.
         */
        const val FINISH_CODE_NORMAL: Int = 0
        // The name the dialog listeners and the device-authentication callback read it by.
        const val DEFAULT_RESULT_CODE: Int = FINISH_CODE_NORMAL

        //-----------------------------------------------------------------------------------
// 時刻を確認後 9000エラーを送出
//-----------------------------------------------------------------------------------
        @JvmStatic
        @Throws(ApiException::class)
        fun throwServerError(): Nothing {
            // Returning Nothing lets callers such as onVersionResponse treat r and dataClass as
            // non-null after their checks. Every call ends by throwing ApiException("9000").
            val date: Date = Date()
            val time: String = SimpleDateFormat("HH:mm:ss", Locale.JAPAN).format(date)
            if (time.compareTo("01:00:00") >= 0) {
                time.compareTo("05:00:00")
            }
            // 9000エラー出力
            throw ApiException("9000")
        }
    }
}

