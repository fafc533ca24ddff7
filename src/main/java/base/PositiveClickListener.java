package base;

import android.content.DialogInterface;

import jp.co.evvario.jrepoint.controller.MainActivity;

/**
 * Positive button of a main screen dialog. Kind 0 is the logout confirmation: it starts the
 * logout request (loader 10).
 */
public final class PositiveClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final MainActivity owner;

    public PositiveClickListener(int kind, MainActivity owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            owner.startLoader(10, null, owner);
        }
    }
}
