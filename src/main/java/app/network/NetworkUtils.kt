/*
 * Networking, notification and lock-screen helpers live in one process-wide object whose mutable
 * fields also serve as app-wide state. postRequest drives a JSON POST. It installs a shared cookie
 * store on first use, opens the connection through openPostConnection, writes with writeBody and
 * reads with readResponse. It then copies cookies into the WebView after the session endpoints, or
 * clears WebView cookies after logout. showNotice sets the channel strings before
 * createNotificationChannel reads them, then posts a notification and opens the notice screen.
 * checkLockScreen picks between a biometric prompt and the device-credential prompt of
 * showPermissionDialog.
 */
package app.network

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.ConnectivityManager
import android.os.Build
import androidx.core.app.NotificationCompat
import app.data.NoticeData
import androidx.biometric.BiometricPrompt as BiometricCallback
import android.app.Dialog as AppDialog
import app.error.AuthException
import app.error.OfflineException as NoConnectionException
import app.error.NetworkTimeoutException as RequestTimeoutException
import app.error.ServerException as ServerErrorException
import app.error.UnexpectedErrorException
import jp.co.evvario.jrepoint.R
import jp.co.evvario.jrepoint.controller.notice.NotifyDialogActivity
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.Objects
import java.util.regex.Pattern
import app.prompt.PromptInfoBuilder
import androidx.biometric.BiometricManager as BiometricHelper
import org.apache.commons.lang3.StringUtils
import androidx.fragment.app.FragmentActivity as Coordinates

object NetworkUtils {
    var sessionExpired: Boolean = false
    @JvmField var loginRequired: Boolean = false
    var notificationsEnabled: Boolean = false
    var dialog: AppDialog? = null
    var noticeIntent: PendingIntent? = null
    var cookiesSynced: Boolean = false
    /**
     * Starts true, so under the meaning given below a fresh process counts as not
     * password-logged-in until something sets it false.
     */
    @JvmField var debugMode: Boolean = true
    @JvmField var networkAvailable: Boolean = false
    @JvmField var appInForeground: Boolean = false
    var maintenanceMode: Boolean = false
    var noticeData: NoticeData? = null
    @JvmField var pendingNotice: Boolean = false
    var cookieSyncEnabled: Boolean = false
    /**
     * The first postRequest creates this and installs it as the default CookieHandler.
     * syncCookiesToWebView does nothing while it is still null.
     */
    var cookieManager: CookieManager? = null
    /**
     * NotificationChannel takes (id, name, importance), so this value becomes the channel id and
     * channelDescription the user-visible channel name. showNotice rewrites both before
     * createNotificationChannel reads them.
     */
    @JvmField var channelName: String? = null
    @JvmField var channelDescription: String? = null
    var baseUrl: String? = null
    var retryOnFailure: Boolean = false
    var requestInFlight: Boolean = false
    var offlineQueued: Boolean = false
    var tabletLayout: Boolean = false
    var showBadge: Boolean = false
    var lockScreenVisible: Boolean = false
    var vibrateEnabled: Boolean = false
    var lightsEnabled: Boolean = false
    var soundEnabled: Boolean = false
    var keepAlive: Boolean = false
    var redirectFollowed: Boolean = false
    var loggingEnabled: Boolean = false
    var cacheEnabled: Boolean = false
    var secureCookies: Boolean = false
    var sameSiteNone: Boolean = false
    var acceptCookies: Boolean = false
    var resumePending: Boolean = false
    var dialogShown: Boolean = false
    @JvmField var retryCount: Int = 0
    @JvmField var fcmToken: String? = null
    var maxRetries: Int = 10
    var timeoutSeconds: Int = 180
    var cookieRefreshPending: Boolean = false

    // Flags the login reply sets and nothing else writes: the barcode days from use_barcode_days,
    // and MainActivity's own state (startup, notice hand-over, icon, pending barcode, refresh).
    var useBarcodeDays: Int = 0
    var autoLoginEnabled: Boolean = false
    var startupPending: Boolean = false
    var noticeHandled: Boolean = false
    var useAltIcon: Boolean = false
    var pendingBarcode: Boolean = false
    var refreshBusy: Boolean = false

