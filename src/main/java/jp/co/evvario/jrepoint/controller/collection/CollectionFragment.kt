/*
 * Hosts a WebView that shows a collection page served from the app's bundled assets under a web
 * domain, and fetches ticket item IDs through a loader. onViewReady configures the WebView and
 * copies cookies from the app's shared java.net cookie store into the WebView cookie store.
 * onInitData then picks the index or book page, depending on whether a cached collection ID
 * exists, and loads it through an asset-loading client. loadData starts the loader only when the
 * host activity's request code is 74, and onResultLoaded turns the returned ticket number into
 * itemIds.
 */
package jp.co.evvario.jrepoint.controller.collection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.base.BaseFragment
import app.data.CallResult
import app.data.TicketRecord
import app.crypto.BasicInfoCache
import jp.co.evvario.jrepoint.R
import app.api2.ApiRequestTask
import app.api2.AsyncLoader
import mapping.LoaderTypeMap
import app.network.NetworkUtils
import app.network.WebHelper
import org.apache.commons.lang3.StringUtils
import app.types.DspTypeHelper
import app.auth.MemberWebViewClient
import androidx.webkit.WebViewAssetLoader
import java.net.CookieManager
import java.net.HttpCookie
import kotlin.jvm.internal.Ref

class CollectionFragment : BaseFragment() {
    /**
     * Read from the cached basic info in onInitData; a non-empty value switches the loaded page to
     * book.html.
     */
    var accountId: String? = null

    var webView: WebView? = null

    /**
     * Stays empty until a ticket result with code 0000 is parsed in onResultLoaded.
     */
    var itemIds: List<String> = emptyList()

    override fun onViewReady(args: Bundle?) {
        hostContext = requireContext()
        // Everything below depends on this view; if setupWebView returns null, no settings or
        // cookies are applied.
        webView = WebHelper.setupWebView(view)
        if (webView != null) {
            webView!!.settings.apply {
                javaScriptCanOpenWindowsAutomatically = true
                allowFileAccess = true
                allowContentAccess = true
            }
            val filterWebView = webView
            val webCookieManager: CookieManager? = NetworkUtils.cookieManager
            val cookies: List<HttpCookie>? = webCookieManager?.cookieStore?.cookies
            val cookieManager: android.webkit.CookieManager = android.webkit.CookieManager.getInstance()
            // When the shared store or its cookie list is null, nothing is copied and third-party
            // cookies keep the WebView default.
            if (cookies != null) {
                cookies.forEach {
                    // Only name and value are copied; domain, path and expiry from the source
                    // store are dropped, and every cookie gets SameSite=None; Secure.
                    val cookie = "${it.name}=${it.value}; SameSite=None; Secure"
                    cookieManager.setAcceptCookie(true)
                    cookieManager.setCookie("https://www2.rewards.example", cookie)
                }
                // on below line we are setting accept
                // third party cookies to our web view.
                cookieManager.flush()
                cookieManager.setAcceptThirdPartyCookies(filterWebView, true)
            }
        }
    }

    override fun createLoader(id: Int, args: Bundle?): AsyncLoader? {
        // Ids from 1 up to the table size minus one pick their own entry; 0, negative and
        // too-large ids fall back to entry 0. For example, with a 30-entry table, id 5 picks entry
        // 5 and id 40 picks entry 0.
        val requestId: Int = when {
            id > 0 && DspTypeHelper.values(30).size > id -> DspTypeHelper.values(30)[id]
            else -> DspTypeHelper.values(30)[0]
        }
        // Only mapping value 1 yields a loader; any other value returns null.
        return when (LoaderTypeMap.mapping[DspTypeHelper.ordinal(requestId)]) {
            1 -> {
                baseActivity?.run {
                    // The progress indicator shows only for request code 74, the same condition
                    // under which loadData starts this loader.
                    if (requestCode == 74) this@CollectionFragment.showProgress()
                }
                val loader: AsyncLoader =
                    ApiRequestTask(
                        context!!,
                        1
                    )
                loader.forceRequest = true

                return loader
            }

            else -> null
        }
    }

    override fun createView(inflater: LayoutInflater?, container: ViewGroup?): View? =
        inflater?.inflate(R.layout.fragment_collection, container, false)


    override fun onInitData(args: Bundle?) {
        val assetLoaderBuilder = WebViewAssetLoader.Builder().setDomain("www2.rewards.example")

        val pathHandlers = mutableListOf<Pair<String, WebViewAssetLoader.AssetsPathHandler>>()
        pathHandlers.add(Pair("/assets/", WebViewAssetLoader.AssetsPathHandler(context!!)))

        for (entry in pathHandlers) {
            val path = entry.first
            val pathHandler = entry.second
            assetLoaderBuilder.addPathHandler(path, pathHandler)
        }
        val assetLoader = assetLoaderBuilder.build()
        // A Ref holder is used so MemberWebViewClient receives a mutable reference to the URL
        // rather than a fixed string.
        val url = Ref.ObjectRef<String>()

        url.element = "https://www2.rewards.example/assets/app-collection/index.html"

        accountId = BasicInfoCache.getInstance(context!!)?.basicData?.collectionId
        // With an accountId, book.html replaces the index page.
        if (!StringUtils.isEmpty(accountId)) {
            url.element = "https://www2.rewards.example/assets/app-collection/book.html"
        }

        baseActivity?.updateBottomBar(2)

        // Clearing the cache, disk files included, makes each load fetch the page again instead of
        // reusing a cached copy.
        webView?.clearCache(true)
        // The client is set before loadUrl so the first navigation already goes through the
        // assetLoader.
        webView?.webViewClient = MemberWebViewClient(url, this, assetLoader, 1)
        webView?.loadUrl(url.element)
    }

    override fun releaseViews() {
        NetworkUtils.retryCount = 0
    }

    override fun loadData() {
        baseActivity?.run {
            if (requestCode == 74) {
                // Entry 25's ordinal becomes the loader id, so createLoader maps that id back;
                // this fragment receives the result in onResultLoaded.
                this@CollectionFragment.initLoader(DspTypeHelper.ordinal(DspTypeHelper.values(30)[25]), null, this@CollectionFragment)
            }
        }
    }

    override fun onResultLoaded(loader: AsyncLoader, result: CallResult?) {
        // Same bounds fallback as createLoader, so the result is routed by the same mapping that
        // created the loader.
        val requestType = when {
            loader.requestId > 0 && DspTypeHelper.values(30).size > loader.requestId -> {
                DspTypeHelper.values(30)[loader.requestId]
            }

            else -> DspTypeHelper.values(30)[0]
        }

        when (LoaderTypeMap.mapping[DspTypeHelper.ordinal(requestType)]) {
            1 -> {
                // The loader is destroyed and progress hidden before the code check, so both
                // happen even when the result code is not 0000.
                destroyLoader(loader.requestId)
                hideProgress()
                val ticket = result?.data as TicketRecord
                if (StringUtils.equals(result.resultCode, "0000")) {
                    // ticketNo is flattened by stripping brackets, backslashes and quotes, then
                    // split on commas. For example, ["A1","B2"] gives A1 and B2. Any spaces after
                    // commas are kept, and itemIds changes only when the result code is "0000".
                    itemIds = (ticket.ticketNo).toString()
                        .replace("[", "")
                        .replace("]", "")
                        .replace("\\", "")
                        .replace("\"", "").split(",")
                }
            }
        }
    }

    override fun cancelRequests() {
    }
}
