/*
 * Routes a WebView's navigations and page events to app screens, with behaviour chosen by the
 * integer mode given at construction. Each mode casts owner to one host type: 0 to
 * WebMainFragment, 1 to BarcodeFragment, 2 to CheckinFragment in handleUrl, 3 to
 * EventCheckinFragment, 4 to SecretCheckInFragment, and other modes reaching handleUrl to
 * FirstActivity, so a mismatched owner throws ClassCastException at the first cast. Navigation
 * requests go through shouldOverrideUrlLoading, which handles custom-scheme hosts and known site
 * URLs itself and otherwise defers to handleUrl, whose true result means the URL was consumed
 * rather than loaded. The page start, finish and error callbacks run JavaScript and flip flags on
 * the host. In mode 0 the host's reviewFlag and the stored basicData reviewFlag together gate the
 * in-app review prompt that requestReview starts.
 */
package app.base

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import app.crypto.BasicInfoLoader
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.auth.BarcodeFragment
import app.crypto.StationLocationCache
import app.checkin.SecretCheckInFragment
import com.google.android.play.core.review.ReviewManagerFactory
import app.data.SampleRecord
import location.CoordinateUtils
import jp.co.evvario.jrepoint.controller.MainActivity
import jp.co.evvario.jrepoint.controller.SubActivity
import jp.co.evvario.jrepoint.controller.WebMainFragment
import jp.co.evvario.jrepoint.controller.checkin.CheckinFragment
import jp.co.evvario.jrepoint.controller.checkin.EventCheckinFragment
import jp.co.evvario.jrepoint.controller.checkin.QrScannerActivty
import jp.co.evvario.jrepoint.controller.welcome.FirstActivity
import listener.ReviewFlowListener
import app.network.NetworkUtils
import app.network.ScreenPage
import app.network.WebHelper
import util.StringUtils
import util.UrlMatcher
import java.util.Objects

/**
 * Client to be used with a WebView to allow WebView to display web pages, not opening
 * the URL in a browser.
 */
class UrlLoadingClient(val mode: Int, val owner: Any) : WebViewClient() {

