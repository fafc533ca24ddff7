/*
 * Dialog button listener whose every kind, whether 0, 1 or any other value, cancels the dialog it
 * is attached to; the button index passed as which is not used.
 */
package app.base;

import android.content.DialogInterface;

/**
 * Dialog button listener that cancels the dialog.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    public CancelClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                dialog.cancel();
                break;
            case 1:
                dialog.cancel();
                break;
            default:
                dialog.cancel();
                break;
        }
    }
}
