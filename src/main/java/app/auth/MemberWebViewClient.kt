/*
 * Runs three different WebView screens from one WebViewClient, with kind choosing which branch of
 * each callback applies. When a page finishes loading, kind 0 calls the page's setDisplayError or
 * setDisplayInfo with card and barcode data, and kind 1 calls setDisplayInfo with the domain and
 * an optional collection id. For kind 1, every resource request is routed through the asset
 * loader. In shouldOverrideUrlLoading, URLs whose host is a command word, such as brightness,
 * close or barcode, are handled in app code instead of being loaded. Stored settings are changed
 * by loading the basic info, editing its basicData and calling saveBasic, always in that order.
 */
package app.auth

import android.net.Uri
import app.crypto.BasicInfoLoader
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import app.network.WebHelper
import app.response.CardParser
import util.StringUtils
import app.util2.AppUtils
import java.util.Objects
import java.util.stream.Stream
import jp.co.evvario.jrepoint.controller.MainActivity
import jp.co.evvario.jrepoint.controller.collection.CollectionFragment
import jp.co.evvario.jrepoint.controller.login.LoginActivity
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * One client serves three screens, picked by kind, and each screen gives owner, arg and host a
 * different meaning. For kind 0 they are a BarcodeFragment, an error message and the biometics_dev
 * value. For kind 1 they are a Ref holding the URL to load, a CollectionFragment and a
 * WebViewAssetLoader. For any other kind they are a LoginActivity, the close-button listener and the
 * WebView to load into.
 */
