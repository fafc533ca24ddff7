/*
 * Runs dialog, progress and fragment tasks on the main thread in the order their messages arrive.
 * Each message carrying a FragmentTask is queued, and a pass then carries out every queued task
 * according to its numeric state. States 1 and 3 show a fragment at containerId and hide those in
 * containerIds, state 2 adds or reuses a tagged BaseFragment on the back stack, states 4 and 5
 * show and dismiss the progress dialog, and state 6 shows a dialog. State 7 steps a web fragment
 * back or finishes the activity, and state 8 shows an error. Handled tasks get state 0 and are
 * removed at the end of the pass, and WebHelper.loggedIn serves as the flag that a progress dialog
 * is showing.
 */
package app.base

import android.os.Handler
import android.os.Looper
import android.os.Message
import app.network.WebHelper
import jp.co.evvario.jrepoint.R
import jp.co.evvario.jrepoint.controller.WebMainFragment
import java.util.ArrayList

/*
* Queues fragment, dialog and progress tasks posted as messages and runs them on the main thread.
*/
class FragmentTaskHandler : Handler(Looper.getMainLooper()) {
    /**
     * processQueue runs from handleMessage only while this is false.
     */
    var busy: Boolean = false

    var activity: BaseActivity? = null
    /**
     * Tasks in arrival order; a task stays queued until a pass sets its state to 0.
     */
    val pending: ArrayList<FragmentTask?> = ArrayList<FragmentTask?>()

