/*
 * Hosts one sub-screen chosen by the integer requestCode, which is read from the launching
 * intent's "dsp_id" extra. setupUi sets the layout, reads the intent's URL and extras, wires the
 * help button and calls refreshFragment, which onPreload also runs again. refreshFragment finds
 * the ScreenPage whose ordinal equals requestCode, shows or hides the help button by that page's
 * level, hides the keyboard, builds the matching fragment and posts it as a FragmentTask to
 * messageHandler. Back presses and help clicks either finish the activity with a result code or
 * post a FragmentTask, depending on level and requestCode.
 */
package jp.co.evvario.jrepoint.controller

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import app.auth.BarcodeFragment
import app.auth.MailAuthFragment
import app.auth2.PasswordFragment
import app.base.FragmentTask
import app.base.BaseActivity
import app.base.BaseFragment
import app.checkin.CheckinKeyFragment
import app.checkin.SecretCheckInFragment
import jp.co.evvario.jrepoint.R
import jp.co.evvario.jrepoint.controller.checkin.CheckinFragment
import jp.co.evvario.jrepoint.controller.checkin.EventCheckinFragment
import jp.co.evvario.jrepoint.controller.collection.CollectionFragment
import app.network.NetworkUtils
import app.network.ScreenPage
import app.ui.location.LocationSettingsFragment as AppSettingFragment
import util.StringUtils

class SubActivity : BaseActivity() {

    /**
     * URL from the intent; refreshFragment replaces it with the page's default URL when it is null
     * or empty, and only the WebMainFragment branch passes it on.
     */
    var pageUrl: String? = null

    /**
     * All intent extras, handed unchanged as arguments to the password, check-in and event
     * fragments.
     */
    var arguments: Bundle? = null

    /**
     * Key sent with each FragmentTask; refreshFragment overwrites it with the matched ScreenPage
     * name, so "WEB" holds only until the first refresh.
     */
    var fragmentTag = "WEB"

    /**
     * コンテンツの初期設定を行います。
     */
    override fun onPreload() {
        refreshFragment()
    }

