/*
 * Prepares the app at launch. It clears WebView cookies unless NetworkUtils.baseUrl already holds
 * the in-memory marker. When no last-login date is stored, it moves encrypted user settings and
 * barcode data into the current stores and then records the login date. It then copies two saved
 * flags into NetworkUtils, works out a launch type from the intent extra or a deep-link URI, and
 * stores the app version and screen size in WebHelper. onResume schedules a DelayedTask 300 ms
 * ahead on the main looper, and onPause cancels it, so it runs only if the screen stays visible
 * that long.
 */
package jp.co.evvario.jrepoint.controller.boot

import app.util2.AppUtils
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.crypto.BasicInfoLoader
import android.util.DisplayMetrics
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import app.base.BaseActivity
import app.base.DelayedTask
import app.crypto.UserSettingsCache
import jp.co.evvario.jrepoint.R
import app.response.JsonParser
import app.data.ConfigRecord
import app.data.NoticeData
import app.network.NetworkUtils
import app.network.WebHelper
import helper.BarcodeCacheProvider
import util.StringUtils
import util.UrlMatcher
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * アプリ起動時のActivity。
 * Cookieの削除、保存済み情報の移行、起動タイプの判定、端末情報の取得を行います。
 */
class StartActivity : BaseActivity() {
    /**
     * Main-thread handler shared by onResume and onPause, so pendingStart is posted to and removed
     * from the same queue.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The most recently scheduled task; onResume replaces it and onPause removes it from
     * mainHandler.
     */
    @JvmField var pendingStart: DelayedTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // メモリ上の起動マーカーが無い場合は Cookie を削除する
        if (StringUtils.isEmpty(NetworkUtils.baseUrl)
            || !StringUtils.isEqual(NetworkUtils.baseUrl, "InnerMemoryExec")
        ) {
            // Cookies are cleared only while baseUrl lacks the marker; the marker is written right
            // after, so a later onCreate in the same process keeps them.
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies(null)
            cookieManager.flush()
        }
        NetworkUtils.baseUrl = "InnerMemoryExec"

        // requestWindowFeature has to run before setContentView, so it comes ahead of the layout
        // call below.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        // レイアウトを設定する
        setContentView(R.layout.layout_act_start)

