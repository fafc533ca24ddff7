/*
 * Runs the main screen: a bottom tab bar, a side menu built in a RevealLayout, and several content
 * containers, one of which loads member web pages. setupUi wires views and takes any notice from
 * the launching intent. onResumeHook then either routes that notice or starts the status load
 * (loader 9) and shows the current page. handleLoadResult applies the loaded status to badges, the
 * campaign marker and menu enablement. Clicks set requestCode and call showContent, which posts a
 * FragmentTask for a native container or a URL. requestCode picks the page, and screenMode
 * remembers the last page shown so a repeat request is skipped.
 */
package jp.co.evvario.jrepoint.controller

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.crypto.BasicInfoLoader
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.analytics.FirebaseAnalyticsHolder
import app.base.AlertDialogFragment
import app.base.FragmentTask
import app.base.BaseActivity
import app.base.BaseFragment
import app.base.CancelClickListener
import app.base.DelayedTask
import base.PositiveClickListener
import app.base.RevealLayout
import app.base.WebPageFragment
import app.network.NetworkUtils
import app.network.WebHelper
import androidx.core.content.ContextCompat
import app.error.AuthException
import jp.co.evvario.jrepoint.controller.checkin.CheckinFragment
import jp.co.evvario.jrepoint.controller.welcome.FirstActivity
import app.api2.ApiLoader
import app.api2.ApiRequestTask
import app.api2.AsyncLoader
import app.api2.ResultCallback as LoaderCallback
import location.LocationTask
import app.data.CallResult
import app.data.DetailRecord as HomeStatus
import app.data.LocationResult
import service.AreaMonitorActions
import util.StringUtils
import util.UrlMatcher
import app.types.DspTypeHelper
import app.util2.AppUtils

/**
 * Implements LoaderCallback, so every load started with this activity as callback is built in
 * createLoader and reported back to handleLoadResult.
 */
class MainActivity : BaseActivity(), LoaderCallback {
    /**
     * Set only by a click on 2131296372. While true, the next successful status load checks login
     * or opens the side menu instead of refreshing content, and the flag is then cleared.
     */
    var needsReload: Boolean = false
    /**
     * Created in onResumeHook when the stored location flag is "1", or on demand when the location
     * permission is granted.
     */
    var locationTask: LocationTask? = null
    /**
     * Set before the location flag is read, so location is tried at most once per activity
     * instance even when the flag is not "1".
     */
    var locationRequested: Boolean = false
    /**
     * Id of the last loader that delivered a result; onPreload reads it to repeat that request.
     */
    var pendingLoaderId: Int = 0
    /**
     * True once showContent has posted a page task. setupUi and onRequestCode clear it.
     * startDataLoad arms retryOnError only while it is false, and onResumeHook reloads the page
     * when it is false or a login token exists.
     */
    var fragmentPending: Boolean = false
    /**
     * Holds a top-page URL with a tab= query taken from a notice. Case 2 of showContent consumes
     * it once and then resets it to empty.
     */
    var pendingUrl: String? = ""
    /**
     * One-shot permission for showError to fall back to loadWebView on error "8100"; a successful
     * status load or that fallback clears it.
     */
    var retryOnError: Boolean = false
    var sideMenu: RevealLayout? = null
    /**
     * Bound to the main looper so the delayed refresh posted by startDataLoad runs on the UI
     * thread.
     */
    val uiHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * requestCodes for which the challenge tab icon takes a selected level (2, or 3 with a new
     * challenge) in updateTabIcons.
     */
    val contentPageCodes: IntArray = intArrayOf(5, 6, 74, 4, 76, 77, 78)
    /**
     * Last status that loaded with result "0000". Its total drives the badges, title is compared
     * as the latest notice date, and summary "1" marks a new challenge.
     */
    var homeStatus: HomeStatus? = HomeStatus()
    /**
     * Posted by startDataLoad with a 100 ms delay while a refresh is busy. It is dropped by
     * removeCallbacksAndMessages(null) once a load really starts.
     */
    val refreshRunnable: DelayedTask = DelayedTask(0, this)

    public override fun setupUi() {
        // Cleared before the maintenance check, so it is reset even when setup stops early.
        NetworkUtils.startupPending = false
        // In maintenance mode, only the web view is loaded and the method returns before
        // setContentView, so no view wiring or notice capture happens.
        if (intent.getBooleanExtra("maintenance_mode", false)) {
            loadWebView(true)
            return
        }
        // A non-empty relay key opens the share-session URL in the external browser while setup
        // continues. The fixed URL has no '?', so the result is the URL, then "?skey=", then the
        // key.
        val relayKey = intent.getStringExtra("jreidRelayKey")
        if (StringUtils.isNotEmpty(relayKey)) {
            val relayQuery = "skey=" + relayKey
            val shareSessionUrl = "https://www2.rewards.example/login/app-idShareSession"
            val sb = StringBuilder()
            sb.append(shareSessionUrl)
            sb.append(if (shareSessionUrl.indexOf("?") != -1) '&' else '?')
            sb.append(relayQuery)
            openExternalBrowser(sb.toString())
        }
        // Read before the content view is set, but only stored into noticeData near the end, and
        // only when no notice has been handled yet.
        val pendingNotice = intent.getParcelableExtra<app.data.NoticeData>("notice_data")
        setContentView(2131492895)
        // Starts with no tab URL held; only a notice routed in onResumeHook can set one.
        pendingUrl = ""
        val imageView = findViewById<ImageView>(2131296372)
        imageView?.setOnClickListener(this)
        imageView?.setImageLevel(0)
        // Only these tab buttons get a listener here. The other two tabs get theirs in
        // updateTabIcons.
        for (id in tabButtonIds) {
            val imageView2 = findViewById<ImageView>(id)
            imageView2?.setOnClickListener(this)
        }
        // The menu layout is inflated into the side menu's container. Rows whose id is not found
        // are skipped by the safe call.
        val layoutSideMenu = RevealLayout(this).also { sideMenu = it }
        val inflater = layoutSideMenu.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val menuContainer = layoutSideMenu.menuContainer
        inflater.inflate(2131492978, menuContainer)
        for (id in menuRowIds) {
            val relativeLayout = findViewById<RelativeLayout>(id)
            relativeLayout?.setOnClickListener(this)
        }
        // The icon is chosen once at setup from NetworkUtils.useAltIcon and is not re-read later.
        val imageView3 = findViewById<ImageView>(2131296765)!!
        if (NetworkUtils.useAltIcon) {
            imageView3.setImageResource(2131230949)
        } else {
            imageView3.setImageResource(2131230950)
        }
        val linearLayout = findViewById<LinearLayout>(2131296768)
        linearLayout?.setOnClickListener(this)
        // Draws the header before any status load, from whatever rank and member id WebHelper
        // holds at this point.
        updateLoginHeader()
        // The notice extra is removed and the intent reset, so a later read of this intent finds
        // no notice.
        if (!NetworkUtils.noticeHandled) {
            noticeData = pendingNotice
            intent.removeExtra("notice_data")
            setIntent(intent)
        }
        // No page task is pending right after setup, so the first startDataLoad arms retryOnError.
        fragmentPending = false
    }