    /**
     * fragment 操作
     */
    fun refreshFragment() {

        // ヘルプ表示状態を設定
        val lyHelp =
            findViewById<View>(R.id.ly_help) as LinearLayout?

        val pageLevel =
            ScreenPage.values().firstOrNull { it.ordinal == requestCode }?.getLevel() ?: 0
        // The level comes from the ScreenPage whose ordinal equals requestCode; no match gives
        // level 0, which falls to the last branch and shows the button. Levels 1 and 4 hide it and
        // drop its listener, and every other level shows it.
        if (3 == pageLevel) {
            lyHelp?.visibility = View.VISIBLE
            lyHelp?.setOnClickListener(this)
        } else if (4 == pageLevel) {
            lyHelp?.visibility = View.GONE
            lyHelp?.setOnClickListener(null)
        } else if (1 == pageLevel) {
            lyHelp?.visibility = View.GONE
            lyHelp?.setOnClickListener(null)
        } else {
            lyHelp?.visibility = View.VISIBLE
            lyHelp?.setOnClickListener(this)
        }

        // root layout
        val lytRoot =
            findViewById<View>(R.id.main_activity) as LinearLayout?
        val imm =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Closes the soft keyboard before the new fragment is shown.
        imm.hideSoftInputFromWindow(lytRoot?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

        // Fragmentを作成する
        val bundle = Bundle()
        // An unknown requestCode falls back to ScreenPage.WEB and so to the web branch below; for
        // example, a requestCode equal to CHECKIN's ordinal gives a CheckinFragment with tag
        // "CHECKIN".
        val page =
            ScreenPage.values().firstOrNull { it.ordinal == requestCode } ?: ScreenPage.WEB
        // URL未指定の場合は画面既定のURLを使用
        val defaultUrl = page.url
        // A URL passed in the intent wins. The page default is used only when pageUrl is null or
        // empty.
        if (defaultUrl != null && StringUtils.isEmpty(pageUrl)) {
            pageUrl = defaultUrl
        }
        fragmentTag = page.name
        // Stays true for the native fragments and is set false only for the web fragment; it
        // travels inside the FragmentTask.
        var finished = true
        val fragment: BaseFragment
        when (page) {
            ScreenPage.PW2ND_AUTH -> {
                fragment = PasswordFragment()
                fragment.arguments = arguments
            }
            ScreenPage.CHECKIN -> {
                fragment = CheckinFragment()
                fragment.arguments = arguments
            }
            ScreenPage.CHECKIN_KEY -> {
                fragment = CheckinKeyFragment()
                fragment.arguments = arguments
            }
            ScreenPage.EVENT, ScreenPage.EVENT_CHECKIN -> {
                fragment = EventCheckinFragment()
                fragment.arguments = arguments
            }
            ScreenPage.SECRET_CHECKIN -> {
                fragment = SecretCheckInFragment()
                fragment.arguments = arguments
            }
            // These four fragments get no arguments, so the intent extras do not reach them.
            ScreenPage.APP_SETTING -> fragment = AppSettingFragment()
            ScreenPage.BARCODE -> fragment = BarcodeFragment()
            ScreenPage.GAME -> fragment = CollectionFragment()
            ScreenPage.MAIL_AUTH, ScreenPage.BARCODE_MAIL_AUTH -> fragment = MailAuthFragment()
            else -> {
                // The web fragment gets a fresh bundle holding only the resolved URL under "url",
                // not the intent extras.
                bundle.putString("url", pageUrl)
                fragment = WebMainFragment()
                fragment.arguments = bundle
                finished = false
            }
        }

        // The FragmentTask carries state 2, the fragment and the finished flag. It is posted as
        // message what=1.
        val messageHandler = messageHandler
        (if (messageHandler != null) FragmentTask(this) else null)!!.apply {
            state = 2
            messageKey = fragmentTag
            this.fragment = fragment
            this.finished = finished
            extras = Bundle()
        }.also {
            messageHandler?.sendMessage(
                messageHandler.obtainMessage(
                    1,
                    it
                )
            )
        }
    }

    /**
     * 端末の戻るボタンがクリックされた場合に呼び出されます。
     */
    override fun onBackKey() {

        val pageLevel =
            ScreenPage.values().firstOrNull { it.ordinal == requestCode }?.getLevel() ?: 0
        // Levels 3 and 4 reset retryCount to 0, set cookiesSynced and finish with result 1; level
        // 1 ignores the back key entirely.
        if (3 == pageLevel || 4 == pageLevel) {
            if (0 != NetworkUtils.retryCount) {
                NetworkUtils.retryCount = 0
            }
            NetworkUtils.cookiesSynced = true
            finishWithResult(1)
            applyFinishTransition()
            return
        } else if (1 == pageLevel) {
            return
        }

        // For requestCode 93 the back key does not finish the activity; it posts a FragmentTask
        // with state 7 and the current tag and leaves the next step to the handler. All other
        // codes finish with result 0.
        if (93 == requestCode) {
            // messageHandler must be set at this point or the non-null assertion throws.
            val messageHandler = messageHandler!!
            FragmentTask(this).apply {
                state = 7
                messageKey = fragmentTag
            }.also {
                messageHandler.sendMessage(
                    messageHandler.obtainMessage(
                        1,
                        it
                    )
                )
            }
        } else {
            finishWithResult(0)
            applyFinishTransition()
        }


    }

    override fun onDebouncedClick(view: View?) {
        // The help button does the same as back on level 3 or 4: it resets retryCount, sets
        // cookiesSynced and finishes with result 1.
        if (view?.id == R.id.ly_help) {
            if (0 != NetworkUtils.retryCount) {
                NetworkUtils.retryCount = 0
            }
            NetworkUtils.cookiesSynced = true
            finishWithResult(1)
            applyFinishTransition()
        }
    }

    /**
     * ユーザインタフェースの初期化処理を行います。
     */
    override fun setupUi() {
        // サブ画面レイアウトを設定
        setContentView(R.layout.layout_act_sub)

        // インテントから起動パラメータを取得
        val intent = intent
        // Selects the ScreenPage by ordinal; a missing extra gives 0.
        requestCode = intent.getIntExtra("dsp_id", 0)
        pageUrl = intent.getStringExtra("url")
        // For this one URL the layout is swapped for the embedded-bar variant. This happens before
        // the ly_help lookup below, so that lookup finds the view in the layout actually shown.
        if (pageUrl == "https://www2.rewards.example/member/checkin-hint/") {
            setContentView(R.layout.layout_act_sub_embedded_bar)
        }
        arguments = intent.extras

        // ヘルプボタン処理
        val lyHelp =
            findViewById<View>(R.id.ly_help) as LinearLayout
        // lyHelp is cast as non-null, so both layouts need a ly_help view; refreshFragment then
        // sets its visibility and listener again by level.
        lyHelp.setOnClickListener(this)

        // 各機能を作成
        refreshFragment()
    }
}
