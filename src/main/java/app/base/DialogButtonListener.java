/*
 * Handles the button of an alert shown by a WebPageFragment and picks the action from the kind
 * fixed at construction. The dialog and the index of the pressed button are not consulted, so
 * every button of a dialog takes the same action.
 */
package app.base;

import android.content.DialogInterface;

import app.network.WebHelper;
import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 calls finishWithResult(99). Kind 1 and every other kind restart the app through the owner's
 * baseActivity. AuthResultCallback passes 1 for errors and 2 for failures.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final WebPageFragment owner;
    public final int kind;

    public DialogButtonListener(WebPageFragment webPageFragment, int kind) {
        this.kind = kind;
        this.owner = webPageFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                BaseFragment baseFragment = this.owner;
                // The null check fails with an exception before any action runs, so a listener
                // built with a null fragment crashes on click rather than doing nothing.
                Intrinsics.checkNotNullParameter(baseFragment, "this$0");
                baseFragment.finishWithResult(99);
                return;
            case 1:
                BaseFragment baseFragment2 = this.owner;
                Intrinsics.checkNotNullParameter(baseFragment2, "this$0");
                // Restarts through the fragment's baseActivity field as it is at click time, not
                // as it was when the dialog was built.
                WebHelper.restartApplication(baseFragment2.baseActivity);
                return;
            default:
                BaseFragment baseFragment3 = this.owner;
                Intrinsics.checkNotNullParameter(baseFragment3, "this$0");
                WebHelper.restartApplication(baseFragment3.baseActivity);
                return;
        }
    }
}