    override fun createLoader(id: Int, args: Bundle?): AsyncLoader? {
        // A positive id within range of DspTypeHelper.values(30) is mapped through that table; 0,
        // negative or out-of-range ids fall back to 1. The ordinal then picks the loader: 9 builds
        // ApiLoader, 10 shows a progress dialog and builds ApiRequestTask, and anything else
        // yields null.
        return when (DspTypeHelper.ordinal(if (id > 0 && DspTypeHelper.values(30).size > id) DspTypeHelper.values(30)[id] else 1)) {
            9 -> ApiLoader(activity!!, args, 2)
            10 -> {
                showProgressDialog()
                ApiRequestTask(activity!!, 2)
            }
            else -> null
        }
    }

    // Repeats the request that was running last.
    override fun onPreload() {
        // Compares the raw loader id, not the ordinal used in handleLoadResult. Id 9 restarts the
        // status load with fresh arguments, id 10 reruns without arguments, and otherwise only the
        // check-in page (requestCode 5) re-initialises its fragment.
        val loaderId = pendingLoaderId
        if (loaderId == 9) {
            startDataLoad()
        } else if (loaderId == 10) {
            startLoader(10, null, this)
        } else if (5 == requestCode) {
            val fragment = supportFragmentManager.findFragmentById(2131296502) as BaseFragment?
            fragment?.initSafely(null)
        }
    }

    override fun handleLoadResult(loader: AsyncLoader, data: CallResult?) {
        // Saved before the mapping so onPreload can repeat this request.
        pendingLoaderId = loader.requestId
        val loaderId = pendingLoaderId
        // Same id-to-ordinal mapping as createLoader, so the two methods agree on which branch a
        // loader takes.
        val loaderType = DspTypeHelper.ordinal(if (loaderId > 0 && DspTypeHelper.values(30).size > loaderId) DspTypeHelper.values(30)[loaderId] else 1)
        if (loaderType == 9) {
            // The loader is cancelled before any result is applied, so it is not delivered again.
            cancelLoader(loader.requestId)
            hideProgress()
            // A null result only clears needsReload; badges, menu and content are left as they
            // were.
            if (data == null) {
                needsReload = false
            } else {
                // Only result "0000" with a HomeStatus payload is applied. Any other code or
                // payload type falls through to the needsReload reset after this block.
                if (StringUtils.isEqual(data.resultCode, "0000")) {
                    val status = data.data
                    if (status != null && status is HomeStatus) {
                        homeStatus = status
                        // needsReload is set by a click on 2131296372. A content value other than
                        // "1" sends the user to the login check; "1" refreshes the header and
                        // opens the side menu.
                        if (needsReload) {
                            if (!StringUtils.isEqual("1", status.content)) {
                                checkLoginState("")
                            } else {
                                updateLoginHeader()
                                sideMenu?.open()
                            }
                        }
                        val currentStatus = homeStatus!!
                        val total = currentStatus.total
                        val notificationCountHeader = findViewById<TextView>(2131296749)!!
                        val notificationCountTab = findViewById<TextView>(2131296519)!!
                        // Both badges show the same count. For example, a total of 3 shows "3" on
                        // both, and a total of 0 or less hides both.
                        if (total > 0) {
                            notificationCountHeader.text = total.toString()
                            notificationCountTab.text = total.toString()
                            notificationCountHeader.visibility = View.VISIBLE
                            notificationCountTab.visibility = View.VISIBLE
                        } else {
                            notificationCountHeader.visibility = View.GONE
                            notificationCountTab.visibility = View.GONE
                        }
                        val campaignTabIcon = findViewById<ImageView>(2131296372)
                        val campaignDrawable = campaignTabIcon?.background
                        var hasUnviewedCampaign = false
                        val sessionInfo = BasicInfoLoader.load(this)
                        val campaignDate = sessionInfo?.basicData?.lastInfoDisplayDate
                        val latestDate = homeStatus?.title
                        // Empty dates become "0" before the comparison, so with no stored display
                        // date any non-empty title that compares greater marks the campaign as
                        // unviewed. The click on 2131296636 stores the title, which ends the mark.
                        if (StringUtils.compare(StringUtils.defaultIfEmpty(campaignDate ?: "", "0"), StringUtils.defaultIfEmpty(latestDate ?: "", "0")) < 0) {
                            hasUnviewedCampaign = true
                        }
                        // Drawable level 1 shows the unviewed mark on the 2131296372 background,
                        // and level 0 hides it.
                        campaignDrawable?.setLevel(if (hasUnviewedCampaign) 1 else 0)
                        val campaignMenuItem = findViewById<TextView>(2131296761)!!
                        val normalCampaignIcon = ContextCompat.getDrawable(this, 2131230962)
                        val campaignCompoundDrawable = if (hasUnviewedCampaign) {
                            ContextCompat.getDrawable(this, 2131230963)
                        } else {
                            normalCampaignIcon
                        }
                        // Sets only the left icon. The menu row update for this label below uses
                        // setMenuRowEnabled, which leaves compound drawables alone, so this icon
                        // survives.
                        campaignMenuItem.setCompoundDrawablesWithIntrinsicBounds(campaignCompoundDrawable, null, null, null)
                        updateTabIcons()
                        // setMenuRowEnabled keeps each label's left icon, while setMenuItemEnabled
                        // replaces all compound drawables with a right arrow. Rows with "true" are
                        // always enabled; the others follow their NetworkUtils disable flag.
                        setMenuRowEnabled(!NetworkUtils.userInfoDisabled, findViewById<RelativeLayout>(2131296639), findViewById<TextView>(2131296770))
                        setMenuRowEnabled(!NetworkUtils.cardInfoDisabled, findViewById<RelativeLayout>(2131296632), findViewById<TextView>(2131296755))
                        setMenuRowEnabled(!NetworkUtils.appSettingDisabled, findViewById<RelativeLayout>(2131296628), findViewById<TextView>(2131296750))
                        setMenuRowEnabled(!NetworkUtils.noticeDisabled, findViewById<RelativeLayout>(2131296636), findViewById<TextView>(2131296761))
                        setMenuItemEnabled(!NetworkUtils.pointChargeDisabled, findViewById<RelativeLayout>(2131296645), findViewById<TextView>(2131296780))
                        setMenuItemEnabled(!NetworkUtils.greenTicketDisabled, findViewById<RelativeLayout>(2131296646), findViewById<TextView>(2131296781))
                        setMenuItemEnabled(true, findViewById<RelativeLayout>(2131296647), findViewById<TextView>(2131296759))
                        setMenuItemEnabled(true, findViewById<RelativeLayout>(2131296641), findViewById<TextView>(2131296762))
                        setMenuItemEnabled(!NetworkUtils.familyDisabled, findViewById<RelativeLayout>(2131296635), findViewById<TextView>(2131296760))
                        setMenuItemEnabled(!NetworkUtils.railwayStatusDisabled, findViewById<RelativeLayout>(2131296643), findViewById<TextView>(2131296774))
                        setMenuItemEnabled(!NetworkUtils.shoppingStatusDisabled, findViewById<RelativeLayout>(2131296629), findViewById<TextView>(2131296752))
                        setMenuItemEnabled(!NetworkUtils.stageStatusDisabled, findViewById<RelativeLayout>(2131296644), findViewById<TextView>(2131296778))
                        setMenuItemEnabled(!NetworkUtils.couponListDisabled, findViewById<RelativeLayout>(2131296634), findViewById<TextView>(2131296758))
                        setMenuItemEnabled(!NetworkUtils.campaignCodeDisabled, findViewById<RelativeLayout>(2131296630), findViewById<TextView>(2131296753))
                        setMenuItemEnabled(!NetworkUtils.entryHistoryDisabled, findViewById<RelativeLayout>(2131296631), findViewById<TextView>(2131296754))
                        setMenuItemEnabled(true, findViewById<RelativeLayout>(2131296649), findViewById<TextView>(2131296783))
                        setMenuItemEnabled(true, findViewById<RelativeLayout>(2131296642), findViewById<TextView>(2131296773))
                        setMenuItemEnabled(true, findViewById<RelativeLayout>(2131296648), findViewById<TextView>(2131296782))
                        setMenuItemEnabled(true, findViewById<RelativeLayout>(2131296638), findViewById<TextView>(2131296769))
                        setMenuItemEnabled(true, findViewById<RelativeLayout>(2131296640), findViewById<TextView>(2131296772))
                        setMenuItemEnabled(true, findViewById<RelativeLayout>(2131296633), findViewById<TextView>(2131296757))
                        setMenuRowEnabled(!NetworkUtils.messageDisabled, findViewById<RelativeLayout>(2131296627), findViewById<TextView>(2131296771))
                        // A click-triggered load has already checked login or opened the menu
                        // above, so content is only shown for ordinary loads.
                        if (!needsReload) {
                            showContent(null)
                        } else {
                            needsReload = false
                        }
                        // A successful load disarms the one-shot fallback in showError.
                        retryOnError = false
                        return
                    }
                }
                // Reached by any result code other than "0000" or a payload that is not a
                // HomeStatus.
                needsReload = false
            }
        } else if (loaderType == 10) {
            // The type 10 result always logs out and then checks login state. Result "8000" also
            // restarts the application first.
            cancelLoader(loader.requestId)
            hideProgress()
            logout()
            if (data?.resultCode == "8000") {
                WebHelper.restartApplication(this)
            }
            checkLoginState("")
        }
    }

