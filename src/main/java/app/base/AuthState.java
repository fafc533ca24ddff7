package app.base;

import android.os.Bundle;

public final class AuthState {
    public final BaseActivity activity;

    public Exception error;
    public String labelText;
    public String valueText;
    public Bundle extras;
    public int state;
    public int count;
    public AlertDialogFragment callback;
    public int[] codes;

    public boolean finished;
    public BaseFragment handler;
    public String messageKey;

    /**
     * This sets state to 6 with the MESSAGE key and stores the listener. All other fields keep
     * their values.
     */
    public final void beginRequest(AlertDialogFragment listener) {
        this.state = 6;
        this.messageKey = "MESSAGE";
        this.callback = listener;
    }

    /**
     * Only the activity is set. The other fields start as null, 0 or false.
     */
    public AuthState(BaseActivity baseActivity) {
        this.activity = baseActivity;
    }
}
