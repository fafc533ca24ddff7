/*
 * Loads one of three bundled HTML pages into a WebView, chosen by the stored plan code, after an
 * optional biometric gate. checkAuthAndLoad restarts the app when the fragment has no host. It
 * then either starts biometric checking through NetworkUtils.checkLockScreen or calls loadWebPage
 * at once. The page's navigation goes to LoginWebViewClient, and isOnIndexPage tells whether the
 * WebView shows any of the three pages.
 */
package app.base

import app.crypto.BasicInfoLoader
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import app.data.CallResult
import app.network.NetworkUtils
import app.network.WebHelper
import util.StringUtils
import app.util2.AppUtils
import jp.co.evvario.jrepoint.R

open class WebPageFragment : BaseFragment() {
    @JvmField var webView: WebView? = null
    @JvmField
    var pageLoaded: Boolean = false

    fun loadWebPage() {
        val hostActivity = baseActivity!!
        val activity = hostActivity.activity!!
        val info = BasicInfoLoader.load(activity)
        var loginState = info?.basicData?.useBarcodeSwitch
        // Unless the stored useBarcodeSwitch value is "1", the activity's login state is cleared
        // before loading.
        if (!StringUtils.isEqual("1", loginState)) {
            hostActivity.clearLoginState()
        }
        baseActivity?.updateBottomBar(1)

        val planCode = AppUtils.getPlanCode(hostContext)
        // A null or empty plan code selects the no-internet page, code "94" the read-only page and
        // any other code the main index page.
        val url = if (planCode == null || planCode.length == 0) "file:///android_asset/index-nointernet.html"
        else if (planCode == "94") "file:///android_asset/index-readonly.html"
        else "file:///android_asset/index.html"
        val cardType = AppUtils.getCardType(hostContext)
        val planName = AppUtils.findCodeName(hostContext, planCode)
        val planValue = AppUtils.findCodeValue(hostContext, planCode)
        // Both the cache wipe and LOAD_NO_CACHE make every load read the asset fresh; the page
        // needs JavaScript and DOM storage.
        webView?.clearCache(true)
        webView?.setWebViewClient(
            LoginWebViewClient(
                this,
                cardType,
                planName,
                planValue,
                1
            )
        )
        val settings = webView?.settings
        settings?.setCacheMode(WebSettings.LOAD_NO_CACHE)
        settings?.setDomStorageEnabled(true)
        settings?.setJavaScriptEnabled(true)
        settings?.setBuiltInZoomControls(true)
        settings?.setDisplayZoomControls(false)
        webView?.loadUrl(url)
    }

    fun checkAuthAndLoad(
        result: CallResult?
    ) {
        val parent: BaseActivity
        // Without a bound activity or context the page cannot load, so the app is restarted
        // instead.
        if (baseActivity == null || hostContext == null) {
            parent = requireActivity() as BaseActivity
            WebHelper.restartApplication(parent)
            return
        }
        val basicInfo = BasicInfoLoader.load(requireContext())
        val deviceAuthFlag = basicInfo?.basicData?.deviceAuthFlag
        if (StringUtils.isEqual("1", deviceAuthFlag)) {
            var callback = BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(
                    hostContext!!
                ),
                AuthResultCallback(this, result)
            )
            // When checkLockScreen returns "4" a warning alert is shown and the page is not loaded
            // here; AuthResultCallback receives the prompt's outcome with the original result.
            if ("4" == NetworkUtils.checkLockScreen(baseActivity!!, callback)) {
                showAlert(
                    getString(R.string.warning_login_title),
                    getString(R.string.warning_login_message),
                    DialogButtonListener(this, 0)
                )
            }
        } else {
            loadWebPage()
        }
    }

    val isOnIndexPage: Boolean
        get() {
            // Prefix matching counts URLs that carry a query or fragment after any of the three
            // page names.
            if (webView != null && webView!!.getUrl() != null && webView!!.getUrl()!!
                    .startsWith("file:///android_asset/index.html")
            ) {
                return true
            }
            if (webView != null && webView!!.getUrl() != null && webView!!.getUrl()!!
                    .startsWith("file:///android_asset/index-readonly.html")
            ) {
                return true
            }
            return (webView != null && webView!!.getUrl() != null
                    && webView!!.getUrl()!!.startsWith("file:///android_asset/index-nointernet.html"))
        }
}