    override fun onResult(result: LocationResult) {
        // Only return code 0 starts area monitoring; every other result is ignored here.
        if (result.retCd == 0) {
            AreaMonitorActions.sendAction(this, "jp.co.evvario.jrepoint.service.action.START_MONITOR")
        }
    }

    public override fun onResumeHook() {
        if (noticeData != null) {
            val notice = noticeData
            if (notice != null) {
                // Routes the pending notice to the screen its URL points at.
                var pushUrl: String
                var pushVia: String?
                if (StringUtils.isNotEmpty(notice.url)) {
                    pushUrl = WebHelper.normalizeUrl(noticeData!!.url)!!
                    val queryIdx = pushUrl.indexOf("?")
                    // The page path is the part before '?', or empty when there is no query, so a
                    // URL without a query never matches the top-page paths. For example, the top
                    // URL without a trailing slash and with "?tab=c" gives the path with a
                    // trailing slash, which matches.
                    var pagePath = if (queryIdx > -1 && StringUtils.isNotEmpty(pushUrl)) pushUrl.subSequence(0, queryIdx).toString() else ""
                    if (pagePath.length > 0 && !pagePath.endsWith("/")) {
                        pagePath += "/"
                    }
                    if (pagePath == "https://www2.rewards.example/"
                        || pagePath == "https://www2.rewards.example/member/app-top/"
                        || pagePath == "www2.rewards.example/") {
                        // A top-page notice is kept for showContent only when it names a tab.
                        // Otherwise pushUrl is cleared, and the URL-based branches below see an
                        // empty string.
                        if (pushUrl.contains("tab=")) {
                            pendingUrl = pushUrl
                        } else {
                            pushUrl = ""
                        }
                    }
                    pushVia = WebHelper.getQueryParam(Uri.parse(pushUrl).encodedQuery, "via")
                } else {
                    pushUrl = ""
                    pushVia = ""
                }
                // A notice of type "5" always opens check-in for its station code, whatever
                // its URL says.
                if (StringUtils.isEqual(noticeData!!.noticeType, "5")) {
                    val stationNotice = noticeData
                    if (stationNotice != null) {
                        val stationCode = stationNotice.stationCode
                        requestCode = 5
                        val arguments = Bundle()
                        arguments.putString("station_cd", stationCode)
                        showContent(arguments)
                    }
                } else if ("login" == pushVia) {
                    // Drops the via parameter and any trailing separator. For example,
                    // ".../app-top/?via=login&tab=c" becomes ".../app-top/?tab=c", and
                    // ".../x/?via=login" becomes ".../x/".
                    val targetUrl = pushUrl.replace("via=login&", "", false).replace("via=login", "", false).removeSuffix("&").removeSuffix("?")
                    if (targetUrl.startsWith("https://www2.rewards.example/member/app-top/", false) && targetUrl.contains("tab=")) {
                        // Passes the URL saved at the top-page check rather than targetUrl, so
                        // after login the tab URL still waits in pendingUrl.
                        val savedUrl = pendingUrl
                        if (!NetworkUtils.isLoggedIn) {
                            requestLogin(savedUrl)
                        } else {
                            // Page 2 consumes pendingUrl in showContent, so the tab named by the
                            // notice is opened.
                            requestCode = 2
                            showContent(null)
                        }
                    } else if (targetUrl.startsWith("rewards://checkIn", false)) {
                        if (!NetworkUtils.isLoggedIn) {
                            requestLogin(noticeData!!.url)
                        } else {
                            val stationNotice = noticeData
                            if (stationNotice != null) {
                                val stationCode = stationNotice.stationCode
                                requestCode = 5
                                val arguments = Bundle()
                                arguments.putString("station_cd", stationCode)
                                showContent(arguments)
                            }
                        }
                    } else if (targetUrl.contains("/member/app-suica/")) {
                        if (!NetworkUtils.isLoggedIn) {
                            requestLogin(noticeData!!.url)
                        } else {
                            requestCode = 17
                            showContent(null)
                        }
                    } else if (targetUrl.startsWith("rewards://member/app-collection/", false)) {
                        if (!NetworkUtils.isLoggedIn) {
                            requestLogin(noticeData!!.url)
                        } else {
                            // The collection page is served by the check-in screen with
                            // requestCode 74, so that fragment is refreshed instead of calling
                            // showContent.
                            requestCode = 74
                            refreshCheckinFragment()
                        }
                    } else if (targetUrl.startsWith("rewards://welcome", false)) {
                        if (!NetworkUtils.isLoggedIn) {
                            requestLogin(noticeData!!.url)
                        } else {
                            val welcomeIntent = Intent(this, FirstActivity::class.java)
                            welcomeIntent.putExtra("call_from", 1)
                            startActivity(welcomeIntent)
                        }
                    } else if (targetUrl.startsWith("https://www2.rewards.example/member/app-barcode-view/", false)) {
                        if (!NetworkUtils.isLoggedIn) {
                            requestLogin(noticeData!!.url)
                        } else {
                            requestCode = 8
                            startSubActivity(8, null)
                        }
                    } else if (!NetworkUtils.isLoggedIn) {
                        requestLogin(noticeData!!.url)
                    } else {
                        BaseActivity.handleUrl(this, targetUrl)
                    }
                } else if (UrlMatcher.matches(pushUrl, "https://www2.rewards.example/member/secret-checkin/")) {
                    val extras = HashMap<String, String>()
                    extras["service_url"] = pushUrl
                    startSubActivity(79, extras)
                } else if (StringUtils.isExternalBrowser(pushUrl)) {
                    // Removes the browser=external parameter the same way the via parameter is
                    // removed above, then hands the URL to the shared handler.
                    val launchUrl = pushUrl.replace("browser=external&", "", false).replace("browser=external", "", false).removeSuffix("&").removeSuffix("?")
                    BaseActivity.handleUrl(this, launchUrl)
                } else {
                    // Any other notice, including one whose URL was cleared, shows the top page.
                    requestCode = 2
                    showContent(null)
                }
                // Runs after every notice branch. noticeData is then cleared, so the next resume
                // takes the normal load path.
                updateTabIcons()
                noticeData = null
            }
        } else {
            // Location and a pending barcode are handled only with both a stored login token and a
            // logged-in state.
            if (StringUtils.isNotEmpty(AppUtils.getLoginToken(this)) && NetworkUtils.isLoggedIn) {
                if (!locationRequested) {
                    locationRequested = true
                    val sessionInfo = BasicInfoLoader.load(this)
                    val locationEnabled = sessionInfo?.basicData?.locationFlag
                    if (StringUtils.isEqual("1", locationEnabled)) {
                        val task = LocationTask(this, this, this).also { locationTask = it }
                        task.prepare()
                        if (task.canRequest()) {
                            task.request()
                        }
                    }
                }
                // The pending barcode flag is cleared after the barcode screen is started, so that
                // screen opens once per request.
                if (NetworkUtils.pendingBarcode) {
                    startSubActivity(8, null)
                    NetworkUtils.pendingBarcode = false
                }
            }
            // Codes below 2 are lifted to 2, so the top page is the default.
            if (requestCode < 2) {
                requestCode = 2
            }
            startDataLoad()
            // The page is reloaded unless a task is already pending with no login token. It is
            // also skipped when any WebPageFragment already sits on its index page.
            if (!fragmentPending || StringUtils.isNotEmpty(AppUtils.getLoginToken(this))) {
                var loadPage = true
                for (fragment in supportFragmentManager.fragments.filterIsInstance(WebPageFragment::class.java)) {
                    if (fragment.isOnIndexPage) {
                        loadPage = false
                        break
                    }
                }
                if (loadPage) {
                    showContent(null)
                }
            }
            val lp = window.attributes
            // A brightness of exactly 1.0 is applied once and then reset to -1. Any other value
            // resets the window to the system setting, since -1.0 means no override.
            if (screenBrightness == 1.0f) {
                lp.screenBrightness = screenBrightness
                screenBrightness = -1.0f
            } else {
                lp.screenBrightness = -1.0f
            }
            window.attributes = lp
        }
    }

