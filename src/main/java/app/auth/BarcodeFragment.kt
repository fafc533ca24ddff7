/*
 * Runs a barcode screen hosted in a WebView. It picks which backend request to send from locally
 * stored user flags, runs each request through the loader framework, saves the replies into the
 * basic-info and barcode caches, and finally loads a barcode page into the WebView. Control enters
 * through onInitData or loadData, which both call routeByStatus; that method starts a request with
 * execute, createLoader builds the matching ApiLoader, and onResultLoaded handles the reply, often
 * by starting the next request. The fields barcodeState, keepUseFlag and memberToken are shared
 * across these callbacks, so each handler reads values that earlier steps left behind.
 */
package app.auth

import app.crypto.BasicInfoLoader
import app.api2.ApiLoader
import app.api2.AsyncLoader
import app.crypto.BarcodeCache
import app.crypto.BasicInfoCache
import app.data.UserInfo
import app.base.PermissionChromeClient
import app.base.UrlLoadingClient
import app.base.WebPageFragment
import androidx.biometric.BiometricPrompt
import helper.BarcodeCacheProvider
import androidx.biometric.BiometricManager
import androidx.core.content.ContextCompat
import app.network.NetworkUtils
import app.network.WebHelper
import app.data.BarcodeResponse
import app.data.CallResult
import app.data.ConfigRecord
import app.data.MarkerRecord
import app.data.PlaceholderRecord
import app.prompt.PromptInfoBuilder
import app.response.CardParser
import app.types.DspTypeHelper
import util.StringUtils
import jp.co.evvario.jrepoint.R
import app.util2.AppUtils

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref

import org.json.JSONException
import org.json.JSONObject

class BarcodeFragment : WebPageFragment() {

    // 画面状態保持
    var authResponse: BarcodeResponse? = null
    /**
     * When true, loadData returns at once; within this class only onInitData resets it to false.
     */
    var reloadSuppressed = false
    /**
     * "1" marks the barcode as usable. A "0000" barcode reply saves this value as keepUseBarcode,
     * and only "1" selects the shop barcode page and the transDevStatus notice.
     */
    var barcodeState = "0"
    /**
     * Passed to saveKeepUseBarcode by serviceStateToBarcode and after a successful usage reply;
     * this class never reassigns it.
     */
    var keepUseFlag = "0"
    var memberToken = ""
    var brightnessOn = false
    /**
     * Proxies hostContext. onViewReady sets it, and most request and result code dereferences it
     * with !!, so those paths assume onViewReady has already run.
     */
    var ctx: Context?
        get() = hostContext
        set(value) { hostContext = value }

    private fun showWaiting() = showProgress()
    private fun hideWaiting() = hideProgress()
    private fun hideBusy(id: Int) = destroyLoader(id)
    /**
     * Starts the loader for this id with the fragment as listener, so the framework calls back
     * into createLoader and then onResultLoaded.
     */
    private fun execute(id: Int, args: Bundle?, listener: BarcodeFragment) = initLoader(id, args, listener)

    override fun createView(
        inflater: LayoutInflater?,
        container: ViewGroup?
    ): View? {
        return inflater?.inflate(R.layout.fragment_web, container, false)
    }

    override fun onViewReady(savedInstanceState: Bundle?) {
        // ctx must be set before routeByStatus or any request method runs, because they all read
        // user data through it.
        ctx = requireContext()

        val root = view
        webView = WebHelper.setupWebView(root)

        // 画面サイズを取得
        val wm = ctx?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                wm.currentWindowMetrics
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val disp = ctx?.display
                val metrics = DisplayMetrics()
                disp?.getRealMetrics(metrics)
            } else {
                wm.defaultDisplay.getMetrics(DisplayMetrics())
            }

