/*
 * Provides a base fragment that turns lifecycle and click callbacks into overridable hooks and
 * reports their exceptions through the host BaseActivity. Loader work flows from initLoader,
 * through LoaderManager and the subclass's createLoader, into onLoadFinished. That method records
 * the loader id, runs the activity's result check, restarts the app on result code 8000 and then
 * hands the result to onResultLoaded. Alerts, progress and errors are sent as FragmentTask objects
 * to baseActivity.postDialog. baseActivity is bound in onViewCreated and onResume, and most
 * helpers dereference it with !!, so they must run after one of those.
 */
package app.base

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import app.api2.AsyncLoader
import app.data.CallResult
import app.network.WebHelper
import util.StringUtils
import app.types.DspTypeHelper
import jp.co.evvario.jrepoint.R
import org.json.JSONException

open class BaseFragment : Fragment(), View.OnClickListener, LoaderManager.LoaderCallbacks<CallResult?> {
    var hostContext: Context? = null
    @JvmField
    var baseActivity: BaseActivity? = null
    /**
     * Set to the finishing loader's id in onLoadFinished and reset to 0 after a normal pass or a
     * successful initSafely; it keeps the id when the result code is 8000 or handling throws.
     */
    var errorCode: Int = 0

    fun highlightField(fieldId: Int) {
        val view = getView()
        if (view == null) return
        // The cast requires fieldId to name an EditText in this fragment's view; setLevel(1)
        // switches a level-aware background, such as a level-list, to its level-1 item.
        val editText = view.findViewById<View?>(fieldId) as EditText
        editText.getBackground().setLevel(1)
    }

    fun showAlert(
        title: String?,
        message: String?,
        listener: DialogInterface.OnClickListener?
    ) {
        val fragment = AlertDialogFragment()
        fragment.title = title
        fragment.message = message
        fragment.positiveLabel = getString(android.R.string.ok)
        fragment.positiveListener = listener
        FragmentTaskHandler()
        // The alert is not shown here but travels as a FragmentTask through the activity's
        // postDialog.
        val state = FragmentTask(baseActivity)
        state.beginRequest(fragment)
        baseActivity!!.postDialog(state)
    }

    fun showProgress() {
        val text = getString(R.string.none)
        FragmentTaskHandler()
        val state = FragmentTask(baseActivity)
        // State 4 is the value FragmentTaskHandler handles by showing a ProgressDialogFragment
        // tagged with messageKey, here PROGRESS.
        state.state = 4
        state.messageKey = "PROGRESS"
        state.labelText = text
        baseActivity!!.postDialog(state)
    }

    fun openLink(link: String?) {
        BaseActivity.handleUrl(baseActivity!!, link)
    }

    fun initLoader(id: Int, args: Bundle?, listener: LoaderManager.LoaderCallbacks<CallResult?>?) {
        val loader: Loader<CallResult?>? = LoaderManager.getInstance(baseActivity!!)
            .getLoader<CallResult?>(id)
        // An existing loader that has started is destroyed, so initLoader below builds a fresh one
        // through onCreateLoader instead of reusing the old one and its last result.
        if (loader == null || loader.isStarted) {
            LoaderManager.getInstance(baseActivity!!).destroyLoader(id)
        }
        LoaderManager.getInstance(baseActivity!!).initLoader(id, args, listener!!)
    }

    final override fun onLoaderReset(loader: Loader<CallResult?>) {
        loader.reset()
    }

    open fun onInitData(savedInstance: Bundle?) {}
    fun initSafely(savedInstance: Bundle?) {
        try {
            this.onInitData(savedInstance)
            // The error code is cleared only when onInitData returns normally.
            this.errorCode = 0
        } catch (e: Exception) {
            baseActivity!!.showError(e)
        }
    }

    @Throws(JSONException::class)
    open fun loadData() {
    }

    open fun cancelRequests() {
    }

    open fun createLoader(
        id: Int,
        args: Bundle?
    ): AsyncLoader? {
        return null
    }

    final override fun onCreateLoader(
        id: Int,
        args: Bundle?
    ): Loader<CallResult?> {
        // Subclasses must return a loader for every id they pass to initLoader, because the
        // default createLoader returns null and the !! then throws.
        return createLoader(id, args)!!
    }

    open fun onResultLoaded(
        loader: AsyncLoader,
        result: CallResult?
    ) {
    }