    /**
     * Draws the side menu header from the current rank value, member id, rank period and app
     * version. It also resets four menu label icons, so it must run before any code that changes
     * those icons.
     */
    fun updateLoginHeader() {
        val welcomeLabel = findViewById<TextView>(2131296763)
        val statusStatus = findViewById<TextView>(2131296779)
        val statusImage = findViewById<ImageView>(2131296903)
        val statusStatusLevelLeft = findViewById<ImageView>(2131297048)
        val statusLayout = findViewById<LinearLayout>(2131296748)
        val statusOrnament = findViewById<ImageView>(2131296747)
        val colorNormal = ContextCompat.getColor(this, 2131099685)
        var isLoggedIn = false
        // Values "1" to "4" each pick a matching background, rank image and level image. Any other
        // value, null included, leaves isLoggedIn false and takes the default block below.
        when (WebHelper.postalCode) {
            "1" -> {
                isLoggedIn = true
                welcomeLabel?.setTextColor(colorNormal)
                statusLayout?.setBackgroundResource(2131231103)
                statusLayout?.visibility = View.VISIBLE
                statusImage?.setImageResource(2131231095)
                statusImage?.visibility = View.VISIBLE
                statusStatusLevelLeft?.setImageResource(2131230964)
                statusStatusLevelLeft?.visibility = View.VISIBLE
                statusOrnament?.setImageResource(2131230982)
                statusOrnament?.visibility = View.VISIBLE
                setLoginViewsVisible(true)
            }
            "2" -> {
                isLoggedIn = true
                welcomeLabel?.setTextColor(colorNormal)
                statusLayout?.setBackgroundResource(2131231104)
                statusLayout?.visibility = View.VISIBLE
                statusImage?.setImageResource(2131231096)
                statusImage?.visibility = View.VISIBLE
                statusStatusLevelLeft?.setImageResource(2131230965)
                statusStatusLevelLeft?.visibility = View.VISIBLE
                statusOrnament?.setImageResource(2131230982)
                statusOrnament?.visibility = View.VISIBLE
                setLoginViewsVisible(true)
            }
            "3" -> {
                isLoggedIn = true
                welcomeLabel?.setTextColor(colorNormal)
                statusLayout?.setBackgroundResource(2131231105)
                statusLayout?.visibility = View.VISIBLE
                statusImage?.setImageResource(2131231097)
                statusImage?.visibility = View.VISIBLE
                statusStatusLevelLeft?.setImageResource(2131230966)
                statusStatusLevelLeft?.visibility = View.VISIBLE
                statusOrnament?.setImageResource(2131230982)
                statusOrnament?.visibility = View.VISIBLE
                setLoginViewsVisible(true)
            }
            "4" -> {
                isLoggedIn = true
                welcomeLabel?.setTextColor(colorNormal)
                statusLayout?.setBackgroundResource(2131231106)
                statusLayout?.visibility = View.VISIBLE
                statusImage?.setImageResource(2131231098)
                statusImage?.visibility = View.VISIBLE
                statusStatusLevelLeft?.setImageResource(2131230967)
                statusStatusLevelLeft?.visibility = View.VISIBLE
                statusOrnament?.setImageResource(2131230982)
                statusOrnament?.visibility = View.VISIBLE
                setLoginViewsVisible(true)
            }
        }
        // The default look keeps the first background but hides the rank images and the three
        // extra header views.
        if (!isLoggedIn) {
            welcomeLabel?.setTextColor(colorNormal)
            statusLayout?.setBackgroundResource(2131231103)
            statusLayout?.visibility = View.VISIBLE
            statusImage?.visibility = View.GONE
            statusStatusLevelLeft?.visibility = View.GONE
            statusOrnament?.setImageResource(2131230982)
            statusOrnament?.visibility = View.VISIBLE
            setLoginViewsVisible(false)
        }
        // Each call puts back the default left icons of these four labels. The notice label
        // 2131296761 is not among them, so its campaign icon is kept.
        val menuIconNotification = ContextCompat.getDrawable(this, 2131230936)
        findViewById<TextView>(2131296770)!!.setCompoundDrawablesWithIntrinsicBounds(menuIconNotification, null, null, null)
        val menuIconCampaign = ContextCompat.getDrawable(this, 2131230940)
        findViewById<TextView>(2131296755)!!.setCompoundDrawablesWithIntrinsicBounds(menuIconCampaign, null, null, null)
        val menuIconStage = ContextCompat.getDrawable(this, 2131230938)
        findViewById<TextView>(2131296750)!!.setCompoundDrawablesWithIntrinsicBounds(menuIconStage, null, null, null)
        val menuIconSpend = ContextCompat.getDrawable(this, 2131230960)
        findViewById<TextView>(2131296766)!!.setCompoundDrawablesWithIntrinsicBounds(menuIconSpend, null, null, null)
        if (welcomeLabel != null) {
            val memberId = WebHelper.memberId
            val memberIdDisplay = if (memberId != null) {
                // Only the first two characters are shown, followed by three asterisks. For
                // example, "ab" pads to "ab***" and shows "ab***", "1234567" shows "12***", and an
                // empty id pads to "*****". A null id gives "*****" without formatting.
                val padded = if (memberId.length < 5) memberId + "*".repeat(5 - memberId.length) else memberId
                getString(2131820988, padded.substring(0, 2) + "*".repeat(3))
            } else {
                "*".repeat(5)
            }
            welcomeLabel.text = memberIdDisplay
        }
        welcomeLabel?.visibility = View.VISIBLE
        val statusColor = ContextCompat.getColor(this, 2131100470)
        if (statusStatus != null) {
            val sessionInfo = BasicInfoLoader.load(this)
            // Loads stored session info on each call; if it or its data is missing, the text
            // becomes null.
            statusStatus.text = sessionInfo?.basicData?.rankPeriod
        }
        statusStatus?.setTextColor(statusColor)
        statusStatus?.visibility = View.VISIBLE
        val relationshipLabel = findViewById<TextView>(2131296751)
        if (relationshipLabel != null) {
            relationshipLabel.text = getString(2131820584, WebHelper.appVersion)
        }
        relationshipLabel?.visibility = View.VISIBLE
    }