    // Other names callers use for the values above (see the field comments of the callers):
    // loginRequired is the logged-in flag, debugMode "not password-logged-in in this process",
    // retryCount the launch type, retryOnFailure the first-start flag.
    var isLoggedIn: Boolean
        get() = loginRequired
        set(value) { loginRequired = value }
    /**
     * isLoggedIn and isLoginRequired share loginRequired as their storage, so setting either one
     * changes both.
     */
    var isLoginRequired: Boolean
        get() = loginRequired
        set(value) { loginRequired = value }
    val isDebugMode: Boolean
        get() = debugMode
    /**
     * displayMode and requestCount both read retryCount, so writing requestCount changes
     * displayMode too.
     */
    val displayMode: Int
        get() = retryCount
    var requestCount: Int
        get() = retryCount
        set(value) { retryCount = value }
    val firstLaunch: Boolean
        get() = retryOnFailure

    // The 19 menu_disabled_* flags of the login reply, stored by BaseActivity.applyLoginSettings
    // under the names above, read by MainActivity under these.
    val userInfoDisabled: Boolean get() = requestInFlight
    val cardInfoDisabled: Boolean get() = offlineQueued
    val appSettingDisabled: Boolean get() = tabletLayout
    val noticeDisabled: Boolean get() = showBadge
    val pointChargeDisabled: Boolean get() = lockScreenVisible
    val greenTicketDisabled: Boolean get() = vibrateEnabled
    val familyDisabled: Boolean get() = lightsEnabled
    val railwayStatusDisabled: Boolean get() = soundEnabled
    val shoppingStatusDisabled: Boolean get() = keepAlive
    val couponListDisabled: Boolean get() = redirectFollowed
    /**
     * couponListDisabled and couponTabDisabled read the same field, so the two menu entries are
     * always enabled or disabled together.
     */
    val couponTabDisabled: Boolean get() = redirectFollowed
    val campaignCodeDisabled: Boolean get() = loggingEnabled
    val entryHistoryDisabled: Boolean get() = cacheEnabled
    val pointLogDisabled: Boolean get() = secureCookies
    val pointUseDisabled: Boolean get() = sessionExpired
    val messageDisabled: Boolean get() = notificationsEnabled
    val stageStatusDisabled: Boolean get() = dialogShown

    /**
     * The entries carry no keys, so any reader by index depends on this order, and inserting or
     * removing an entry moves every later one. Indices 2 and 3 hold the same address.
     */
    @JvmField val pointUrls: Array<String> = arrayOf(
        "https://www2.rewards.example/entry/",
        "https://www2.rewards.example/member/account/",
        "https://www2.rewards.example/member/point-service/",
        "https://www2.rewards.example/member/point-service/",
        "https://www2.rewards.example/point/first/",
        "https://www2.rewards.example/member/app-family/point-conversion/",
        "https://www2.rewards.example/member/app-family/point-conversion/confirm/",
        "https://www2.rewards.example/member/app-family/point-conversion/complete/",
        "https://www2.rewards.example/point/guide/sp003",
        "https://www2.rewards.example/point/guide/sp004",
        "https://www2.rewards.example/point/guide/sp008",
        "https://www2.rewards.example/point/guide/sp009",
        "https://www2.rewards.example/point/spend/rewards-card/",
        "https://www2.rewards.example/item/list/",
        "https://www2.rewards.example/member/family/",
        "https://www2.rewards.example/member/family/invitation/",
        "https://www2.rewards.example/point/stage/",
        "https://www2.rewards.example/password/",
        "https://www2.rewards.example/login/?service_url=/password2/",
        "https://www2.rewards.example/certificate/personConfirm",
        "https://www2.rewards.example/login/?service_url=/member/withdrawal/",
        "https://www2.rewards.example/point/guide/app/penguincalendar/",
        "https://www2.rewards.example/point/append/view/",
        "https://www2.rewards.example/point/append/ekinet/",
        "https://www2.rewards.example/point/append/exchange/",
        "https://www2.rewards.example/memberid-guidance/"
    )

    @JvmField var baseUrls: Array<String> = arrayOf("https://www2.rewards.example")

