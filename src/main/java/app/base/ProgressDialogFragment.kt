/*
 * Shows a non-cancelable dialog styled with ProgressDialogStyle that holds a lone spinning
 * ProgressBar. The Dialog and bar sit in the companion, so every instance's onCreateDialog returns
 * the one built first until a destroy clears them.
 */
package app.base

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import jp.co.evvario.jrepoint.R

class ProgressDialogFragment : DialogFragment() {
    override fun onDestroy() {
        super.onDestroy()
        // Clearing the shared dialog makes the next instance build a new one for its own activity.
        progressDialog = null
        progressBar = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // the progress dialog is shared between instances
        if (progressDialog == null) {
            val v: ViewGroup = LinearLayout(getActivity())
            progressDialog = Dialog(requireActivity(), R.style.ProgressDialogStyle)
            progressDialog!!.setCanceledOnTouchOutside(false)
            isCancelable = false
            val dialog = this.dialog
            if (dialog != null) dialog.setCancelable(false)
            progressBar = ProgressBar(getActivity())
            progressBar!!.setVisibility(View.VISIBLE)
            v.addView(progressBar)
            if (progressDialog != null) progressDialog!!.setContentView(v)
        }

        return progressDialog!!
    }

    companion object {
        @JvmField
        var progressDialog: Dialog? = null

        @JvmField
        var progressBar: ProgressBar? = null
    }
}