    /**
     * Shows or hides the three views on the right of the header together; updateLoginHeader passes
     * true only for a recognised rank.
     */
    fun setLoginViewsVisible(show: Boolean) {
        val statusStatusLevelRight = findViewById<ImageView>(2131296775)
        val statusStatusInfo = findViewById<TextView>(2131296777)
        val statusArrow = findViewById<ImageView>(2131296776)
        val visibility = if (show) View.VISIBLE else View.GONE
        statusStatusLevelRight?.visibility = visibility
        statusStatusInfo?.visibility = visibility
        statusArrow?.visibility = visibility
    }

    fun startDataLoad() {
        // Without a login token or logged-in state, no status load runs and showContent decides
        // what to show.
        if (!StringUtils.isEmpty(AppUtils.getLoginToken(this)) && NetworkUtils.isLoggedIn) {
            if (NetworkUtils.refreshBusy) {
                // While a refresh is busy, the retry is posted after 100 ms instead of loading
                // now.
                uiHandler.postDelayed(refreshRunnable, 100L)
            } else {
                // Clears every pending callback on the handler, including an earlier delayed
                // retry, so only one load starts.
                uiHandler.removeCallbacksAndMessages(null)
                val args = Bundle()
                val sessionInfo = BasicInfoLoader.load(this)
                // The server gets the last notice display date, which handleLoadResult later
                // compares against the returned title.
                args.putString("info_last_dsp_dt", sessionInfo?.basicData?.lastInfoDisplayDate)
                // The error fallback is armed only when no page task is pending.
                retryOnError = !fragmentPending
                startLoader(9, args, this)
            }
        } else {
            showContent(null)
        }
    }

    /**
     * Image level 2 marks the selected tab and 0 an unselected one. The tabs' click listeners are
     * set or cleared from the NetworkUtils disable flags on each call.
     */
    fun updateTabIcons() {
        val bottomTabCampaign = findViewById<ImageView>(2131296373)
        bottomTabCampaign?.setImageLevel(if (2 == requestCode) 2 else 0)
        val bottomTabPointHistory = findViewById<ImageView>(2131296374)
        // Selection needs code 66 and coupon list enabled, while the listener follows the separate
        // couponTabDisabled flag.
        bottomTabPointHistory?.setImageLevel(if (66 == requestCode && !NetworkUtils.couponListDisabled) 2 else 0)
        if (!NetworkUtils.couponTabDisabled) {
            bottomTabPointHistory?.setOnClickListener(this)
        } else {
            bottomTabPointHistory?.setOnClickListener(null)
        }
        val railwayHistory = findViewById<ImageView>(2131296377)
        // A listener is added first when none exists, then replaced or cleared by the
        // pointUseDisabled check, so a disabled tab ends with no listener.
        val hasListener = railwayHistory?.hasOnClickListeners()!!
        if (!hasListener) {
            railwayHistory.setOnClickListener(this)
        }
        // Codes 17, 35 and 36 all select this tab.
        railwayHistory.setImageLevel(if ((17 == requestCode || 35 == requestCode || 36 == requestCode) && !NetworkUtils.pointUseDisabled) 2 else 0)
        if (!NetworkUtils.pointUseDisabled) {
            railwayHistory.setOnClickListener(this)
        } else {
            railwayHistory.setOnClickListener(null)
        }
        val challenge = findViewById<ImageView>(2131296378)!!
        val hasNewChallenge = StringUtils.isEqual("1", homeStatus?.summary)
        // Pages in contentPageCodes give level 3 with a new challenge and 2 without; other pages
        // give 1 or 0. For example, requestCode 4 with summary "1" gives 3, and requestCode 2 with
        // summary "1" gives 1.
        challenge?.setImageLevel(when {
            contentPageCodes.indexOf(requestCode) >= 0 -> {
                if (hasNewChallenge) 3 else 2
            }
            hasNewChallenge -> 1
            else -> 0
        })
        challenge.setOnClickListener(this)
        val pointReward = findViewById<ImageView>(2131296376)
        val pointRewardListeners = pointReward?.hasOnClickListeners()!!
        if (!pointRewardListeners) {
            pointReward.setOnClickListener(this)
        }
        // This tab stays clickable in every case, with codes 18 and 19 selecting it.
        pointReward.setImageLevel(if (18 == requestCode || 19 == requestCode) 2 else 0)
        pointReward.setOnClickListener(this)
        val pointSpend = findViewById<ImageView>(2131296375)
        val pointSpendListeners = pointSpend?.hasOnClickListeners()!!
        if (!pointSpendListeners) {
            pointSpend.setOnClickListener(this)
        }
        pointSpend.setImageLevel(if (10 == requestCode && !NetworkUtils.pointLogDisabled) 2 else 0)
        if (!NetworkUtils.pointLogDisabled) {
            pointSpend.setOnClickListener(this)
        } else {
            pointSpend.setOnClickListener(null)
        }
        val jrepointCard = findViewById<ImageView>(2131296379)
        val jrepointCardListeners = jrepointCard?.hasOnClickListeners()!!
        if (!jrepointCardListeners) {
            jrepointCard.setOnClickListener(this)
        }
        // The card tab follows messageDisabled, the same flag as the message menu row, and both
        // open the message list on click.
        jrepointCard.setImageLevel(if (11 == requestCode && !NetworkUtils.messageDisabled) 2 else 0)
        if (!NetworkUtils.messageDisabled) {
            jrepointCard.setOnClickListener(this)
        } else {
            jrepointCard.setOnClickListener(null)
        }
    }