        // ---- 保存済み情報の移行 ----
        // 最終ログイン日時が無い場合、ファイルの情報を復号して移行する
        val userInfo = BasicInfoLoader.load(this)
        val loginDate = userInfo?.basicData?.loginDate
        // An empty loginDate means the migration has not run yet; the date is written at the end
        // of this branch, so the migration runs once.
        if (StringUtils.isEmpty(loginDate)) {
            // 通信リトライフラグを有効に設定する
            NetworkUtils.retryOnFailure = true

            val decryptKeys = UserSettingsCache.instance.masterKeys
            // A FileNotFoundException or IOException ends this block with nothing reported; the
            // barcode migration and the login-date stamp below still run.
            try {
                // ---- ユーザ設定ファイルの復号と移行 ----
                val result = UserSettingsCache.instance.readFile(this)
                if (!StringUtils.isEmpty(result)) {
                    // The file text is parsed into a map keyed by masterKeys; each value is then
                    // decrypted on its own below.
                    val loginUser = JsonParser.parseJsonToMap(result.toString(), decryptKeys) as HashMap<String, String?>
                    // Defaults kept when a key is missing or fails to decrypt: auto-login off,
                    // empty id and password, save-input on.
                    var autoLogin = "0"
                    var loginId: String? = ""
                    var password: String? = ""
                    var flgSaveLoginInput: String? = "1"
                    var riskbaseKey: String? = ""
                    var webIdMailAuth: String? = ""
                    var key: String
                    var value: String?
                    for (index in decryptKeys.indices) {
                        key = decryptKeys[index]
                        value = loginUser[key]
                        // 暗号化キーで復号する
                        val ret = UserSettingsCache.decryptWithDeviceKey(this, value)
                        // A null decryption result leaves the default in place; keys other than
                        // the six listed are ignored.
                        if (ret != null) {
                            when (key) {
                                "flgAutoLogin" -> autoLogin = ret
                                "loginId" -> loginId = ret
                                "password" -> password = ret
                                "flgSaveLoginInput" -> flgSaveLoginInput = ret
                                "riskbaseKey" -> riskbaseKey = ret
                                "webIdMailAuth" -> webIdMailAuth = ret
                            }
                        }
                    }

                    // ログイン情報を保存する
                    AppUtils.saveCredentials(
                        this,
                        loginId,
                        password,
                        flgSaveLoginInput == "1",
                        autoLogin == "1"
                    )
                    AppUtils.saveRiskBaseKey(this, riskbaseKey)
                    // Loads the basic info again, sets webId from the moved value and saves it
                    // back.
                    val userInfo = BasicInfoLoader.load(this)!!
                    val mailAuthData = userInfo.basicData!!
                    mailAuthData.webId = (webIdMailAuth)
                    userInfo.saveBasic(this, mailAuthData)

                    // 既存ユーザ情報ファイルを削除します。
                    val files = UserSettingsCache.instance.masterFiles
                    // The old settings files are deleted only after the credentials, risk-base key
                    // and webId have been saved.
                    for (file in files) {
                        deleteFile(file)
                    }
                }
            } catch (e: FileNotFoundException) {
            } catch (e: IOException) {
            }

            // ---- バーコード情報の移行 ----
            val barcode = BarcodeCacheProvider.getBarcodeCache(this)
            if (barcode != null) {
                // バーコードを取得する
                val token = barcode.readFile(this)
                val configRecords = ArrayList<ConfigRecord>()
                if (!StringUtils.isEmpty(token)) {
                    val barcodeKeys = barcode.barcodeFieldKeys
                    // Barcode fields are read by position in barcodeFieldKeys: index 0 is the
                    // barcode value, 1 the number and 2 the expiry, each decrypted with the device
                    // key.
                    val barcodeMap = JsonParser.parseJsonToMap(token.toString(), barcodeKeys) as HashMap<String, String?>
                    // バーコードを取得する。
                    val barcodeValue = barcodeMap[barcodeKeys[0]]
                    // 復号する
                    val barcodeString = UserSettingsCache.decryptWithDeviceKey(this, barcodeValue)
                    barcode.barcodeData.barcodeValue = barcodeString
                    barcode.barcodeData.kind = "93"
                    // One record of type "93" carries the moved data; types "94" to "96" follow
                    // with empty number and expiry, giving four records in that order.
                    var record = ConfigRecord()
                    record.type = "93"
                    var encryptedValue = barcodeMap[barcodeKeys[1]]
                    val pointInfo = UserSettingsCache.decryptWithDeviceKey(this, encryptedValue)
                    record.number = pointInfo
                    encryptedValue = barcodeMap[barcodeKeys[2]]
                    val efDate = UserSettingsCache.decryptWithDeviceKey(this, encryptedValue)
                    record.expireTime = efDate
                    configRecords.add(record)
                    record = ConfigRecord()
                    record.type = "94"
                    record.number = ""
                    record.expireTime = ""
                    configRecords.add(record)
                    record = ConfigRecord()
                    record.type = "95"
                    record.number = ""
                    record.expireTime = ""
                    configRecords.add(record)
                    record = ConfigRecord()
                    record.type = "96"
                    record.number = ""
                    record.expireTime = ""
                    configRecords.add(record)
                    val barcodeRes = barcode.barcodeData
                    barcodeRes.configRecords = configRecords
                    // barcodeRes is the same barcodeData object, so the list set above is part of
                    // what is saved.
                    barcode.saveBarcodes(this, barcode.barcodeData)
                }
            }

            val date = Date()
            // Formats the time as 14 digits with no separators, year first down to seconds.
            val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN)
            val strDate = dateFormat.format(date)
            // ファイルへ保存する
            val user = BasicInfoLoader.load(this)
            val bdata = user?.basicData
            // Writing loginDate marks the migration done, so the next start takes the else branch
            // and sets retryOnFailure to false.
            bdata!!.loginDate = (strDate)
            user!!.saveBasic(this, bdata)
        } else {
            // 通信リトライフラグを無効に設定する
            NetworkUtils.retryOnFailure = false
        }

        // ---- 通信フラグの復元 ----
        // 基本情報を読込する。
        val networkUserInfo = BasicInfoLoader.load(this)!!
        // ユーザ情報の変更内容からフラグを取り出す。
        val networkData = networkUserInfo.basicData
        // 「1」の場合
        if (StringUtils.isEqual("1", networkData?.jreIdLogin)) {
            // networkAvailable is set only when jreIdLogin equals "1"; any other value, or null
            // data, clears it.
            NetworkUtils.networkAvailable = true
        } else {
            NetworkUtils.networkAvailable = false
        }
        // 基本情報を読込する。
        val foregroundUserInfo = BasicInfoLoader.load(this)!!
        // ユーザ情報の変更内容からフラグを取り出す。
        val foregroundData = foregroundUserInfo.basicData
        // 「1」の場合
        if (StringUtils.isEqual("1", foregroundData?.jreIdLoginOmit)) {
            // appInForeground is set only when jreIdLoginOmit equals "1"; any other value clears
            // it.
            NetworkUtils.appInForeground = true
        } else {
            NetworkUtils.appInForeground = false
        }


        // ---- インテントからの起動タイプ判定 ----
        // インテントから取り出す
        val intent = intent

        // Starts from the key_launch_type extra (0 when absent) and becomes 3 for an external
        // link.
        var launchType: Int
        if (intent != null) {
            // 起動タイプを取り出す。
            val launchTypeExtra = intent.getIntExtra("key_launch_type", 0)
            val data: android.net.Uri? = intent.data
            // The custom scheme prefix is removed; for an https URI there is no such prefix, so
            // the full URL stays.
            val path = data.toString().removePrefix("rewardsapp://")
            launchType = launchTypeExtra
            if (data != null) {
                // 末尾にスラッシュを付けて比較する
                val hostPath =
                    if (path.isNotEmpty() && path.takeLast(1) != "/") path + "/" else path
                // hostPath gets a trailing slash so a path with and without one compare alike. A
                // URI whose host is the package name, or that points at the fixed root path, keeps
                // the extra's launch type; any other URI is treated as a link.
                if (data.host != packageName && hostPath != "www2.rewards.example/") {
                    launchType = 3
                    // For links under the app path, a logged-in user (jreIdLogin "1") opening the
                    // app top page without a tab parameter keeps the normal launch type. Otherwise
                    // cookiesSynced is cleared and a type "6" notice with the resolved URL is put
                    // on the intent.
                    if (UrlMatcher.matches(path, "https://www2.rewards.example/app/")) {
                        val linkUrl = WebHelper.resolveAppLinkUrl(path)
                        val loginStatus = BasicInfoLoader.load(this)?.basicData?.jreIdLogin
                        if (StringUtils.isEqual("1", loginStatus)
                            && linkUrl!!.contains("/member/app-top/")
                            && !linkUrl.contains("tab=")
                        ) {
                            launchType = launchTypeExtra
                        } else {
                            NetworkUtils.cookiesSynced = false
                            val notice = NoticeData()
                            notice.noticeType = "6"
                            notice.url = linkUrl
                            intent.putExtra("notice_data", notice)
                        }
                    } else {
                        // Other links are resolved with resolveLinkUrl and passed on the same way
                        // as a type "6" notice.
                        val notice = NoticeData()
                        notice.noticeType = "6"
                        notice.url = WebHelper.resolveLinkUrl(path)
                        intent.putExtra("notice_data", notice)
                    }
                }
            }
        } else {
            launchType = 0
        }

        // The launch type is stored in NetworkUtils.retryCount, the same field SubActivity resets
        // to 0.
        NetworkUtils.retryCount = launchType

        // ---- アプリのバージョンを取得 ----
        try {
            val packageInfo: PackageInfo
            // API 33 and above use the PackageInfoFlags overload; older versions use the int-flag
            // form.
            if (Build.VERSION.SDK_INT >= 33) {
                packageInfo = packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong())
                )
            } else {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            }
            WebHelper.appVersion = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // Fallback version used when the package lookup fails.
            WebHelper.appVersion = "2.0.0"
        }

        // ---- 画面サイズ（高さx幅）を取得 ----
        val sdkInt = Build.VERSION.SDK_INT
        val resolution: String
        // From API 31 the size comes from the window bounds, and before that from the real display
        // metrics. Either way the string puts the height first, e.g. 2400x1080.
        if (sdkInt >= 31) {
            val wm = activity?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val currentWindowMetrics = wm.currentWindowMetrics
            resolution = "${currentWindowMetrics.bounds.height()}x${currentWindowMetrics.bounds.width()}"
        } else {
            val metrics = DisplayMetrics()
            // The activity's display is used from API 30, and defaultDisplay before that.
            if (sdkInt >= 30) {
                display?.getRealMetrics(metrics)
            } else {
                windowManager.defaultDisplay.getRealMetrics(metrics)
            }
            resolution = "${metrics.heightPixels}x${metrics.widthPixels}"
        }
        WebHelper.displayResolution = resolution
    }

    override fun onPause() {
        super.onPause()
        // Leaving before the 300 ms delay ends stops the pending task from running.
        pendingStart?.let { mainHandler.removeCallbacks(it) }
    }

    override fun onResume() {
        super.onResume()
        WebHelper.logScreenView(0)

        // A new task is made on each resume; onPause removed the previous one, so at most one is
        // pending.
        pendingStart =
            DelayedTask(2, this)
        mainHandler.postDelayed(pendingStart!!, 300)
    }

    companion object {
        const val INITIAL_VALUE: Int = 0
    }
}