class MemberWebViewClient(val owner: Any?, val arg: Any?, val host: Any?, val kind: Int) : WebViewClient() {
    /**
     * Injects a script once a page has loaded for kinds 0 and 1; every other kind only gets the
     * superclass behaviour.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        when (kind) {
        0 -> {
            val errorMsg = arg as String?
            var js: String
            // A non-empty error message wins over the card data. JSONObject.quote turns it into an
            // escaped JSON string literal, so quotes in the message cannot end the script argument
            // early.
            if (StringUtils.isNotEmpty(errorMsg)) {
                js = "setDisplayError(" + JSONObject.quote(errorMsg) + ")"
                view?.evaluateJavascript(js, null)
            } else {
                val f = owner as BarcodeFragment
                val resp = f.authResponse
                var jsonStr = ""

                if (resp != null) {
                    val context = f.context!!
                    // Both flags are compared with the string "1". The nine-field payload is built
                    // only when the barcode state is "1" and the stored user status is not "1";
                    // every other combination falls to the four-field branch.
                    val authSkipped = StringUtils.isEqual("1", AppUtils.getUserStatus(context))
                    val isSuccess = StringUtils.isEqual("1", f.barcodeState)

                    if (isSuccess && !authSkipped) {
                        // card_num, barcode_num, expire, timer, biometics, prior_disp, always_auth, webId, biometics_dev
                        val builder = CardParser(19)
                        // Copies the raw response fields into the output fields that are read back
                        // when the value list is filled.
                        resp.cardNumber = resp.cardNo
                        resp.barcodeNumber = resp.barcodeNum
                        resp.expire = resp.barcodeExpire
                        resp.timer = resp.barcodeTimer
                        // Basic info is loaded again for each field. A null result here leaves
                        // biometics or priorDisp null, but the load for webId below is asserted
                        // non-null.
                        val dtoOut = BasicInfoLoader.load(context)
                        resp.biometics = dtoOut?.basicData?.biometics
                        val dtoN = BasicInfoLoader.load(context)
                        resp.priorDisp = dtoN?.basicData?.priorDisp
                        val key = AppUtils.getSessionKey(context)
                        resp.alwaysAuth = key
                        val build = BasicInfoLoader.load(context)!!
                        val dtoX = build.basicData
                        // webId becomes null when there is no basicData, and an empty string when
                        // basicData exists but its webId is null.
                        resp.webId = if (dtoX != null) dtoX.webId ?: "" else null
                        resp.biometicsDev = host as String?

                        if (resp.authKey != null) {
                            // Only a non-null, non-empty auth key from the response is written
                            // into the stored basic data, so later loads see it.
                            if (resp.authKey != "") {
                                val mContext = f.context!!
                                val token = resp.authKey
                                val dto = BasicInfoLoader.load(mContext)
                                val basic = dto?.basicData!!
                                basic.authKey = token
                                dto!!.saveBasic(mContext, basic)
                            }
                        }

                        // Values are appended in the same order as the nine names given to
                        // secondaryKeys, so the same position in each list refers to one field.
                        val keys = ArrayList<String?>()
                        builder.secondaryKeys = arrayOf("card_num", "barcode_num", "expire", "timer", "biometics", "prior_disp", "always_auth", "webId", "biometics_dev")
                        keys.add(resp.cardNumber)
                        keys.add(resp.barcodeNumber)
                        keys.add(resp.expire)
                        keys.add(resp.timer)
                        keys.add(resp.biometics)
                        keys.add(resp.priorDisp)
                        keys.add(resp.alwaysAuth)
                        keys.add(resp.webId)
                        keys.add(resp.biometicsDev)
                        jsonStr = builder.buildJson(keys)
                    } else {
                        // card_num, barcode_num, expire, timer
                        val builder = CardParser(4)
                        resp.cardNumber = resp.cardNo
                        resp.barcodeNumber = resp.barcodeNum
                        resp.expire = resp.barcodeExpire
                        resp.timer = resp.barcodeTimer
                        val keys = ArrayList<String?>()
                        builder.secondaryKeys = arrayOf("card_num", "barcode_num", "expire", "timer")
                        keys.add(resp.cardNumber)
                        keys.add(resp.barcodeNumber)
                        keys.add(resp.expire)
                        keys.add(resp.timer)
                        jsonStr = builder.buildJson(keys)
                    }
                }
                // The built string is parsed into a JSONObject, and its string form is placed in
                // the script as an object literal argument.
                js = "setDisplayInfo(" + JSONObject(jsonStr) + ")"
                view?.evaluateJavascript(js, null)
            }
        }
        1 -> {
            // Only the two collection pages get the script. Every other URL loaded under kind 1
            // gets nothing.
            if ("https://www2.rewards.example/assets/app-collection/index.html" == url || "https://www2.rewards.example/assets/app-collection/book.html" == url) {
                val frag = arg as CollectionFragment
                val accountId: String
                var jsonStr: String
                // collection_id is sent only when accountId is non-empty. For example, accountId
                // abc gives {"domain": …, "collection_id": "abc"}.
                if (StringUtils.isEmpty(frag.accountId)) {
                    // collection_id 無し
                    jsonStr = "{ \"domain\": \"www2.rewards.example\"" + "}"
                } else {
                    // collection_id あり
                    accountId = "\"" + (frag.accountId as String) + "\""
                    jsonStr = "{ \"domain\": \"www2.rewards.example\", \"collection_id\": " + accountId + "}"
                }
                val js = "setDisplayInfo(" + JSONObject(jsonStr) + ")"
                view?.evaluateJavascript(js, null)
            }
        }
        else -> super.onPageFinished(view, url)
        }
    }

    /**
     * Kind 1 sends each request to the asset loader. A null result lets the WebView load the
     * resource normally.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        return when (kind) {
            1 -> if (request != null) (host as WebViewAssetLoader).shouldInterceptRequest(request.url) else null
            else -> super.shouldInterceptRequest(view, request)
        }
    }

    /**
     * This overload takes a plain URL string and gives kind 1 the same asset-loader routing.
     */
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        return when (kind) {
            1 -> (host as WebViewAssetLoader).shouldInterceptRequest(Uri.parse(url))
            else -> super.shouldInterceptRequest(view, url)
        }
    }

    /**
     * Returning true stops the WebView from loading the URL itself. Returning false lets it load
     * the URL.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        when (kind) {
        0 -> {
            val urlStr = request?.url.toString()
            val uri: Uri = Uri.parse(urlStr)
            val f = owner as BarcodeFragment
            // The restart host and any login URL both restart the application.
            if ("restart" == uri.host || WebHelper.isLoginUrl(urlStr)) {
                WebHelper.restartApplication(f.baseActivity)
            } else {
                // brightnessOn holds the current state, so each brightness URL switches between
                // maximum and reset brightness.
                if ("brightness" == uri.host) {
                    if (f.brightnessOn) {
                        f.brightnessOn = false
                        f.baseActivity?.resetScreenBrightness()
                    } else {
                        f.brightnessOn = true
                        f.baseActivity?.setMaxBrightness()
                    }
                    return true
                }

                if ("close" == uri.host) {
                    f.finishWithResult(0)
                } else if ("barcode" == uri.host) {
                    // Any non-empty prior_dsp other than "1" is stored as "0", so "2" becomes "0".
                    // An empty or missing value leaves the stored setting unchanged.
                    var param = WebHelper.getDecodedQueryParam(urlStr, "prior_dsp")
                    val param2 = WebHelper.getDecodedQueryParam(urlStr, "biometics")
                    if (!StringUtils.isEmpty(param)) {
                        if ("1" != param) {
                            // 0 に補正
                            param = "0"
                        }
                        val context = f.context
                        val cache = BasicInfoLoader.load(context)
                        val basic = cache?.basicData!!
                        basic.priorDisp = param
                        cache!!.saveBasic(context, basic)
                    }
                    // The biometics value is written to both biometics and lastBiometics, using
                    // two separate load-and-save rounds.
                    if (!StringUtils.isEmpty(param2)) {
                        val context = f.context
                        val cache = BasicInfoLoader.load(context)
                        val basic = cache?.basicData!!
                        basic.biometics = param2
                        cache!!.saveBasic(context, basic)
                        val context2 = f.context
                        val cache2 = BasicInfoLoader.load(context2)
                        val basic2 = cache2?.basicData!!
                        basic2.lastBiometics = param2
                        cache2!!.saveBasic(context2, basic2)
                    }
                } else if ("barcode_update" == uri.host) {
                    f.initSafely(null)
                } else if ("barcode_use" == uri.host) {
                    // vcAuthFlag "1" asks for camera permission and opens the vc-auth page. A
                    // missing flag, or missing basic info or basicData, opens the mail-auth page.
                    f.reloadSuppressed = true
                    var v: String? = null
                    val ctx = f.context!!
                    val mDto = BasicInfoLoader.load(ctx)
                    if (mDto != null) {
                        val basic = mDto.basicData
                        if (basic != null) {
                            v = basic.vcAuthFlag
                        }
                    }
                    if (StringUtils.isEqual("1", v)) {
                        WebHelper.requestCameraPermission(f.baseActivity)
                        BarcodeFragment.postWebUrl(f, "https://www2.member-portal.example/member/barcode/vc-auth")
                    } else {
                        BarcodeFragment.postWebUrl(f, "https://www2.member-portal.example/member/barcode/mail-auth")
                    }
                } else if ("show_barcode" == uri.host) {
                    // The login state is cleared before the barcode screen is set up again.
                    val a = f.baseActivity!!
                    a.clearLoginState()
                    f.initSafely(null)
                } else {
                    // Any other URL goes to openLink. Because of the return below, kind 0 never
                    // lets the WebView navigate on its own.
                    f.openLink(urlStr)
                }
            }
            return true
        }
        1 -> {
            // Under kind 1, urlRef holds the page URL. Command URLs change it, and the fragment's
            // WebView then reloads it explicitly.
            val urlStr: String = (request?.url).toString()
            val uri: Uri = Uri.parse(urlStr)
            val urlRef = owner as Ref.ObjectRef<Any?>
            val frag = arg as CollectionFragment
            var shouldLoad: Boolean
            if ("showCollection" == uri.host) {
                val uri2 = Uri.parse(urlStr)
                urlRef.element = "https://www2.rewards.example/assets/app-collection/book.html"
                val id = uri2.getQueryParameter("id")
                // A missing id parameter becomes the empty string.
                var target = Objects.toString(id, "")
                // 空文字でなければ "%3F" を "?" に戻す
                if (Stream.of(target, "%3F", "?").noneMatch { it.isEmpty() }) {
                    target = target.replace("%3F", "?")
                }
                // The id is kept on the fragment, where onPageFinished reads it as collection_id,
                // and is also saved as collectionId.
                frag.accountId = target
                val context = frag.context
                val cache = BasicInfoLoader.load(context)
                val basic = cache?.basicData!!
                basic.collectionId = target
                cache!!.saveBasic(context, basic)
                shouldLoad = true
            } else {
                if ("showCollectionList" == uri.host) {
                    // Clearing accountId means the index page receives only the domain.
                    frag.accountId = null
                    urlRef.element = "https://www2.rewards.example/assets/app-collection/index.html"
                    shouldLoad = true
                } else {
                    // This branch sets requestCode to 4 and shows content. It does not change
                    // urlRef, so the reload below uses whatever URL the ref already holds.
                    if (urlStr.startsWith("memberapp://member/app-challenge/")) {
                        val act = frag.baseActivity as MainActivity?
                        act?.requestCode = 4
                        act?.showContent(null)
                        shouldLoad = true
                    } else {
                        // URLs listed in itemIds open in the external browser instead of the WebView.
                        if (frag.itemIds.size > 0 &&
                            frag.itemIds.contains(urlStr)) {
                            frag.baseActivity?.openExternalBrowser(urlStr)
                            return true
                        }
                        // Any other URL returns false, so the WebView loads it as usual.
                        shouldLoad = false
                    }
                }
            }
            // After a command, the stored page URL is loaded in place of the command URL.
            // Returning true keeps the WebView from trying to load the command URL itself.
            if (shouldLoad) {
                val wv = frag.webView
                wv?.loadUrl(urlRef.element as String)
            }
            return shouldLoad
        }
        else -> {
            // This is the login screen branch, where owner is the activity.
            val urlStr: String = (request?.url).toString()
            val uri: Uri = Uri.parse(urlStr)
            val loading: Boolean
            // A URL with no host returns false, so the WebView loads it normally.
            if (uri != null && !StringUtils.isEmpty(uri.host)) {
                if ("restart" == uri.host) {
                    WebHelper.restartApplication(null)
                    loading = true
                } else if ("recapchaauthsuccess" == uri.host) {
                    LoginActivity.resetWebView(owner as LoginActivity)
                    loading = true
                } else if ("codeauthsuccess" == uri.host) {
                    LoginActivity.resetWebView(owner as LoginActivity)
                    loading = true
                } else if (urlStr.contains("https://www2.member-portal.example/login/app-mailAuth/")) {
                    val handler = owner as LoginActivity
                    handler._closeFrame.visibility = View.VISIBLE
                    handler._closeBtn.setOnClickListener(arg as LoginActivity?)
                    loading = false
                } else {
                    val uriForCheck: Uri = Uri.parse(urlStr)
                    // The close host closes the header. Any other URL with a host is loaded
                    // explicitly into the host WebView, and true is returned so the default
                    // navigation does not also run.
                    if (uriForCheck != null && "close" == uriForCheck.host) {
                        (owner as LoginActivity).closeHeader()
                        loading = true
                    } else {
                        (host as WebView).loadUrl(urlStr)
                        loading = true
                    }
                }
            } else {
                loading = false
            }
            return loading
        }
        }
    }
}