    final override fun onLoadFinished(loader: Loader<CallResult?>, data: CallResult?) {
        val result = data
        var exception: Exception? = null
        try {
            val code = loader.id
            // The field records the loader id, while the local errorCode below shadows it and
            // holds the mapped code.
            errorCode = code
            val errors: IntArray = DspTypeHelper.values(30)
            // The loader id indexes the table: with 30 entries, id 3 maps to entry 3, while id 0
            // or any id of 30 or more keeps the code at 1.
            var errorCode: Int = 1
            if (code > 0 && errors.size > code) {
                errorCode = errors[code]
            }

            // Mapped codes 22 and 23 skip the activity's checkResult.
            if (errorCode != 22 && errorCode != 23) baseActivity!!.checkResult(
                result
            )
            val success = result?.success
            // A null result makes success!! throw; the catch then posts the exception as an error
            // task.
            if (!success!! && StringUtils.isEqual(
                    result!!.resultCode,
                    "8000"
                )
            ) {
                hideProgress()
                WebHelper.restartApplication(baseActivity)
                return
            }
            onResultLoaded(loader as AsyncLoader, result)
        } catch (e: Exception) {
            exception = e
        }

        if (exception == null) {
            // After a normal pass the field is cleared unless the result code is 8000.
            if (!StringUtils.isEqual(
                    if (result != null) result.resultCode else null,
                    "8000"
                )
            ) errorCode = 0
        } else {
            FragmentTaskHandler()
            val state = FragmentTask(baseActivity)
            // State 8 is the value FragmentTaskHandler handles by passing error to the activity's
            // showError.
            state.state = 8
            state.error = exception
            baseActivity!!.postDialog(state)
        }
    }

    open fun createView(
        inflater: LayoutInflater?,
        parent: ViewGroup?
    ): View? {
        return null
    }

    open fun onViewReady(savedInstance: Bundle?) {
    }

    open fun onClickItem(button: View?) {
    }

    open fun releaseViews() {
    }

    fun hideProgress() {
        baseActivity!!.hideProgress()
    }

    fun destroyLoader(id: Int) {
        val loader: Loader<CallResult?>? = LoaderManager.getInstance(baseActivity!!).getLoader<CallResult?>(id)
        if (loader != null) {
            LoaderManager.getInstance(baseActivity!!).destroyLoader(id)
        }
    }

    fun finishWithResult(code: Int) {
        baseActivity!!.finishWithResult(code)
    }

    // Appends the push=1 query parameter before handing the URL to the activity
    fun loadUrlWithPush(url: String?) {
        var url = url
        if (StringUtils.isNotEmpty(url)) {
            // For example, "page" becomes "page?push=1" and "page?id=5" becomes
            // "page?id=5&push=1"; null or empty URLs are passed on unchanged.
            url += (if (url != null) (if (url.indexOf("?") != -1) "&" else "?") else "&") + "push=1"
        }
        baseActivity!!.checkLoginState(url)
    }

    final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result code 99 is passed up by finishing the activity; any other result code, not the
        // request code, goes to onRequestCode.
        if (resultCode == 99) {
            baseActivity?.finishWithResult(99)
            return
        }
        baseActivity?.onRequestCode(resultCode)
    }

    final override fun onClick(button: View?) {
        try {
            // ignore clicks that follow the previous one within 500 ms
            if (System.currentTimeMillis() - lastClickTime >= 500L) {
                // lastClickTime lives in the companion, so the 500 ms window spans every
                // BaseFragment, not just this one.
                lastClickTime = System.currentTimeMillis()
                onClickItem(button)
            }
        } catch (e: Exception) {
            baseActivity!!.showError(e)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstance: Bundle?
    ): View? {
        super.onCreateView(inflater, parent, savedInstance)
        return createView(inflater, parent)
    }

    final override fun onDestroyView() {
        super.onDestroyView()
        try {
            releaseViews()
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        hostContext = getActivity()
        // The cast throws if the host is not a BaseActivity; the same binding in onViewCreated and
        // here keeps both references set before the hooks run.
        baseActivity = getActivity() as BaseActivity
        hideProgress()
        try {
            // Exceptions from loadData are dropped here, unlike those from onViewReady and
            // onClickItem, which go to showError.
            loadData()
        } catch (_: Exception) {
        }
    }

    final override fun onStart() {
        super.onStart()
        hideProgress()
    }

    final override fun onStop() {
        super.onStop()
        try {
            // Exceptions from cancelRequests are ignored so that onStop still completes.
            cancelRequests()
        } catch (e: Exception) {
        }
    }

    final override fun onViewCreated(root: View, savedInstance: Bundle?) {
        super.onViewCreated(root, savedInstance)
        hostContext = getActivity()
        baseActivity = getActivity() as BaseActivity
        try {
            onViewReady(savedInstance)
        } catch (e: Exception) {
            baseActivity!!.showError(e)
        }
    }

    // The host context under the name the check-in and settings screens use.
    val baseContext: Context?
        get() = hostContext

    companion object {
        @JvmField
        var lastClickTime: Long = 0
    }
}
