/*
 * Handles release of the BACK key on an AlertDialogFragment's dialog by running the fragment's
 * negative listener, else its positive one, else dismissing the fragment. The key-down event and
 * all other keys are not consumed.
 */
package app.base;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Dialog key listener for BACK-on-ACTION_UP.
 */
public final class BackKeyListener implements DialogInterface.OnKeyListener {

    public final AlertDialogFragment dialog;

    public BackKeyListener(AlertDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        AlertDialogFragment fragment = dialog;
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (fragment.negativeListener != null) {
                // The negative listener wins over the positive.
                fragment.negativeListener.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
            } else if (fragment.positiveListener != null) {
                fragment.positiveListener.onClick(dialogInterface, DialogInterface.BUTTON_POSITIVE);
            } else {
                fragment.dismiss();
            }
            // Returning true consumes the release, so the dialog's own back handling does not also
            // act on it.
            return true;
        }
        return false;
    }
}