    /**
     * Used for menu rows whose label shows only a right arrow. An enabled row keeps any existing
     * listener, and a disabled row loses it and takes the second text colour.
     */
    fun setMenuItemEnabled(enabled: Boolean, menuItem: RelativeLayout?, labelView: TextView?) {
        if (enabled) {
            val hasListener = menuItem?.hasOnClickListeners()!!
            if (!hasListener) {
                menuItem?.setOnClickListener(this)
            }
            labelView?.setTextColor(ContextCompat.getColor(this, 2131100390))
        } else {
            menuItem?.setOnClickListener(null)
            labelView?.setTextColor(ContextCompat.getColor(this, 2131100391))
        }
        // Runs whether enabled or not, and also clears the label's left, top and bottom drawables.
        val arrowDrawable = ContextCompat.getDrawable(this, 2131230952)
        labelView?.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDrawable, null)
    }

    /**
     * Same enabling rules as setMenuItemEnabled but leaves the label's compound drawables
     * untouched, so left icons set elsewhere stay.
     */
    fun setMenuRowEnabled(enabled: Boolean, menuItem: RelativeLayout?, labelView: TextView?) {
        if (enabled) {
            val hasListener = menuItem?.hasOnClickListeners()!!
            if (!hasListener) {
                menuItem?.setOnClickListener(this)
            }
            labelView?.setTextColor(ContextCompat.getColor(this, 2131100390))
        } else {
            menuItem?.setOnClickListener(null)
            labelView?.setTextColor(ContextCompat.getColor(this, 2131100391))
        }
    }

    fun showContent(loadData: Bundle?) {
        // Brightness is reset whenever a page is requested, even when the request is then skipped.
        resetScreenBrightness()
        val previousMode = screenMode
        val currentCode = requestCode
        // Asking for the page already shown does nothing, except for 18, 19 and 66, which reload
        // each time. Tab clicks set screenMode to -1 first, so they are never skipped.
        if (previousMode == currentCode) {
            if (currentCode != 18 && currentCode != 19 && currentCode != 66) {
                return
            }
        } else if (currentCode == 90 || currentCode == 91) {
            requestCode = 2
            updateTabIcons()
            requestCode = currentCode
            return
        }
        updateTabIcons()
        val containerId: Int
        val url: String?
        val checkinFragment = supportFragmentManager.findFragmentById(2131296502) as CheckinFragment
        // Every shown page resets the check-in fragment, even pages in other containers.
        checkinFragment.resetState()
        when (requestCode) {
            2 -> {
                containerId = 2131296507
                // A held tab URL wins over the default top page once. The via parameter and
                // trailing separators are stripped as in onResumeHook, and pendingUrl is emptied.
                url = if (pendingUrl?.length != 0) {
                    val savedUrl = pendingUrl
                    pendingUrl = ""
                    val withoutLoginParam = savedUrl?.let { it.replace("via=login&", "", false) }
                    val withoutVia = withoutLoginParam?.let { it.replace("via=login", "", false) }
                    val withoutAmpersand = withoutVia?.let { it.removeSuffix("&") }
                    val targetUrl = withoutAmpersand?.let { it.removeSuffix("?") }
                    checkinFragment.resetState()
                    targetUrl
                } else {
                    "https://www2.rewards.example/member/app-top/?nolocation=1"
                }
            }
            3 -> {
                containerId = 2131296507
                url = "https://www2.rewards.example/member/app-top/?tab=campaign&nolocation=1"
            }
            66 -> {
                containerId = 2131296507
                url = "https://www2.rewards.example/member/app-coupon/"
            }
            17 -> {
                containerId = 2131296507
                url = "https://www2.rewards.example/member/app-suica/"
            }
            18 -> {
                containerId = 2131296507
                url = "https://www2.rewards.example/member/point/append/"
            }
            19 -> {
                containerId = 2131296507
                url = "https://www2.rewards.example/member/point/spend/"
            }
            4 -> {
                containerId = 2131296507
                url = "https://www2.rewards.example/member/app-challenge/"
            }
            5 -> {
                // Check-in state is kept only when returning from check-in; otherwise the station,
                // location and load flags start over.
                if (!checkinFragment.returningFromCheckin) {
                    checkinFragment.loadedStationId = null
                    checkinFragment.locationRequested = false
                    checkinFragment.refreshScheduled = false
                    checkinFragment.pageLoaded = false
                    checkinFragment.useStationLocation = false
                }
                // Codes 5, 74 and 76 use native containers with no URL, so they take the first
                // branch below.
                containerId = 2131296502
                url = null
            }
            74 -> {
                containerId = 2131296504
                url = null
            }
            76 -> {
                containerId = 2131296506
                url = null
            }
            else -> {
                containerId = 2131296507
                url = "https://www2.rewards.example/member/app-top/?nolocation=1"
            }
        }
        // An empty URL posts a state 1 task that shows the container, passing loadData or an empty
        // Bundle as extras.
        if (StringUtils.isEmpty(url)) {
            val fm = messageHandler
            val state = fm?.let { FragmentTask(this) }!!
            state.state = 1
            state.containerId = containerId
            state.containerIds = fragmentContainerIds
            state.finished = true
            state.extras = Bundle()
            if (loadData != null) {
                state.extras = loadData
            }
            postDialog(state)
            fragmentPending = true
        } else if (NetworkUtils.isLoggedIn) {
            val fm = messageHandler
            val state = fm?.let { FragmentTask(this) }
            if (state != null) {
                state.state = 3
                state.containerId = containerId
                state.containerIds = fragmentContainerIds
                state.url = url
            }
            postDialog(state)
            fragmentPending = true
        } else {
            checkLoginState("")
        }
        // Codes 5 and 74 do not update screenMode. For example, after showing page 2 then 5, a
        // later request for 2 compares equal to screenMode and is skipped unless screenMode was
        // reset.
        if (requestCode != 5 && requestCode != 74) {
            screenMode = requestCode
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, and the
        // location task is created on demand before it resumes.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The task is created only when missing, so one made in onResumeHook is reused.
            if (requestCode == 12345) {
                if (locationTask == null) {
                    locationTask = LocationTask(this, this, this)
                }
                locationTask?.request()
            }
        }
    }

    public override fun onBackKey() {
        // With no side menu, or with its content scrolled back to 0, the menu counts as closed.
        val sideMenuClosed = sideMenu?.let {
            val content = it.contentView
            content != null && content.scrollX == 0
        } ?: true
        // An open side menu is closed and the back key goes no further.
        if (!sideMenuClosed) {
            sideMenu?.close()
            return
        }
        // Starts the home screen instead of finishing, so this activity stays in its task.
        val backIntent = Intent(Intent.ACTION_MAIN)
        backIntent.addCategory(Intent.CATEGORY_HOME)
        backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        startActivity(backIntent)
    }

    /**
     * Only an AuthException reaches the default error handling. Error "8100" falls back to the web
     * view once while retryOnError is set; any other exception, and null, is dropped here without
     * display.
     */
    override fun showError(exceptionInfo: Exception?) {
        if (exceptionInfo != null) {
            if (exceptionInfo is AuthException) {
                super.showError(exceptionInfo)
            } else if (StringUtils.isEqual(exceptionInfo.message, "8100") && retryOnError) {
                retryOnError = false
                loadWebView(true)
            }
        }
    }

    public override fun onRequestCode(code: Int) {
        // Clears fragmentPending before the code is handled.
        fragmentPending = false
        var resolvedCode = code
        // When the current page is 8, or below 2 with a login token, the page becomes 2 and the
        // given code is replaced by 100. For example, code 3 with requestCode 8 shows the top page
        // instead of opening settings.
        if (8 == requestCode || (2 > requestCode && StringUtils.isNotEmpty(AppUtils.getLoginToken(this)))) {
            requestCode = 2
            resolvedCode = 100
        }
        when (resolvedCode) {
            2 -> {
                // Code 2 stores settingFlag "1" before opening sub-activity 80.
                val sessionInfo = BasicInfoLoader.load(this)
                val basicData = sessionInfo?.basicData!!
                basicData.settingFlag = "1"
                sessionInfo!!.saveBasic(this, basicData)
                startSubActivity(80, null)
            }
            3 -> {
                val settingsExtras = HashMap<String, String>()
                settingsExtras["appsetting"] = "1"
                startSubActivity(85, settingsExtras)
            }
            // Codes other than 2, 3 and 100 do nothing.
            100 -> showContent(null)
        }
    }

    override fun onDebouncedClick(v: View?) {
        // Any click while logged out resets the request counter and goes to the login check,
        // without closing the menu or acting on the view.
        if (!NetworkUtils.isLoggedIn) {
            if (NetworkUtils.requestCount != 0) {
                NetworkUtils.requestCount = 0
            }
            checkLoginState("")
            return
        }
        // An open side menu is closed before the click is handled, so each action runs with the
        // menu shut.
        val sideMenuClosed = sideMenu?.let {
            val content = it.contentView
            content != null && content.scrollX == 0
        }!!
        if (!sideMenuClosed) {
            sideMenu?.close()
        }
        val fragment = supportFragmentManager.findFragmentById(2131296502) as CheckinFragment
        when (v?.id) {
            // Sets the flag only; the startDataLoad at the end starts the load whose result opens
            // the menu or checks login.
            2131296372 -> {
                needsReload = true
            }
            2131296373 -> {
                logMenu(2131820801, 2131820848, 2131820807)
                // Tab clicks reset screenMode to -1, so showContent never skips them as a repeat
                // of the shown page.
                screenMode = -1
                requestCode = 2
                fragment.resetState()
                showContent(null)
            }
            2131296374 -> {
                screenMode = -1
                logMenu(2131820801, 2131820845, 2131820804)
                requestCode = 66
                fragment.resetState()
                showContent(null)
            }
            2131296375 -> {
                // This tab opens the point log through the shared URL handler and does not change
                // requestCode.
                screenMode = -1
                BaseActivity.handleUrl(this, "https://www2.rewards.example/member/app-pointlog/")
            }
            2131296376 -> {
                screenMode = -1
                logMenu(2131820801, 2131820846, 2131820805)
                requestCode = 18
                fragment.resetState()
                showContent(null)
            }
            2131296377 -> {
                screenMode = -1
                logMenu(2131820801, 2131820847, 2131820806)
                requestCode = 17
                fragment.resetState()
                showContent(null)
            }
            2131296378 -> {
                screenMode = -1
                logMenu(2131820801, 2131820844, 2131820803)
                requestCode = 4
                fragment.resetState()
                showContent(null)
            }
            2131297041 -> {
                logMenu(2131820801, 2131820825, 2131820785)
                BaseActivity.handleUrl(this, "https://www2.rewards.example/point/stage/")
            }
            2131296639 -> {
                logMenu(2131820801, 2131820837, 2131820797)
                BaseActivity.handleUrl(this, "https://www2.rewards.example/mypage/point-service/")
            }
            2131296632 -> {
                logMenu(2131820801, 2131820819, 2131820779)
                BaseActivity.handleUrl(this, "https://www2.rewards.example/member/app-point-service/")
            }
            2131296628 -> {
                logMenu(2131820801, 2131820816, 2131820776)
                startSubActivity(80, null)
            }
            2131296636 -> {
                logMenu(2131820801, 2131820830, 2131820790)
                BaseActivity.handleUrl(this, "https://www2.rewards.example/member/app-information/list/")
                // Marks the newest notice as seen.
                val sessionInfo = BasicInfoLoader.load(this)
                val lastDsp = sessionInfo?.basicData?.lastInfoDisplayDate
                val currentStatus = homeStatus?.title
                // Uses the same comparison as handleLoadResult, so the title is stored only when
                // it is newer. The next load then clears the campaign mark.
                if (StringUtils.compare(StringUtils.defaultIfEmpty(lastDsp ?: "", "0"), StringUtils.defaultIfEmpty(currentStatus ?: "", "0")) < 0) {
                    val latestTitle = homeStatus?.title
                    val sessionInfo2 = BasicInfoLoader.load(this)
                    val basicData = sessionInfo2?.basicData!!
                    basicData.lastInfoDisplayDate = latestTitle
                    sessionInfo2!!.saveBasic(this, basicData)
                }
            }
            2131296645 -> {
                logMenu(2131820801, 2131820831, 2131820791)
                BaseActivity.handleUrl(this, "https://www2.rewards.example/member/app-suica-charge/order-input/")
            }
            2131296646 -> {
                logMenu(2131820801, 2131820823, 2131820783)
                BaseActivity.handleUrl(this, "https://www2.rewards.example/member/app-suica-green/order-input/")
            }
            2131296647 -> {
                logMenu(2131820801, 2131820836, 2131820796)
                BaseActivity.handleUrl(this, "https://www2.rewards.example/point/spend/rewards-card/")
            }
            2131296641 -> {
                logMenu(2131820801, 2131820824, 2131820784)
                BaseActivity.handleUrl(this, "https://www2.rewards.example/item/list/")
            }
            2131296635 -> {
                logMenu(2131820801, 2131820821, 2131820781)
                BaseActivity.handleUrl(this, "https://www2.rewards.example/member/app-family/")
            }
            2131296643 -> {
                logMenu(2131820801, 2131820833, 2131820793)
                BaseActivity.handleUrl(this, "https://www2.rewards.example/member/app-progress-railway/")
            }
            2131296629 -> {
                logMenu(2131820801, 2131820834, 2131820794)
                BaseActivity.handleUrl(this, "https://www2.rewards.example/member/app-progress-shopping/")
            }
            2131296644 -> {
                logMenu(2131820801, 2131820826, 2131820786)
                BaseActivity.handleUrl(this, "https://www2.rewards.example/member/progress-stage/")
            }
            2131296634 -> {
                logMenu(2131820801, 2131820820, 2131820780)
                // Unlike the coupon tab, this row keeps screenMode. Page 66 is exempt from the
                // repeat skip, so it still reloads.
                requestCode = 66
                showContent(null)
            }
            2131296630 -> {
                logMenu(2131820801, 2131820817, 2131820777)
                BaseActivity.handleUrl(this, "https://www2.rewards.example/member/app-campaigncode/")
            }
            2131296631 -> {
                logMenu(2131820801, 2131820818, 2131820778)
                BaseActivity.handleUrl(this, "https://www2.rewards.example/member/entrylog/")
            }
            2131296649 -> {
                logMenu(2131820801, 2131820839, 2131820799)
                BaseActivity.handleUrl(this, "https://www2.rewards.example/point/first/")
            }
            2131296642 -> {
                logMenu(2131820801, 2131820822, 2131820782)
                BaseActivity.handleUrl(this, "https://faq.rewards.example/")
            }
            2131296648 -> {
                logMenu(2131820801, 2131820838, 2131820798)
                val welcomeIntent = Intent(this, FirstActivity::class.java)
                welcomeIntent.putExtra("call_from", 1)
                startActivity(welcomeIntent)
            }
            2131296638 -> {
                logMenu(2131820801, 2131820835, 2131820795)
                BaseActivity.handleUrl(this, "https://www2.rewards.example/agreement/")
            }
            2131296640 -> {
                logMenu(2131820801, 2131820832, 2131820792)
                BaseActivity.handleUrl(this, "http://www.railway.example/site/privacy.html")
            }
            2131296633 -> {
                logMenu(2131820801, 2131820827, 2131820787)
                BaseActivity.handleUrl(this, "https://www2.rewards.example/license/")
            }
            // The message menu row and the card tab share this action.
            2131296627, 2131296379 -> {
                logMenu(2131820801, 2131820829, 2131820789)
                BaseActivity.handleUrl(this, "https://www2.rewards.example/member/message/list/")
            }
            2131296637 -> {
                logMenu(2131820801, 2131820828, 2131820788)
                // Asks for confirmation in a dialog. The positive label reuses the title string,
                // and each button is added only when its label is non-empty.
                val positiveListener = PositiveClickListener(0, this)
                val cancelListener = CancelClickListener(0)
                val title = getString(2131820913)
                val message = getString(2131820914)
                val positiveButton = getString(2131820913)
                val negativeButton = getString(2131820635)
                val alertDialog = AlertDialogFragment()
                alertDialog.title = title
                alertDialog.message = message
                if (StringUtils.isNotEmpty(positiveButton)) {
                    alertDialog.positiveLabel = positiveButton
                    alertDialog.positiveListener = positiveListener
                }
                if (StringUtils.isNotEmpty(negativeButton)) {
                    alertDialog.negativeLabel = negativeButton
                    alertDialog.negativeListener = cancelListener
                }
                val dialogTask = FragmentTask(this)
                dialogTask.beginRequest(alertDialog)
                postDialog(dialogTask)
                // Returns so that the confirmation dialog does not also trigger a status reload.
                return
            }
            2131296768 -> {
                needsReload = false
            }
        }
        // Every other click ends with a status reload, so badges and menu state follow each
        // action.
        startDataLoad()
    }

    /**
     * Logs one analytics event named by the analysis string. Its single parameter key is the
     * header string and its value is the menu string. Every call in this activity passes
     * 2131820801 as header, so all events share one key.
     */
    private fun logMenu(header: Int, menu: Int, analysis: Int) {
        val headerText = getString(header)
        val content = getString(menu)
        val bodyMap = mapOf(Pair(headerText, content))
        val name = getString(analysis)
        val analytics = FirebaseAnalyticsHolder.getAnalytics()
        val logMap = Bundle().apply {
            bodyMap.forEach { (k, v) ->
                putString(k, v)
            }
        }
        analytics.logEvent(name, logMap)
    }

    // Sends the member to the login screen, keeping the URL to open after login.
    fun requestLogin(targetUrl: String?) {
        startLoginActivityWithNotice(targetUrl)
    }

    /**
     * Ids wired up by setupUi, and the container set given to every FragmentTask.
     */
    companion object {
        /**
         * Tabs 2131296375 and 2131296379 are not here; they get their listeners only in
         * updateTabIcons.
         */
        val tabButtonIds: List<Int> = listOf(2131296373, 2131296374, 2131296377, 2131296378, 2131296376)
        /**
         * Passed as containerIds with each FragmentTask posted by showContent.
         */
        val fragmentContainerIds: IntArray = intArrayOf(2131296507, 2131296502, 2131296504, 2131296506)
        /**
         * Rows 2131297041 and 2131296637 are not passed to either enable method, so they keep this
         * listener. Row 2131296635 is missing from this list and becomes clickable only through
         * setMenuItemEnabled after a status load.
         */
        val menuRowIds: List<Int> = listOf(2131297041, 2131296639, 2131296632, 2131296628, 2131296636, 2131296645, 2131296646, 2131296647, 2131296641, 2131296643, 2131296629, 2131296644, 2131296634, 2131296630, 2131296631, 2131296649, 2131296642, 2131296648, 2131296638, 2131296640, 2131296633, 2131296637, 2131296627)
    }
}