    /* ↓ WebViewClient - Overridden Methods                                    */
    /*---------------------------------------------------------------------*/
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, e: WebResourceError?) {
        // Only mode 0 reacts to errors beyond the default handling, and only for failures on the
        // app top page.
        when(mode){
            0 -> {
                super.onReceivedError(view, request, e)
                Objects.toString(e?.description)
                // With no request or no URL, failingUrl is null, the safe call below yields null,
                // and true == null is false, so nothing is retried.
                val failingUrl = if(request?.url != null) request.url.toString() else null
                if (true == failingUrl?.contains("/member/app-top/")) {
                    val parent = owner as WebMainFragment
                    // The no-argument Handler posts to the calling thread's looper; DelayedTask(1,
                    // parent) runs 200 ms later, while checkAuthAndLoad(null) runs at once before
                    // it.
                    Handler().postDelayed(DelayedTask(1, parent), 200)
                    parent.checkAuthAndLoad(null)
                }
            }
            else -> {
                super.onReceivedError(view, request, e)
            }
        }
    }

    /**
     * String overload of the same callback, which WebView still calls on older Android versions;
     * modes 0, 2 and 5 return handleUrl's verdict, the rest defer to the default.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        return when(mode){
            0 -> {
                val parent = owner as WebMainFragment
                // While the host's reviewFlag is "1", every URL except a close URL is swallowed so
                // the page stays put; unlike the request overload this path never writes the
                // stored flag.
                if(StringUtils.isEqual(parent.reviewFlag, "1") && !isCloseUrl(url)){
                    if(!StringUtils.isEqual("1", BasicInfoLoader.load(parent.requireContext())?.basicData?.reviewFlag)) {
                        requestReview()
                    }
                    return true
                }
                handleUrl(url)
            }
            // Mode 5 reaches handleUrl's else branch, so its owner has to be a FirstActivity.
            2 -> { handleUrl(url) }
            5 -> { handleUrl(url) }
            else -> { super.shouldOverrideUrlLoading(view, url) }
        }
    }

    /**
     * Main routing entry: a true result stops the WebView from loading the URL, false or the
     * default result lets it load.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return when(mode){
            0 -> {
                Objects.toString(request?.url)
                // A null request makes the safe call yield null, and toString on it gives the text
                // "null", which matches none of the branches below.
                val url = request?.url.toString()
                val uri = Uri.parse(url)
                val parent = owner as WebMainFragment
                // Same review gate as the String overload, but once the stored flag reads "1" the
                // URL falls through to normal routing instead of being swallowed.
                if(StringUtils.isEqual(parent.reviewFlag, "1") && !isCloseUrl(url)){
                    if(!StringUtils.isEqual("1", BasicInfoLoader.load(parent.requireContext())?.basicData?.reviewFlag)) {
                        requestReview()
                        val context = parent.requireContext()
                        val cache = BasicInfoLoader.load(context)
                        // !! throws when there is no stored basicData. The flag is saved after
                        // the review is requested, as requestReview skips a stored flag.
                        val basicData = cache?.basicData!!
                        basicData.reviewFlag = "1"
                        cache.saveBasic(context, basicData)
                        return true
                    }
                }
                // Dial and mail links go to the system apps; the page is reloaded and the method
                // returns true at the end of the branch chain.
                if (url.startsWith("tel:")) {
                    parent.startActivity(Intent(Intent.ACTION_DIAL, uri))
                    parent.webView?.reload()

                } else if (url.startsWith("mailto:")) {
                    parent.startActivity(Intent(Intent.ACTION_SENDTO, uri))
                    parent.webView?.reload()
                } else if (url.startsWith("rewardsapp://top_campaign_tab")) {
                    // The campaign tab is refreshed only when the host's current page fails
                    // isPageAllowed; otherwise the URL is consumed with no action.
                    if (!parent.isPageAllowed(parent.currentPage)) {
                        parent.refreshCampaign(null)
                    }
                } else if (url.startsWith("rewardsapp://checkIn")) {
                    // When NetworkUtils.isLoginRequired is false the login screen is started with
                    // this URL; when it is true and the host sits in a MainActivity, content is
                    // shown with request code 5 and an empty station_cd.
                    if(!NetworkUtils.isLoginRequired) {
                        parent.baseActivity?.startLoginActivityWithNotice(url)
                    } else {
                        val activity = parent.baseActivity
                        if (activity != null && activity is MainActivity) {
                            activity.requestCode = 5
                            val bundle = Bundle()
                            bundle.putString("station_cd", "")
                            activity.showContent(bundle)
                        }
                    }
                } else if (url.startsWith("rewardsapp://member/app-collection/")) {
                    // Same login split as the checkIn branch; the true side refreshes the check-in
                    // fragment instead of showing content.
                    if(!NetworkUtils.isLoginRequired) {
                        parent.baseActivity?.startLoginActivityWithNotice(url)
                    } else {
                        parent.baseActivity?.refreshCheckinFragment()
                    }
                } else if (handleUrl(url)) {
                } else {
                    return super.shouldOverrideUrlLoading(view, request)
                }
                true
            }
            // Barcode screen: every branch ends in true, so in this mode the WebView never loads a
            // navigation itself.
            1 -> {
                val url = request?.url.toString()
                val barcode = owner as BarcodeFragment
                // reloadSuppressed is cleared on every navigation in this mode, whichever branch
                // follows.
                barcode.reloadSuppressed = false
                val uri = Uri.parse(url)
                // Missing query parameters get defaults: use_barcode and keep_use_barcode become
                // "0", onetime_token and auth_key become "". For ?use_barcode=1&onetime_token=abc,
                // keepUseFlag is "0", memberToken is "", and loader 12 starts with onetime_token
                // "abc".
                if ("barcode_maf_auth".equals(uri.host)) {
                    var useBarcode = WebHelper.getDecodedQueryParam(url, "use_barcode")
                    if(useBarcode == null) {
                        useBarcode = "0"
                    }
                    var kept = WebHelper.getDecodedQueryParam(url, "keep_use_barcode")
                    if(kept == null) {
                        kept = "0"
                    }
                    var token = WebHelper.getDecodedQueryParam(url, "onetime_token")
                    if(token == null) {
                        token = ""
                    }
                    var authKey = WebHelper.getDecodedQueryParam(url, "auth_key")
                    if(authKey == null) {
                        authKey = ""
                    }
                    // バーコード利用判定
                    if(useBarcode.equals("1")) {
                        barcode.keepUseFlag = kept
                        barcode.memberToken = authKey
                        val bundle = Bundle()
                        bundle.putString("onetime_token", token)
                        barcode.initLoader(12, bundle, barcode)
                    } else {
                        // Any use_barcode other than exactly "1", including the default "0",
                        // reinitialises the screen without starting the loader.
                        barcode.initSafely(null)
                    }
                } else if ("show_barcode".equals(uri.host)) {
                    // baseActivity!! throws when the fragment has no activity; the login state is
                    // cleared before the barcode screen is rebuilt.
                    barcode.baseActivity!!.clearLoginState()
                    barcode.initSafely(null)
                } else if ("restart".equals(uri.host)) {
                    WebHelper.restartApplication(barcode.baseActivity)
                } else {
                    val loginUri = Uri.parse(url)
                    // Precedence is (loginUri non-null and host "login") or a match with the site
                    // login URL; either case restarts the app, anything else goes to openLink.
                    if (loginUri != null && "login".equals(loginUri.host) || UrlMatcher.matches(
                            url,
                            "https://www.rewards.example/login"
                        )
                    ) {
                       WebHelper.restartApplication(barcode.baseActivity)
                    } else {
                        barcode.openLink(url)
                    }
                }
                true
            }
            // Check-in list mode: handleUrl decides, and an unhandled URL gets the default
            // behaviour.
            2 -> {
                val url = request?.url
                Objects.toString(request?.url)
                // A null request makes url null, and url.toString() then passes the text "null" to
                // handleUrl.
                return if (handleUrl(url.toString())) true else {
                    super.shouldOverrideUrlLoading(view, request)
                }
            }
            // Event check-in mode; JavaScript calls back into the page with the station code held
            // on the host.
            3 -> {
                val url = request?.url.toString()
                val uri = Uri.parse(url)
                val parent = owner as EventCheckinFragment
                // A restart host or a login URL restarts the whole application instead of loading.
                if ("restart".equals(uri.host) || WebHelper.isLoginUrl(url)) {
                    WebHelper.restartApplication(parent.baseActivity)
                } else if (url.equals(
                        "https://www.rewards.example/member/app-challenge/",
                        false
                    )
                ) {
                    // Outside a MainActivity the cast gives null, and nothing happens.
                    val activity = parent.baseActivity as? MainActivity
                    activity?.requestCode = 4
                    activity?.showContent(null)
                } else if ("stampSheet".equals(uri.host)) {
                    var script: String
                    if(parent.cSearch != null) {
                        parent.stationCd = parent.cSearch!!.id!!
                    } else {
                        parent.stationCd = ""
                    }
                    script = "stampCheckIn('${parent.stationCd}')"
                    parent.webView?.evaluateJavascript(script, null)
                } else if ("eventCheckIn".equals(uri.host)) {
                    var script: String
                    // action is decoded from the query; the eventCheckIn branches copy stationCd
                    // from cSearch the same way as stampSheet before using it.
                    val action = WebHelper.getDecodedQueryParam(url, "action")
                    if(parent.cSearch != null) {
                        parent.stationCd = parent.cSearch!!.id!!
                    } else {
                        parent.stationCd = ""
                    }
                    when (action) {
                        "qrCodeCheckIn" -> {
                            script = "qrCodeCheckIn('${parent.stationCd}')"
                            parent.webView?.evaluateJavascript(script, null)
                        }
                        "keywordCheckIn" -> {//キーワードチェックイン
                            script = "keywordCheckIn('${parent.stationCd}')"
                            parent.webView?.evaluateJavascript(script, null)
                        }
                        "qrCodeRead" -> {
                            // scannedCode is cleared before the scanner opens, so the launcher's
                            // result fills it fresh; dsp_id 78 travels to QrScannerActivty as an
                            // intent extra.
                            parent.scannedCode = ""
                            val intent = Intent(parent.hostContext, QrScannerActivty::class.java)
                            intent.putExtra("dsp_id", 78)
                            parent.qrLauncher.launch(intent, null)
                            parent.baseActivity?.applyBackTransition()
                        }
                        else -> {
                            // An unknown or missing action returns false, so the WebView loads the
                            // eventCheckIn URL itself.
                            return false
                        }
                    }
                } else {
                    // When WebHelper.shouldOpenExternally returns true the WebView keeps the URL;
                    // otherwise the host opens it in an external browser and the method returns
                    // true.
                    if (WebHelper.shouldOpenExternally(url)) {
                        return false
                    }
                    parent.baseActivity?.openExternalBrowser(url)
                }
                true
            }
            // Secret check-in mode; session problems reload through loadUrlWithPush with extra
            // query flags.
            4 -> {
                val url = request?.url.toString()
                val uri = Uri.parse(url)
                val parent = owner as SecretCheckInFragment
                if ("restart".equals(uri.host)) {
                    // Restart is turned into a reload of the secret check-in page with push=1 and
                    // then error_session=1 appended by two appendQuery calls.
                    val pushUrl = WebHelper.appendQuery("https://www.rewards.example/member/secret-checkin/", "push=1")
                    parent.loadUrlWithPush(WebHelper.appendQuery(pushUrl, "error_session=1"))
                } else if(WebHelper.isLoginUrl(url)){
                    // A login URL keeps its own address and gets the same two flags appended in
                    // the same order.
                    var targetUrl = WebHelper.appendQuery(url, "push=1")
                    targetUrl = WebHelper.appendQuery(targetUrl, "error_session=1")
                    parent.loadUrlWithPush(targetUrl)
                } else if("secretCheckIn".equals(uri.host)) {
                    // The comparison is case-sensitive, and a null action gives false; any
                    // secretCheckIn action is consumed, but only checkIn starts the location task.
                    val action = WebHelper.getDecodedQueryParam(url, "action")
                    if(action.equals("checkIn", false)){
                        parent.locationTask.start()
                    }
                } else {
                    // Everything else is left to the WebView.
                    return false
                }
                true
            }
            else -> {
                Objects.toString(request)
                // Other modes route through handleUrl, falling back to the default when it
                // declines.
                return if(handleUrl(request?.url.toString())) true else {
                    super.shouldOverrideUrlLoading(view, request)
                }
            }
        }
    }

    /**
     * Mode 0 only; other modes get the default page-start handling.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        when(mode){
            0 -> {
                val parent: BaseFragment = owner as WebMainFragment
                val activity = parent.baseActivity
                // Only hosts inside a SubActivity scan the ScreenPage values, stopping at the
                // first page whose url matches the started URL.
                if(activity is SubActivity) {
                    val targetUrl: String? =
                        if(url != null) url.replace("https://www.rewards.example", "https://www.rewards.example", false)
                        else url
                    for(screen in ScreenPage.values()){
                        val u = screen.url
                        if(u != null) {
                            if(UrlMatcher.matches(targetUrl, u)){
                                break
                            }
                        }
                    }
                }
                // The spinner appears as the password-completion page starts; onPageFinished then
                // reads that page's HTML.
                if(StringUtils.isEqual(url, "https://www.rewards.example/registration-password2/complete/")){
                    parent.showProgress()
                }
            }
            else -> { super.onPageStarted(view, url, favicon) }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        when(mode){
            0 -> {
                if (view != null) {
                    // Runs on every finished page in mode 0: when the page defines a global
                    // checkinResult, it is passed to window.HtmlViewer.checkinResult.
                    view.evaluateJavascript("javascript:(function(){\n" +
                            "    if(typeof checkinResult != 'undefined'){ \n" +
                            "        window.HtmlViewer.checkinResult(checkinResult);\n" +
                            "    };\n" +
                            "})();", null)
                }
                val parent = owner as WebMainFragment
                // passwordPageOpened is a one-step latch: the password page sets it, and the next
                // finished page clears it. If that next page is the completion page, its HTML goes
                // to HtmlCallback; any other page resets the host and opens page 9.
                if (StringUtils.isEqual(url, "https://www.rewards.example/registration-password2/")) {
                    parent.passwordPageOpened = true
                } else if (parent.passwordPageOpened) {
                    parent.passwordPageOpened = false
                    var script = ""
                    if (StringUtils.isEqual(
                            url,
                            "https://www.rewards.example/registration-password2/complete/"
                        )
                    ) {
                        if (view != null) {
                            script = "(function() { return document.documentElement.outerHTML; })();"
                            view.evaluateJavascript(script, HtmlCallback(parent))
                        }
                    } else {
                        parent.resetPage()
                        parent.openPage(9)
                    }
                }
            }
            3 -> {
                // indexOf finds the sheet URL anywhere in url, and a null url gives -1, so only
                // sheet pages push the station code.
                val sheetIndex = url?.indexOf("https://www.rewards.example/member/event-checkin/sheet/") ?: -1
                val parent = owner as EventCheckinFragment
                if (sheetIndex >= 0) {
                    // A non-empty cSearch id is sent to the page as updateStationCd('<id>');
                    // otherwise stationCd is cleared and no script runs.
                    if (StringUtils.isNotEmpty(parent.cSearch?.id)) {
                        parent.stationCd = parent.cSearch?.id!!
                        val script = "updateStationCd('${parent.stationCd}')"
                        view?.evaluateJavascript(script, null)
                    } else {
                        parent.stationCd = ""
                    }
                }
                // Set after every finished page in mode 3, sheet or not.
                parent.pageLoaded = true
            }
            4 -> {
                val parent = owner as SecretCheckInFragment
                // sessionActive is consumed here, so each time it is set the location task starts
                // once, on the next finished page.
                if(parent.sessionActive){
                    parent.sessionActive = false
                    parent.locationTask.start()
                }
            }
            else -> {
                super.onPageFinished(view, url)
            }
        }
    }

    // Returns true when the URL has been handled here instead of being loaded by the WebView.
    fun handleUrl(url: String?): Boolean {
        return when(mode) {
            0 -> {
                val uri = Uri.parse(url)
                val parent = owner as WebMainFragment
                // A URL whose host is restart relaunches the app rather than loading anything.
                if ("restart".equals(uri.host)) {
                    WebHelper.restartApplication(parent.baseActivity)
                } else if (WebHelper.isLoginUrl(url)) {
                    // When NetworkUtils.isLoginRequired is true the host loads an empty URL,
                    // otherwise the login URL itself.
                    if(NetworkUtils.isLoginRequired) {
                        parent.loadUrlWithPush("")
                    } else {
                        parent.loadUrlWithPush(url)
                    }
                } else {
                    // The service_url query parameter is decoded and normalised before being
                    // stored; normalizeUrl returning null makes !! throw.
                    if (url != null && UrlMatcher.matches(
                            url,
                            "https://www.rewards.example/certificate/passwd2nd/"
                        )
                    ) {
                        val serviceUrl = WebHelper.getDecodedQueryParam(url, "service_url")

                        if (StringUtils.isNotEmpty(serviceUrl)) {
                            parent.serviceUrl = WebHelper.normalizeUrl(serviceUrl!!)!!
                        } else {
                            parent.serviceUrl = ""
                        }
                        // Reading finished throws if baseActivity is null; sub-activity 85 starts
                        // only while the activity is not finishing, but the URL is consumed either
                        // way.
                        if (!parent.baseActivity?.finished!!) {
                            parent.baseActivity!!.startSubActivity(85, null)
                        }
                        return true
                    }
                    if (uri != null && "member/app-collection/".equals(uri.host + uri.path)) {
                        val baseActivity = parent.baseActivity
                        when (baseActivity) {
                            is MainActivity -> {
                                baseActivity.requestCode = 74
                                baseActivity.showContent(null)
                                return true
                            }
                            is SubActivity -> {
                                parent.openPage(5)
                                return true
                            }
                        }
                    } else if (uri != null && "checkIn".equals(uri.host)) {
                        // Outside a SubActivity the checkIn host is not consumed here and
                        // continues to the page routing below.
                        if (parent.baseActivity is SubActivity) {
                            parent.openPage(6)
                            return true
                        }
                    } else if (uri != null && "topTabCampaign".equals(uri.host)) {
                        if (parent.baseActivity is SubActivity) {
                            parent.openPage(7)
                            return true
                        }
                    } else if (uri != null && "keywordCheckIn".equals(uri.host)) {
                        // Both values are read from the encoded query and may be null; they go to
                        // sub-activity 25 under the same lower-case keys.
                        val campaignId = WebHelper.getQueryParam(uri.encodedQuery, "campaignid")
                        val stationCd = WebHelper.getQueryParam(uri.encodedQuery, "stationcd")
                        val extra = HashMap<String, String?>()
                        extra["campaignid"] = campaignId
                        extra["stationcd"] = stationCd
                        parent.baseActivity?.startSubActivity(25, extra)
                        return true
                    } else if (url != null && UrlMatcher.matches(
                            url,
                            "https://www.rewards.example/member/event-checkin/sheet/"
                        )
                    ) {
                        val baseActivity = parent.baseActivity
                        // Only a MainActivity shows the sheet, under request code 76 with the URL
                        // in the bundle; other hosts still get true, so the URL is dropped.
                        when (baseActivity) {
                            is MainActivity -> {
                                baseActivity.requestCode = 76
                                val bundle = Bundle()
                                bundle.putString("url", url)
                                baseActivity.showContent(bundle)
                            }
                        }
                        return true
                    } else if(url != null && UrlMatcher.matches(url, "https://www.rewards.example/member/point/append/")) {
                        // The point pages only set request code 18 or 19 on a MainActivity and
                        // return false, so the WebView loads them itself.
                        val activity = parent.baseActivity as? MainActivity ?: return false
                        activity.requestCode = 18
                        return false
                    } else if(url != null && UrlMatcher.matches(url, "https://www.rewards.example/member/point/spend/")) {
                        val activity = parent.baseActivity as? MainActivity ?: return false
                        activity.requestCode = 19
                        return false
                    } else if(url != null && url.startsWith("https://www.rewards.example/mypage/point-service/signup/input/suica/")) {
                        // The camera permission request does not end routing; the signup URL
                        // continues into the page-level checks below.
                        WebHelper.requestCameraPermission(parent.baseActivity)
                    }
                    // Routing by page level: currentPage!! throws when the host has no current
                    // page, and moving from any other level onto a level-2 page finishes the
                    // activity with result 100.
                    val page: ScreenPage = WebHelper.findPageType(url)
                    if (parent.currentPage!!.getLevel() != 2 &&
                        page.getLevel() == 2) {
                        parent.baseActivity?.finishWithResult(100)

                    } else {
                        if (parent.currentPage!!.getLevel() == 2 &&
                            page.getLevel() == 2) {
                            val baseActivity = parent.baseActivity
                            if (baseActivity is MainActivity) {
                                // requestCode, 90 included, is replaced by the page ordinal, as
                                // showContent only redraws the tabs for 90 and 91. screenMode
                                // becomes -1 for TOP under code 90, or for any page under code 91,
                                // so showContent loads the page.
                                if (page === ScreenPage.TOP && baseActivity.requestCode == 90) {
                                    baseActivity.screenMode = -1
                                } else if (baseActivity.requestCode == 91) {
                                    baseActivity.screenMode = -1
                                }
                                if (baseActivity.requestCode == 90) {
                                    if (baseActivity.requestCode != 91) {
                                        baseActivity.requestCode = page.ordinal
                                    }
                                } else {
                                    baseActivity.requestCode = page.ordinal
                                }
                                // For these three pages the comparison is an exact string match,
                                // so the base URL goes through showContent, while the same page
                                // with a query or sub-path loads in the current WebView.
                                if (page === ScreenPage.POINT_HISTORY || page === ScreenPage.GAME || page === ScreenPage.DEGITAL_COUPON) {
                                    if(!StringUtils.isEqual(page.url, url)) {
                                        val webView = parent.webView
                                        if (webView != null) {
                                            webView.loadUrl(url.toString())
                                        }
                                        return true
                                    }
                                }
                                // These pages always load in place rather than going through
                                // showContent.
                                if( page === ScreenPage.EVENT_CHECKIN ||
                                    page === ScreenPage.BARCODE_SWITCH_MAIL_AUTH ||
                                    page === ScreenPage.BARCODE_SWITCH_VC_AUTH){
                                    val webView = parent.webView
                                    if (webView != null) {
                                        webView.loadUrl(url.toString())
                                    }
                                    return true
                                }
                                // Reached by any other level-2 page inside a MainActivity; the
                                // ordinal now held in requestCode tells showContent which page to
                                // show.
                                baseActivity.showContent(null)
                                return true
                            }
                        }
                        // A close URL either starts the review prompt, when the host flag is "1"
                        // and nothing is stored, or opens page 1, or opens page 0 when the target
                        // page's level is neither 3 nor 4.
                        if (isCloseUrl(url)) {
                            if(StringUtils.isEqual(parent.reviewFlag, "1")) {
                                if(StringUtils.isEqual(parent.reviewFlag, "1")) {
                                    if(!StringUtils.isEqual("1",
                                            BasicInfoLoader.load(parent.requireContext())?.basicData?.reviewFlag)) {
                                        val activity = parent.requireActivity()
                                        // The application context is used when present and the
                                        // activity otherwise; ReviewFlowListener receives the
                                        // request's completion.
                                        val reviewManager = ReviewManagerFactory.create(activity.applicationContext ?: activity)
                                        val reviewInfoTask = reviewManager.requestReviewFlow()
                                        reviewInfoTask.addOnCompleteListener(
                                            ReviewFlowListener(
                                                1,
                                                reviewManager,
                                                parent
                                            )
                                        )
                                        // Cleared at once, before the review task completes, so
                                        // further close URLs skip the prompt.
                                        parent.reviewFlag = "0"
                                    } else {
                                        parent.openPage(1)
                                    }
                                }
                            } else if(page.getLevel() != 3 && page.getLevel() != 4) {
                                parent.openPage(0)
                            } else {
                                parent.openPage(1)
                            }
                        } else {
                            // When the current page is not level 2 and the target page passes
                            // isPageAllowed, the URL is only stored as pendingUrl and nothing
                            // loads now.
                            if(parent.currentPage!!.getLevel() != 2 && parent.isPageAllowed(WebHelper.findPageType(url))){
                                parent.pendingUrl = url
                            } else {
                                val target: ScreenPage = WebHelper.findPageType(url)
                                // Pages flagged 0x100 are only reloaded in place when the URL carries back=1
                                var loadInPlace = true
                                // With back=1 in the query the flagged page keeps loadInPlace
                                // true; with back=0 or no back it is handed to openUrl.
                                if ((target.level and 0x100) != 0) {
                                    val back = WebHelper.getQueryParam(Uri.parse(url).encodedQuery, "back")
                                    if (!StringUtils.isNotEmpty(back) || "1" != back) {
                                        loadInPlace = false
                                    }
                                }
                                // Loading in place also needs shouldOpenExternally to return true
                                // and both pages to share a level; every other case goes through
                                // the host's openUrl.
                                if (loadInPlace && WebHelper.shouldOpenExternally(url) &&
                                    parent.currentPage!!.getLevel() == target.getLevel()) {
                                    val webView = parent.webView
                                    if (webView != null) {
                                        webView.loadUrl(url.toString())
                                    }
                                    return true
                                }
                                parent.openUrl(url)
                            }
                        }
                    }
                }
                true
            }
            // Check-in list mode; restart and login URLs both relaunch the app.
            2 -> {
                val uri = Uri.parse(url)
                val parent = owner as CheckinFragment
                if ("restart".equals(uri.host) || WebHelper.isLoginUrl(url)) {
                    WebHelper.restartApplication(parent.baseActivity)
                } else if (WebHelper.isLoginUrl(url)) {
                    parent.loadUrlWithPush(url)
                } else {
                    if (uri != null && "close".equals(uri.host)) {
                        // A close URL sends the host back to page 0.
                        parent.openPage(0)

                    } else if (url.equals(
                            "https://www.rewards.example/member/app-challenge/",
                            false
                        )
                    ) {
                        // Outside a MainActivity the cast gives null and the challenge URL is
                        // consumed with no action.
                        val activity = parent.baseActivity as? MainActivity
                        activity?.requestCode = 4
                        activity?.showContent(null)
                    } else if ("checkIn".equals(uri.host)) {
                        val action = WebHelper.getDecodedQueryParam(url, "action")
                        when (action) {
                            "lottery" -> {
                                // Loader 11 starts with no arguments and the fragment as its
                                // callbacks.
                                parent.initLoader(11, null, parent)
                            }
                            "stopGeofence" -> {
                                // Every pending handler callback is dropped first. With no current
                                // station and request code 5, refreshRunnable is scheduled 15 s
                                // out; refreshScheduled keeps it to a single pending post.
                                parent.handler.removeCallbacksAndMessages(null)
                                parent.pageLoaded = true
                                if (StringUtils.isEmpty(parent.currentStationId)) {
                                    val activity = parent.baseActivity
                                    if (activity != null && activity.requestCode == 5) {
                                        if (!parent.refreshScheduled) {
                                            parent.handler.postDelayed(parent.refreshRunnable, 15000L)
                                            parent.refreshScheduled = true
                                        }
                                    }
                                } else {
                                    parent.useStationLocation = true
                                    var selected: SampleRecord? = null
                                    // The station is looked up by id in the cached station list,
                                    // where items!! throws if the cache has no items; the map
                                    // centres on coordinates parsed from the record's summary and
                                    // image fields.
                                    val cache = StationLocationCache.read(parent.hostContext)
                                    if (cache != null) {
                                        for (record in cache.stationData?.items!! as ArrayList<SampleRecord>) {
                                            if (StringUtils.isEqual(parent.currentStationId, record.id)) {
                                                selected = record
                                                break
                                            }
                                        }
                                    }
                                    if (selected != null) {
                                        parent.showMapAt(CoordinateUtils.parseCoordinate(selected.summary),
                                            CoordinateUtils.parseCoordinate(selected.image),
                                            selected)
                                    }
                                }
                            }
                            "area" -> {
                                parent.openUrl("https://www.rewards.example/member/checkin/area/")
                            }
                            else -> {
                                // Other checkIn actions return false and load in the WebView.
                                return false
                            }
                        }
                    } else {
                        // Same 0x100 back=1 rule as mode 0, but in-place loading only needs the
                        // target page to share the CHECKIN page's level.
                        val page: ScreenPage = WebHelper.findPageType(url)
                        // Pages flagged 0x100 are only reloaded in place when the URL carries back=1
                        var loadInPlace = true
                        if ((page.level and 0x100) != 0) {
                            val back = WebHelper.getQueryParam(Uri.parse(url).encodedQuery, "back")
                            if (!StringUtils.isNotEmpty(back) || "1" != back) {
                                loadInPlace = false
                            }
                        }
                        if (loadInPlace && ScreenPage.CHECKIN.getLevel() == page.getLevel()) {
                            val webView = parent.webView
                            if (webView != null) {
                                webView.loadUrl(url.toString())
                            }
                            return true
                        }
                        parent.openUrl(url)
                    }
                }
                // Every branch in this mode that does not return false consumes the URL.
                true
            }
            else -> {
                val uri = Uri.parse(url)
                if (uri != null && "close".equals(uri.host)) {
                    // On close, MainActivity starts on a new task, clearing the activities above
                    // it, unless requestCode is 1; the activity finishes in both cases.
                    val activity = owner as FirstActivity
                    if (activity.requestCode != 1) {
                        val intent = Intent(activity, MainActivity::class.java)
                        intent.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        activity.startActivity(intent)
                    }
                    activity.finish()
                    true
                } else {
                    // Any other URL is left for the WebView to load.
                    false
                }
            }
        }
    }

    /* ---------------------------------------------------------------------*/
    /* ↑ WebViewClient - Overridden Methods                                    */


    /* ↓ Public Methods                                                        */
    /*---------------------------------------------------------------------*/
    /**
     * Starts the in-app review flow while the review flag is on and no review has been recorded yet.
     */
    fun requestReview() {
        // Both flags must agree: the host's reviewFlag must be "1" and the stored basicData
        // reviewFlag must not be "1". For example, host "1" with stored null starts the flow,
        // while host "1" with stored "1" does nothing.
        val parent = owner as WebMainFragment
        if(StringUtils.isEqual(parent.reviewFlag, "1")) {
            if (!StringUtils.isEqual(
                    "1",
                    BasicInfoLoader.load(parent.requireContext())?.basicData?.reviewFlag
                )
            ) {
                val activity = parent.requireActivity()
                val reviewManager = ReviewManagerFactory.create(activity.applicationContext ?: activity)
                val reviewInfoTask = reviewManager.requestReviewFlow()
                reviewInfoTask.addOnCompleteListener(
                    ReviewFlowListener(
                        1,
                        reviewManager,
                        parent
                    )
                )
                // Cleared immediately, so a second call before the review task completes does not
                // start another flow.
                parent.reviewFlag = "0"
            }
        }
    }

    /* ---------------------------------------------------------------------*/
    /* ↑ Public Methods                                                        */

    companion object{
        fun isCloseUrl(url: String?): Boolean {
            val uri = Uri.parse(url)
            return if (uri != null && "close".equals(uri.host)) {
                true
            } else {
                false
            }
        }
    }
}