    /**
     * Creates the channel only when none exists under channelName. Android fixes a channel's
     * importance, vibration and lights once it is created, so changing them means deleting the
     * channel first, as showNotice does with its old id. A null context or a missing
     * NotificationManager returns without doing anything.
     */
    @JvmStatic fun createNotificationChannel(context: Context?) {
        if (context == null) {
            return
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return
        if (manager.getNotificationChannel(channelName) == null) {
            val channel = NotificationChannel(channelName, channelDescription, NotificationManager.IMPORTANCE_HIGH)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.enableVibration(true)
            channel.enableLights(true)
            channel.setShowBadge(false)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Sets the connection up but does not connect it. doOutput is on only for a non-empty body,
     * and that is how writeBody decides whether to send anything. Connect and read time out after
     * 10 s and 30 s, and the Content-Type always claims JSON whatever the body holds.
     */
    fun openPostConnection(url: String, body: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.doInput = true
        connection.requestMethod = "POST"
        connection.doOutput = !StringUtils.isEmpty(body)
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        connection.connectTimeout = 10000
        connection.readTimeout = 30000
        Thread.currentThread().name
        connection.toString()
        return connection
    }

    // Returns "0" when handled, "1" when the prompt could not be shown, "4" without a secure lock screen
    fun checkLockScreen(activty: Coordinates, biometricCallback: BiometricCallback): String {
        // A result of 0 shows the biometric prompt. Codes 1, 11, 12, 15, -1 and -2 fall back to
        // the device credential when the keyguard is secure. Any other code throws.
        val byCategory = BiometricHelper.from(activty).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        if (byCategory != 0) {
            if (byCategory == 1 || byCategory == 11 || byCategory == 12 || byCategory == 15 || byCategory == -1 || byCategory == -2) {
                val keyguardService = activty.getSystemService(Context.KEYGUARD_SERVICE)
                val keyguardManager = keyguardService as KeyguardManager
                // Without a secure keyguard there is no credential to fall back to, so the caller
                // gets "4" and no prompt is shown.
                if (!keyguardManager.isKeyguardSecure()) {
                    return "4"
                }
                // When this returns, the method reports "0" even though the user's answer only
                // arrives later through the callback.
                showPermissionDialog(activty, biometricCallback)
            } else {
                throw IllegalStateException("")
            }
        } else {
            val builder = PromptInfoBuilder()
            builder.title = activty.getString(R.string.lock_requires)
            builder.description = activty.getString(R.string.lock_warning)
            builder.negativeButtonText = "\u30ad\u30e3\u30f3\u30bb\u30eb"
            val prompt = builder.build()
            // Only the biometric branch is wrapped. A failure to show this prompt becomes "1",
            // while the outcome of the user's attempt arrives later through the callback given to
            // BiometricPrompt.
            try {
                biometricCallback.authenticate(prompt)
            } catch (e: Exception) {
                return "1"
            }
        }
        return "0"
    }

    /**
     * Sends a GET, which is HttpURLConnection's default method, and returns the body as one
     * string. With no active network it throws NoConnectionException inside the try. A malformed
     * URL or a FileNotFoundException gives null, and other IOExceptions become AuthException.
     * readResponse returns "" on its own read failures, so a caller may see null, "" or an
     * exception.
     */
    @JvmStatic fun fetchPage(context: Context?, url: String): String? {
        try {
            val networkMgr = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val netInfo = networkMgr?.getNetworkCapabilities(networkMgr.activeNetwork)
            if (netInfo == null) {
                throw NoConnectionException()
            }
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 30000
            connection.doInput = true
            val userAgent = System.getProperty("http.agent")!!
            // The system agent string gets two spaces and the app tag appended: an agent A is sent
            // as "A  rewardsapp".
            connection.setRequestProperty("User-Agent", userAgent + "  rewardsapp")
            connection.connect()
            return readResponse(connection)
        } catch (e1: MalformedURLException) {
            return null
        } catch (e2: FileNotFoundException) {
            return null
        } catch (e3: IOException) {
            throw AuthException(e3)
        }
    }

    /**
     * Joins the lines with no separator, so a body "a\nb" comes back as "ab", and it decodes with
     * the platform default charset. getInputStream throws FileNotFoundException for a 404 status,
     * and that becomes AuthException. Any other IOException disconnects and returns "", the same
     * value an empty body gives.
     */
    fun readResponse(connection: HttpURLConnection): String {
        try {
            val builder = StringBuilder()
            val inputStream = connection.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream))
            while (true) {
                val line = reader.readLine() ?: break
                builder.append(line)
            }
            inputStream?.close()
            return builder.toString()
        } catch (e: FileNotFoundException) {
            throw AuthException(e)
        } catch (e2: IOException) {
            e2.printStackTrace()
            connection.disconnect()
            return ""
        }
    }

    /**
     * NEW_TASK lets showNotice start the activity from a context that is not an activity.
     * CLEAR_TOP brings an existing NotifyDialogActivity in that task forward and clears anything
     * above it. The notice travels under "notice_data", so NoticeData must be a type putExtra
     * accepts.
     */
    @JvmStatic fun createNoticeIntent(context: Context?, notice: NoticeData): Intent {
        val intent = Intent(context, NotifyDialogActivity::class.java)
        intent.putExtra("notice_data", notice)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        return intent
    }

    /**
     * Accepts only characters from '!' to '~', so a space or any non-ASCII character fails, and
     * both bounds are inclusive. With min 4 and max 8, "abcd" passes, "abc" and "abcdefghi" fail
     * on length, and "ab cd" fails the pattern. An empty value fails even when min is 0.
     */
    fun isPrintableAsciiInRange(min: Int, value: String, max: Int): Boolean {
        if (StringUtils.isEmpty(value)) {
            return false
        }
        return if (value.length < min) {
            false
        } else if (value.length > max) {
            false
        } else {
            val pattern = Pattern.compile("^[\\u0021-\\u007E]+$")
            val matcher = pattern.matcher(value)
            matcher.matches()
        }
    }

    /** The same check with the bounds in the order LoginActivity passes them: (max, value, min). */
    fun isLengthValid(max: Int, value: String, min: Int): Boolean = isPrintableAsciiInRange(min, value, max)

    /**
     * Resets the notice channel each time. It deletes the channel whose id is channel_notice_name,
     * then recreates it with channel_notice_title as id and channel_notice_description as visible
     * name, leaving channelName at the title. It then posts the notice and, without waiting for a
     * tap, opens NotifyDialogActivity directly. A null context skips the channel steps but reaches
     * context!! and throws NullPointerException.
     */
    @JvmStatic fun showNotice(context: Context?, notice: NoticeData) {
        Thread.currentThread().name
        Objects.toString(notice)
        channelName = context?.getString(R.string.channel_notice_name)
        channelDescription = context?.getString(R.string.channel_notice_description)
        val manager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (manager != null && manager.getNotificationChannel(channelName) != null) {
            manager.deleteNotificationChannel(channelName)
        }
        channelName = context?.getString(R.string.channel_notice_title)
        createNotificationChannel(context)
        val noticeIntID = notice.noticeId
        notice.noticeId = noticeIntID
        // readStatus is "2" while the notification's intent is built and "1" when the
        // direct-launch intent is built below.
        notice.readStatus = "2"
        context!!
        val channelName2 = channelName!!
        val notifyBuilder = NotificationCompat.Builder(context, channelName2)
        notifyBuilder.setSmallIcon(R.drawable.notify)

        val noticeCategory: CharSequence? = notice.title
        notifyBuilder.setContentTitle(noticeCategory)

        val noticeBodyStr = notice.body
        val codeUtil = StringUtils.INDEX_NOT_FOUND
        val noticeContent = java.util.Objects.toString(noticeBodyStr, "")
        notifyBuilder.setContentText(noticeContent)
        notifyBuilder.setWhen(System.currentTimeMillis())
        notifyBuilder.setDefaults(-1)
        // The light stays on 3000 ms and off 1000 ms in each cycle.
        notifyBuilder.setLights(-16776961, 3000, 1000)
        // Android reads this as an initial wait followed by alternating on and off spans: wait
        // 1000 ms, then three 700 ms buzzes, each followed by a 250 ms pause.
        val timings = longArrayOf(1000L, 700L, 250L, 700L, 250L, 700L, 250L)
        notifyBuilder.setVibrate(timings)
        notifyBuilder.setAutoCancel(true)
        notifyBuilder.setPriority(3)
        val noticeIntent = createNoticeIntent(context, notice)
        // Using the notice id as request code keeps the PendingIntents of different notices apart,
        // because an equal request code and intent would reuse an existing PendingIntent. Passing
        // the same id to notify makes a repeat of one notice replace its earlier notification.
        val pendingIntent = PendingIntent.getActivity(context, noticeIntID, noticeIntent, 67108864)
        notifyBuilder.setContentIntent(pendingIntent)
        val finalNotification = notifyBuilder.build()
        val serviceManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (serviceManager != null) {
            serviceManager.notify(noticeIntID, finalNotification)
        }
        notice.readStatus = "1"
        val activityIntent = createNoticeIntent(context, notice)
        context.startActivity(activityIntent)
    }

    /**
     * Clears only the WebView cookie store; the cookies held by the CookieManager that postRequest
     * installs stay in place. Removal runs asynchronously with no callback, and flush writes the
     * current state to storage.
     */
    fun clearCookies() {
        val manager = android.webkit.CookieManager.getInstance()
        manager.removeAllCookies(null)
        manager.flush()
    }

    /**
     * Returns the body only for status 200. 204, 404 and any status outside 500–505 throw
     * AuthException with the code as message, so 401 gives AuthException("401"). 500–505 throw
     * ServerErrorException, so 503 gives ServerErrorException("503"). A missing active network
     * stops the call before any connection is opened.
     */
    @JvmStatic fun postRequest(context: Context?, url: String, body: String): String {
        // The first call installs one cookie store for the whole process as the default
        // CookieHandler and accepts all cookies. HttpURLConnection then sends session cookies back
        // on later requests, and syncCookiesToWebView can read them.
        if (cookieManager == null) {
            cookieManager = CookieManager()
            cookieManager?.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
            CookieHandler.setDefault(cookieManager)
        }
        try {
            val networkMgr = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val netInfo = networkMgr?.getNetworkCapabilities(networkMgr.activeNetwork)
            if (netInfo == null) {
                throw NoConnectionException()
            }
            val connection = openPostConnection(url, body)
            writeBody(connection, body)
            // getOutputStream in writeBody already connects, so this call opens the connection
            // only when the body was empty.
            connection.connect()
            val responseCode = connection.responseCode
            return when (responseCode) {
                200 -> {
                    val response = readResponse(connection)
                    // After login and the other session-creating endpoints, the new cookies are
                    // copied into the WebView, and after logout the WebView cookies are cleared.
                    // Any other URL leaves both stores alone.
                    if ("https://app2.rewards.example/appApi/login" != url &&
                        "https://app2.rewards.example/appApi/2ndpwdauth" != url &&
                        "https://app2.rewards.example/appApi/loginless" != url &&
                        "https://app2.rewards.example/appApi/memberidAuthRestore" != url &&
                        "https://app2.rewards.example/appApi/shareSession" != url
                    ) {
                        if ("https://app2.rewards.example/appApi/logout" == url) {
                            clearCookies()
                        }
                    } else {
                        syncCookiesToWebView()
                    }
                    response
                }
                204, 404 -> throw AuthException(responseCode.toString())
                500, 501, 502, 503, 504, 505 -> throw ServerErrorException(responseCode.toString())
                else -> throw AuthException(responseCode.toString())
            }
        } catch (ex: AuthException) {
            // Rethrown unchanged ahead of the broader branches, so an AuthException from the
            // status handling or from readResponse is not wrapped again.
            throw ex
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException and UnknownHostException are IOExceptions, so their branches
            // must come before the IOException one.
            throw RequestTimeoutException()
        } catch (e2: UnknownHostException) {
            android.util.Log.w("NetworkUtils", "Host resolution failed, possibly due to background network restrictions", e2)
            throw AuthException(e2)
        } catch (e3: IOException) {
            throw AuthException(e3)
        } catch (e4: Exception) {
            throw UnexpectedErrorException(e4)
        }
    }

    /**
     * Copies only the name and value of each stored cookie and adds SameSite=None and Secure, so a
     * cookie SID=abc is written as "SID=abc; SameSite=None; Secure" against one fixed URL. Path
     * and expiry are not carried, so the WebView keeps each one as a session cookie.
     */
    fun syncCookiesToWebView() {
        val cookies = cookieManager?.cookieStore?.cookies ?: return
        for (cookie in cookies) {
            val cookieStr = cookie.name + "=" + cookie.value + "; SameSite=None; Secure"
            val wvManager = android.webkit.CookieManager.getInstance()
            wvManager.setAcceptCookie(true)
            wvManager.setCookie("https://.rewards.example", cookieStr)
        }
    }

    /**
     * Sends the body as UTF-8 bytes and flushes without closing the stream. An empty body left
     * doOutput false in openPostConnection, so nothing is written. This must run before the
     * response is read, because HttpURLConnection refuses a request body after that.
     */
    fun writeBody(connection: HttpURLConnection, body: String) {
        if (!connection.doOutput) {
            return
        }
        val outputStream = connection.outputStream
        val writer = DataOutputStream(outputStream)
        val charset = Charset.forName("UTF-8")
        val bytes = body.toByteArray(charset)
        writer.write(bytes)
        writer.flush()
    }

    /**
     * Offers only the device credential on API 30 and above; below that, where the credential
     * cannot be offered alone, the prompt also allows it.
     */
    fun showPermissionDialog(context: Context, biometricCallback: BiometricCallback) {
        val builder = PromptInfoBuilder()
        builder.title = context.getString(R.string.msg_error_lock_05)
        builder.description = context.getString(R.string.msg_error_lock_04)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.allowedAuthenticators = BiometricManager.Authenticators.DEVICE_CREDENTIAL
        } else {
            builder.deviceCredentialAllowed = true
        }
        val prompt = builder.build()
        // Exceptions from authenticate are not caught here or in checkLockScreen, so they reach
        // checkLockScreen's caller.
        biometricCallback.authenticate(prompt)
    }
}