    fun processQueue() {
        if (this.pending.size < 1) return

        var i = 0
        // The loop covers only the tasks present when it starts.
        val n = pending.size
        while (i < n) {
            val state = this.pending.get(i)
            // state 0 marks a task that has already been handled
            if (state == null || state.state != 0) {
                pending.size
                // The handler's own activity takes precedence over the task's; a task with no live
                // host still gets state 0 below and is dropped unrun.
                var host: BaseActivity? = activity
                if (host == null) host = state?.activity
                if (host != null && !host.isFinishing()) {
                    val manager = host.getSupportFragmentManager()
                    // Each nested test rules out one state, so the else branch of the test against
                    // k runs state k, and state 8 is checked last.
                    if (state == null || state.state != 1) {
                        if (state == null || state.state != 2) {
                            if (state == null || state.state != 3) {
                                if (state == null || state.state != 4) {
                                    if (state == null || state.state != 5) {
                                        if (state == null || state.state != 6) {
                                            if (state == null || state.state != 7) {
                                                if (state != null && state.state == 8) {
                                                    val error = state.error
                                                    if (error != null) host.showError(error)
                                                }
                                            } else {
                                                val transaction = manager.beginTransaction()
                                                val fragment = manager.findFragmentByTag(
                                                    state.messageKey
                                                )
                                                // Only a WebMainFragment found under messageKey is
                                                // handled; any other tag leaves the transaction
                                                // uncommitted.
                                                if (fragment != null && fragment is WebMainFragment) {
                                                    val webFrag =
                                                        fragment
                                                    var touched = false
                                                    if (webFrag.webView != null && webFrag.webView!!
                                                            .canGoBack()
                                                    ) {
                                                        val list = webFrag.webView!!
                                                            .copyBackForwardList()
                                                        // canGoBack means the current index is at least 1,
                                                        // so with current index 2 previousUrl becomes the
                                                        // URL of entry 1.
                                                        webFrag.previousUrl = list
                                                            .getItemAtIndex(list.getCurrentIndex() - 1)
                                                            .url
                                                        webFrag.webView!!.goBack()
                                                        touched = true
                                                    }

                                                    transaction.show(fragment)
                                                    transaction.commitAllowingStateLoss()
                                                    // With no page to go back to, the activity is
                                                    // finished with result 0.
                                                    if (!touched) {
                                                        host.finishWithResult(0)
                                                    }
                                                }
                                            }
                                        } else {
                                            val dialog = state.dialog
                                            if (dialog != null) {
                                                // State 6 shows the task's dialog under the
                                                // messageKey tag.
                                                dialog.show(manager, state.messageKey)
                                            }
                                        }
                                    } else {
                                        // State 5 dismisses the progress dialog only while the
                                        // flag says one is showing, then clears the flag either
                                        // way.
                                        if (WebHelper.loggedIn) {
                                            val progressDialog =
                                                manager.findFragmentByTag(
                                                    state.messageKey
                                                ) as ProgressDialogFragment?
                                            if (progressDialog != null) {
                                                // onDismiss is called directly with the fragment's
                                                // dialog, which must already exist or the !! throws.
                                                progressDialog.onDismiss(progressDialog.dialog!!)
                                            }
                                        }
                                        WebHelper.loggedIn = false
                                    }
                                } else {
                                    // State 4 adds a progress dialog only when none is flagged as
                                    // showing, so repeated requests do not stack dialogs.
                                    if (!WebHelper.loggedIn) {
                                        val progressFragment = ProgressDialogFragment()
                                        progressFragment.show(manager, state.messageKey)
                                    }
                                    WebHelper.loggedIn = true
                                }
                            } else {
                                val transaction = manager.beginTransaction()
                                // Every id in containerIds must resolve to a fragment, or the !! throws.
                                // The same rule applies in the state 1 branch.
                                val ns = state.containerIds
                                if (ns != null) {
                                    for (n in ns) {
                                        transaction.hide(manager.findFragmentById(n)!!)
                                    }
                                }

                                // State 3 requires the fragment at containerId to be a
                                // WebMainFragment, otherwise the cast throws.
                                val wfrag =
                                    manager.findFragmentById(state.containerId) as WebMainFragment
                                wfrag.reloadUrl(state.url)

                                transaction.show(wfrag)
                                transaction.commitAllowingStateLoss()
                            }
                        } else {
                            // State 2 reuses a fragment already registered under the tag and adds
                            // the task's fragment to fragment_container only when none is.
                            val tag = state.messageKey
                            var bfrag: BaseFragment = state.fragment
                            val transaction = manager.beginTransaction()
                            val existing = manager.findFragmentByTag(tag)
                            if (existing == null) {
                                transaction.add(R.id.fragment_container, bfrag, tag)
                            } else {
                                bfrag = existing as BaseFragment
                                if (state.finished) bfrag.initSafely(state.extras)
                            }
                            transaction.show(bfrag)
                            // The library reports false here only after disallowAddToBackStack, so
                            // a fresh transaction passes.
                            if (!transaction.isAddToBackStackAllowed) {
                                throw IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.")
                            }
                            transaction.addToBackStack(null)
                            transaction.commitAllowingStateLoss()
                            // A newly added fragment is initialised too, once the add has run.
                            if (existing == null && state.finished) {
                                manager.executePendingTransactions()
                                bfrag.initSafely(state.extras)
                            }
                        }
                    } else {
                        // State 1 hides every fragment in containerIds and shows the BaseFragment
                        // at containerId.
                        val transaction = manager.beginTransaction()
                        val ns = state.containerIds
                        if (ns != null) {
                            for (n in ns) {
                                transaction.hide(manager.findFragmentById(n)!!)
                            }
                        }

                        val bfrag =
                            manager.findFragmentById(state.containerId) as BaseFragment?
                        if (bfrag != null) {
                            // A missing fragment with id containerId skips the rest of this branch.
                            if (state.finished) bfrag.initSafely(state.extras)
                            transaction.show(bfrag)
                            transaction.commitAllowingStateLoss()
                        }
                    }
                }
                // Every visited task is marked handled, whether or not a host was found.
                state?.state = 0
                pending.set(i, state)
            }
            i++
        }

        //clean up
        i = pending.size - 1
        // The walk runs backwards so removeAt does not shift the entries still to be checked.
        while (i >= 0) {
            val state = pending.get(i)
            if (state != null && state.state == 0) pending.removeAt(i)
            i--
        }
    }

    override fun handleMessage(msg: Message) {
        msg.toString()
        val obj = msg.obj
        // Objects that are not FragmentTask are not queued, but they still trigger a pass.
        if (obj != null && obj is FragmentTask) pending.add(
            obj
        )
        // The pass runs even when the message added nothing, and it also retries tasks left
        // unhandled by an earlier pass.
        if (!busy) processQueue()
    }
}
