package app.base;

import android.os.Bundle;

/**
 * A fragment, dialog or progress task that FragmentTaskHandler runs on the main thread; state
 * selects what it does.
 */
public final class FragmentTask {
    public final BaseActivity activity;

    public Exception error;
    public String labelText;
    public String url;
    public Bundle extras;
    public int state;
    public int containerId;
    public AlertDialogFragment dialog;
    public int[] containerIds;

    public boolean finished;
    public BaseFragment fragment;
    public String messageKey;

    /**
     * This sets state to 6 with the MESSAGE key and stores the dialog. All other fields keep
     * their values.
     */
    public final void beginRequest(AlertDialogFragment dialog) {
        this.state = 6;
        this.messageKey = "MESSAGE";
        this.dialog = dialog;
    }

    /**
     * Only the activity is set. The other fields start as null, 0 or false.
     */
    public FragmentTask(BaseActivity baseActivity) {
        this.activity = baseActivity;
    }
}