        // クライアントの設定
        webView?.webChromeClient = PermissionChromeClient(1)

        }
    /**
     * A request id from 1 up to one less than the size of DspTypeHelper.values(30) indexes that
     * array; 0, negative or oversized ids fall back to 1. The chosen value goes through
     * DspTypeHelper.ordinal. For example, id 0 always resolves as if the value were 1.
     */
    override fun createLoader(requestId: Int, args: Bundle?): AsyncLoader? {
        // リクエストIDをAPI種別に変換(範囲外は先頭の種別)
        val api = DspTypeHelper.ordinal(
            if (requestId > 0 && DspTypeHelper.values(30).size > requestId) DspTypeHelper.values(30)[requestId] else 1
        )
        // Stays null for any type not matched below, so no loader runs and no progress indicator
        // is shown for it.
        var loader: ApiLoader? = null
        when (api) {
            3 -> {
                showWaiting()
                loader = ApiLoader(ctx!!, args, 11)
            }
            4 -> {
                showWaiting()
                loader = ApiLoader(ctx!!, args, 12)
            }
            8 -> {
                showWaiting()
                loader = ApiLoader(ctx!!, args, 8)
            }
            12 -> {
                showWaiting()
                loader = ApiLoader(ctx!!, args, 9)
            }
            21 -> {
                showWaiting()
                loader = ApiLoader(ctx!!, args, 5)
            }
            22 -> {
                showWaiting()
                loader = ApiLoader(ctx!!, args, 15)
            }
            else -> {}
        }
        return loader
    }

    /**
     * Repeats the id translation from createLoader so that each reply reaches the branch that
     * built its loader. Every matched branch destroys its loader and hides the progress indicator
     * before acting on the data.
     */
    override fun onResultLoaded(loader: AsyncLoader, result: CallResult?) {
        val requestId = loader.requestId
        val api = DspTypeHelper.ordinal(
            if (requestId > 0 && DspTypeHelper.values(30).size > requestId) DspTypeHelper.values(30)[requestId] else 1
        )
        when (api) {
            3 -> {
                hideBusy(loader.requestId)

                    hideWaiting()

                // A missing result or missing data goes to checkAuthAndLoad. A reply code other
                // than "0000" clears the login state but still continues to requestBarcodeData.
                val place = result?.data as MarkerRecord?
                if (place == null) {

                        checkAuthAndLoad(result)
                } else {
                    if (!StringUtils.isEqual(place.resultCode, "0000")) {
                        baseActivity!!.clearLoginState()
                    }
                    requestBarcodeData()
                }
            }
            4 -> {
                hideBusy(loader.requestId)

                    hideWaiting()

                // Runs whatever the reply says, so a finished risk-base check always marks the
                // barcode usable and moves on to the info request.
                serviceStateToBarcode()
            }
            8 -> {
                hideBusy(loader.requestId)

                    hideWaiting()

                // リクエストが成功したか
                if (!StringUtils.isEqual(result?.resultCode, "0000")) {
                    // リクエスト失敗
                    val d = ctx!!
                    // barcodeSwitchUse becomes "1" after a failed request and "0" after a
                    // successful one. When it is "1", the barcode page chosen in the 21/22 branch
                    // is the fixed second page.
                    val helper = BasicInfoLoader.load(d)
                    val info = helper?.userInfo
                    info!!.barcodeSwitchUse = "1"
                    helper?.save(d, info)
                } else {
                    // リクエスト成功
                    val d = ctx!!
                    val helper = BasicInfoLoader.load(d)
                    val info = helper?.userInfo
                    info!!.barcodeSwitchUse = "0"
                    helper?.save(d, info)
                }

                // バーコード情報の取得へ
                        routeByStatus()
            }
            12 -> {
                hideBusy(loader.requestId)

                    hideWaiting()

                // Null data goes to checkAuthAndLoad; a non-"0000" code ends the flow here with no
                // further request.
                val usage = result?.data as PlaceholderRecord?
                if (usage == null) {

                        checkAuthAndLoad(result)
                } else if (StringUtils.isEqual(usage.resultCode, "0000")) {
                    baseActivity!!.saveKeepUseBarcode(keepUseFlag)

                    val d = ctx
                    val token = memberToken
                    val helper = BasicInfoLoader.load(d)
                    val info = helper?.userInfo
                    // memberToken is stored as authKey. If it is still at its default,
                    // an empty string overwrites the stored key.
                    info!!.authKey = token
                    helper?.save(d, info)

                    // With pendingNotice set, the barcode is marked usable and the data request
                    // follows directly; otherwise the risk-base check runs first, and its reply
                    // goes through serviceStateToBarcode.
                    if (NetworkUtils.pendingNotice) {
                        barcodeState = "1"
                        requestBarcodeData()
                    } else {
                        requestRiskbaseCheck()
                    }
                }
            }
            // Requests 21 and 22 share this handling; the two differ only in the display flag set
            // just below.
            21, 22 -> {
                val typeValue =
                    if (loader.requestId > 0 && DspTypeHelper.values(30).size > loader.requestId) DspTypeHelper.values(30)[loader.requestId] else 1
                // Compares the raw value from DspTypeHelper.values with 22, not the ordinal used
                // for the branch. The display flag is saved before the reply is examined, so it is
                // set even when the data turns out to be null.
                if (typeValue == 22) {
                    // バーコード表示フラグを1にする
                    val acc = BasicInfoLoader.load(context)
                    val user = acc?.userInfo
                    user!!.barcodeDisp = "1"
                    acc?.save(context, user)
                }
                hideBusy(loader.requestId)

                    hideWaiting()

                // 必要情報を取得する
                val payload = result?.data as BarcodeResponse?

                if (payload == null) {

                        checkAuthAndLoad(result)
                } else {
                    // 取得成功
                    authResponse = payload

                    val code = payload.resultCode
                    // The reply's errorMsg field is passed to MemberWebViewClient as its second
                    // argument.
                    val assetId = payload.errorMsg
                    // Result codes route as follows: "0000" and "3200" load the barcode page,
                    // "1070" does nothing further, "1080" starts biometric authentication, and any
                    // other code goes to checkAuthAndLoad.
                    if (!StringUtils.isEqual(code, "0000") && code != "3200") {
                        if (code != "1070") {
                            if (code == "1080") {
                                // 生体認証を実行
                                val authResult = Ref.ObjectRef<String>().apply { element = "0" }
                                // The androidx constants are 0 for success, 1 for hardware
                                // unavailable, 11 for none enrolled and 12 for no hardware.
                                val canAuth = BiometricManager.from(requireContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                                // Codes 1, 11 and 12 skip the prompt without any other action; any
                                // other nonzero code throws.
                                if (canAuth != 0) {
                                    if (canAuth != 1 && canAuth != 11 && canAuth != 12) {
                                        throw IllegalStateException("\u751f\u4f53\u8a8d\u8a3c\u305d\u306e\u4ed6\u30a8\u30e9\u30fc")
                                    }
                                } else {
                                    val builder = PromptInfoBuilder()
                                    builder.title = getString(R.string.biometric_auth_title)
                                    builder.subtitle = getString(R.string.biometric_auth_message)
                                    builder.negativeButtonText = "\u30ad\u30e3\u30f3\u30bb\u30eb"
                                    val promptInfo = builder.build()
                                    val promptContext = requireContext()
                                    val executor: Executor = ContextCompat.getMainExecutor(promptContext)
                                    // The prompt is attached to this fragment and reports on the
                                    // main thread to LoadingAuthCallback, which receives
                                    // authResult as a shared reference.
                                    val prompt = BiometricPrompt(
                                        this,
                                        executor,
                                        LoadingAuthCallback(0, this, authResult)
                                    )
                                    // If authenticate throws, authResult is set to "1" instead of
                                    // the exception propagating.
                                    try {
                                        prompt.authenticate(promptInfo)
                                    } catch (e: Exception) {
                                        authResult.element = "1"
                                    }
                                }
                            } else {
                                checkAuthAndLoad(result)
                            }
                        }
                    } else {
                        // Only "0000" writes to the caches; "3200" skips the saving and goes
                        // straight to building the page.
                        if (StringUtils.isEqual(code, "0000")) {
                            // バーコード利用可否の値を保存
                            val d = ctx
                            // barcodeState is stored as keepUseBarcode. For "1", dispDate is also
                            // stored as barcodeDate, which routeByStatus later uses for the expiry
                            // check; for any other value, barcodeDisp becomes "1" instead.
                            val flag = barcodeState
                            val acc = BasicInfoLoader.load(d)
                            val basic = acc?.userInfo
                            if (basic != null) {
                                basic.keepUseBarcode = flag
                            }
                            // 利用可の場合
                            if (StringUtils.isEqual("1", flag)) {
                                if (basic != null) {
                                    basic.barcodeDate = payload.dispDate
                                }
                                // 店舗マスタバージョンを保存
                                val version = payload.authKey
                                // A null version leaves the stored authKey unchanged.
                                if (version != null) {
                                    // Loads a second copy of the basic info just to write the
                                    // authKey and saves it right away.
                                    val acc2 = BasicInfoLoader.load(d)
                                    val info = acc2?.userInfo
                                    info!!.authKey = version
                                    acc2?.save(d, info)
                                }
                            } else if (basic != null) {
                                basic.barcodeDisp = "1"
                            }
                            acc?.save(d, basic)

                            // バーコード情報を保存
                            val storeCache = BarcodeCacheProvider.getBarcodeCache(d)
                            val cache = storeCache?.barcodeInfo

                            // The type of the first entry is copied into the cache only when the
                            // list has at least one element; the whole list and the card number
                            // are stored either way.
                            val records = payload.offBarcodeList
                            if (records != null && records.size > 0) {
                                val rec = records[0] as ConfigRecord
                                if (cache != null) {
                                    cache.type = rec.type
                                }
                            }
                            if (cache != null) {
                                cache.configs = payload.offBarcodeList
                            }
                            if (cache != null) {
                                cache.bcdCardNo = payload.cardNo
                            }
                            storeCache?.save(d, cache)
                        }
                        // バーコード認証画面用
                        val transDevName = getAuthType()
                        // getAuthType supplies the device capability code that the client
                        // receives.
                        val client = MemberWebViewClient(
                            this,
                            assetId,
                            transDevName,
                            0
                        )
                        webView?.webViewClient = client

                        // 画面表示制御プロパティ取得
                        val barcodeSwitchUse = BasicInfoLoader.load(ctx!!)?.userInfo?.barcodeSwitchUse
                        val barcodeSwitchOn = StringUtils.isEqual("1", barcodeSwitchUse)

                        // 表示画面URL
                        val url: String
                        // Example: with barcodeState "1" and barcodeSwitchUse "0", the first page
                        // is loaded with giveBarcodeDisp appended; with barcodeState "0", or with
                        // barcodeSwitchUse "1", the fixed second page is loaded.
                        if (StringUtils.isEqual("1", barcodeState)
                            && !barcodeSwitchOn
                        ) {
                            val shopImgFileName = BasicInfoLoader.load(ctx!!)?.userInfo?.giveBarcodeDisp
                            url = "https://www2.rewards.example/member/app-barcode/" + shopImgFileName
                        } else {
                            url = "https://www2.rewards.example/member/app-barcode02/"
                        }

                        webView?.loadUrl(url)
                        val context = ctx
                        val cache = BasicInfoLoader.load(context)!!
                        val info = cache.userInfo!!
                        // Clearing pendingAuth after the page loads stops requestBarcodeData from
                        // taking its pending branch again on the next pass.
                        info.pendingAuth = ""
                        cache.save(context, info)
                    }
                }
            }
            else -> {}
        }
    }

    // リスクベースチェック完了後、バーコード情報取得へ
    private fun serviceStateToBarcode() {
        // Setting "1" before the request means a later "0000" barcode reply saves keepUseBarcode
        // as "1".
        barcodeState = "1"
        baseActivity?.saveKeepUseBarcode(keepUseFlag)

        requestBarcodeInfo()
    }

    /**
     * Maps canAuthenticate in two steps. 0 gives "0" and returns "0"; 11 (none enrolled) gives "2"
     * and returns "1"; any other code gives "3" and returns "2". The result is sent to the page as
     * biometics_dev and is also passed to MemberWebViewClient.
     */
    fun getAuthType(): String {
        // レジのバーコード認証デバイス情報
        var barcodeDevType = "0"
            // 端末の生体認証可否チェック
            val activity = requireActivity()
            val manager = BiometricManager.from(activity)
            val canAuth = manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            val authType = when (canAuth) {
                0 -> {
                    "0"
                }

                11 -> {
                    "2"
                }

                else -> {
                    "3"
                }
            }
            if (!StringUtils.isEqual("0", authType)) {
                barcodeDevType = if (StringUtils.isEqual("2", authType)) {
                    "1"
                } else {
                    "2"
                }
            }

        return barcodeDevType
    }

    // 主処理
    fun routeByStatus() {
        // Only an activity whose requestCode is 8 and that has a non-empty member number proceeds;
        // anything else finishes with result 0.
        val act = baseActivity
        if (act != null && act.requestCode == 8 && !StringUtils.isEmpty(AppUtils.getMemberNumber(ctx))) {
            // バーコード利用可否を復元
            val keepUse = BasicInfoLoader.load(ctx!!)?.userInfo?.keepUseBarcode
            if (StringUtils.isNotEmpty(keepUse)) {
                barcodeState = keepUse!!
            } else {
                barcodeState = "0"
                baseActivity!!.clearLoginState()
            }

            // 有効期限を過ぎていれば利用不可に戻す
            val barcodeDate = BasicInfoLoader.load(ctx!!)?.userInfo?.barcodeDate
            // The stored date uses the pattern yyyyMMddHHmmss. A value that does not match makes
            // parse throw ParseException.
            if (!StringUtils.isEmpty(barcodeDate)) {
                val calendar = Calendar.getInstance()
                val format: DateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN)
                val date = format.parse(barcodeDate!!)
                calendar.time = date!!
                calendar.add(Calendar.DATE, NetworkUtils.useBarcodeDays)
                // The barcode expires useBarcodeDays days after the stored time. Once the current
                // time is later than that, a usable state is reset to "0" and the login state is
                // cleared.
                if (Date().compareTo(calendar.time) > 0 && StringUtils.isEqual("1", barcodeState)) {
                    barcodeState = "0"
                    baseActivity!!.clearLoginState()
                }
            }

            // A user status of "1" forces the data request even when the barcode is usable. The
            // info request runs only when there is no pendingNotice, barcodeState is "1" and the
            // status is not "1".
            val authSkipped = StringUtils.isEqual("1", AppUtils.getUserStatus(ctx!!))
            if (!NetworkUtils.pendingNotice && barcodeState == "1" && !authSkipped) {
                requestBarcodeInfo()
            } else {
                requestBarcodeData()
            }
            return
        }
        finishWithResult(0)
    }

    fun requestBarcodeData() {
        val req = Bundle()

            val d = ctx
            val acc = BasicInfoLoader.load(d)!!
            val userInfo = acc.userInfo

            // A null userInfo makes pending null, and null is not equal to "", so that case also
            // takes the pending branch.
            val pending = if (userInfo != null) userInfo.pendingAuth ?: "" else null
            if (pending != "") {
                barcodeState = "1"
                userInfo?.pendingAuth = ""
                baseActivity?.saveKeepUseBarcode("1")

                if (!NetworkUtils.pendingNotice) {
                    // The risk-base request started here runs in addition to the 21 or 22 request
                    // issued below, not instead of it.
                    requestRiskbaseCheck()
                }
            }

            val keepUse = BasicInfoLoader.load(ctx!!)?.userInfo?.keepUseBarcode
            if ("1" == keepUse) {
                if (!StringUtils.isEqual("1", AppUtils.getUserStatus(ctx!!))) {
                    val deviceId = AppUtils.getMemberNumber(ctx!!)
                    val savedDeviceId = BasicInfoLoader.load(ctx!!)?.userInfo?.memberNumber
                    // String.equals returns false when savedDeviceId is null, so a missing stored
                    // number falls through to request 21.
                    if (deviceId.equals(savedDeviceId)) {
                        // 常時認証設定が未設定なら"0"にする
                        if (StringUtils.isEmpty(AppUtils.getSessionKey(ctx!!))) {
                            // alwaysAuth is reset to "0" when no session key exists, but
                            // always_auth is still sent below with whatever getSessionKey returns.
                            val context = ctx!!
                            val cache = BasicInfoLoader.load(context)
                            val info = cache?.userInfo
                            info!!.alwaysAuth = "0"
                            cache?.save(context, info)
                        }
                        req.putString("always_auth", AppUtils.getSessionKey(ctx!!))
                        execute(22, req, this)
                        return
                    }
                }
            }

            val barcodeDisp = BasicInfoLoader.load(ctx!!)?.userInfo?.barcodeDisp
            // An empty or missing barcodeDisp is sent as "0".
            req.putString("give_barcode_disp", if (!StringUtils.isEmpty(barcodeDisp)) barcodeDisp else "0")

        execute(21, req, this)
    }
    fun requestRiskbaseCheck() {
        val params = Bundle()
        // 連携サービス区分
        params.putString("serv_kbn", "3")
        // リスクベースキー
        val riskBaseKey = BasicInfoLoader.load(ctx!!)?.userInfo?.riskbaseKey
        // Bundle.putString accepts null, so a missing riskbase key is sent as null rather than
        // stopping the request.
        params.putString("riskbase_key", riskBaseKey)
        execute(4, params, this)
    }

    /**
     * Sends the same service type and riskbase key as requestRiskbaseCheck but under request id 3,
     * so its reply is handled by a different branch.
     */
    fun requestBarcodeInfo() {
        val params = Bundle()
        // 連携サービス区分
        params.putString("serv_kbn", "3")
        // リスクベースキー
        val key = BasicInfoLoader.load(ctx!!)?.userInfo?.riskbaseKey
        params.putString("riskbase_key", key)
        execute(3, params, this)
    }

    /**
     * Clears the suppression flag so that later loadData calls can route again.
     */
    override fun onInitData(savedInstanceState: Bundle?) {
        // 初期化
        reloadSuppressed = false
        routeByStatus()
    }

    /**
     * Skips all work while reloads are suppressed or the activity is finishing, so no request
     * starts on a closing screen.
     */
    @Throws(JSONException::class)
    override fun loadData() {
        if (reloadSuppressed) {
            return
        }

        if (requireActivity().isFinishing) {
            return
        }

        routeByStatus()

        // バーコード利用可の場合のみ、認証状態を通知
        if (StringUtils.isNotEmpty(webView?.url) && StringUtils.isEqual("1", barcodeState)) {
            // barcodeState is read right after routeByStatus starts its requests, so it holds the
            // value set synchronously there, not the value any reply will set.
            val barcodeDevType = getAuthType()
            // JavaScriptに通信結果を返す
            val data = CardParser(19)
            // 値
            val dataItem = ArrayList<String>()
            // カラム名を詰める
            data.secondaryKeys = arrayOf("biometics_dev")
            dataItem.add(barcodeDevType)

            val keyList = data.buildJson(dataItem)
            // Calls the page's transDevStatus function with a JSON object whose single column,
            // biometics_dev, carries the getAuthType code.
            val json = "transDevStatus(" + JSONObject(keyList) + ")"
            webView?.evaluateJavascript(json, null)
        }
    }

    companion object {
        @JvmStatic
        fun postWebUrl(fragment: BarcodeFragment, url: String) {

            // Replaces the current client, so links loaded after this post are handled by
            // UrlLoadingClient instead of MemberWebViewClient.
            fragment.webView?.webViewClient = UrlLoadingClient(1, fragment)

            // Web画面表示
            val postData = "".toByteArray(Charsets.UTF_8)

            // Posts an empty UTF-8 body, which makes this a POST with no form fields.
            fragment.webView?.postUrl(url, postData)

        }
    }
}

/**
 * Private adapters that give BasicInfoCache and BarcodeCache the userInfo, barcodeInfo and save
 * names used above, forwarding to basicData, saveBasic, barcodeData and saveBarcodes.
 */
private val BasicInfoCache.userInfo: UserInfo? get() = basicData
private fun BasicInfoCache.save(context: Context?, info: UserInfo?) = saveBasic(context, info)
private val BarcodeCache.barcodeInfo: BarcodeResponse? get() = barcodeData
private fun BarcodeCache.save(context: Context?, data: BarcodeResponse?) = saveBarcodes(context, data)
