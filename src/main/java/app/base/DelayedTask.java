/*
 * Runnable whose kind picks one deferred action on target: starting a data load, dismissing a
 * dialog fragment, moving from the start screen to the loading screen, or ending a location wait
 * in one of three check-in fragments. Target must be the type that branch casts to, or run throws
 * ClassCastException. The start-screen and check-in branches each reset a pending field on their
 * owner. Kinds outside 0 to 5 do nothing.
 */
package app.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import jp.co.evvario.jrepoint.controller.MainActivity;
import jp.co.evvario.jrepoint.controller.WebMainFragment;
import jp.co.evvario.jrepoint.controller.boot.LoadingActivity;
import jp.co.evvario.jrepoint.controller.boot.StartActivity;
import jp.co.evvario.jrepoint.controller.checkin.CheckinFragment;
import jp.co.evvario.jrepoint.controller.checkin.EventCheckinFragment;

import app.checkin.CheckinKeyFragment;

/**
 * Runnable that performs one of several actions on the target, chosen by kind.
 */
public final class DelayedTask implements Runnable {

    public final int kind;
    public final Object target;

    public DelayedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                activity.startDataLoad();
                break;
            }
            case 1: {
                WebMainFragment fragment = (WebMainFragment) target;
                try {
                    // Dismiss the first dialog fragment still shown
                    Object found = null;
                    // Only the first DialogFragment in the manager's list is dismissed.
                    // getActivity returns null once the fragment is detached, and then nothing is
                    // dismissed.
                    FragmentActivity activity = fragment.getActivity();
                    if (activity != null) {
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        if (fragmentManager != null) {
                            Iterable fragments = fragmentManager.getFragments();
                            if (fragments != null) {
                                for (Object candidate : fragments) {
                                    if (candidate instanceof DialogFragment) {
                                        found = candidate;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    DialogFragment dialogFragment = (DialogFragment) found;
                    if (dialogFragment != null) {
                        dialogFragment.dismiss();
                    }
                } catch (Exception e) {
                    // Any failure while finding or dismissing the dialog, such as dismissing after
                    // the activity's state has been saved, is logged and swallowed, so this branch
                    // does not throw.
                    Log.e("WebMainFragment::onReceivedError", "remove old dialog fragment error", e);
                }
                break;
            }
            case 2: {
                StartActivity activity = (StartActivity) target;
                Intent intent = new Intent(activity, LoadingActivity.class);
                Intent launchIntent = activity.getIntent();
                // Launch extras are copied to the loading screen only when present, so a plain
                // launch passes none.
                if (launchIntent != null && launchIntent.getExtras() != null) {
                    Bundle extras = launchIntent.getExtras();
                    intent.putExtras(extras);
                }
                activity.startActivity(intent);
                activity.finish();
                // Cleared after the start screen finishes, marking the deferred start as done.
                activity.pendingStart = null;
                break;
            }
            case 3: {
                CheckinFragment fragment = (CheckinFragment) target;
                // The flag is cleared before the timeout handling runs, so it is reset even if
                // that handling fails or is skipped.
                fragment.waitingLocation = false;
                try {
                    // requireContext throws IllegalStateException when the fragment is not
                    // attached, which skips handleLocationTimeout. That exception, and any thrown
                    // by the handler, are swallowed.
                    fragment.requireContext();
                    fragment.handleLocationTimeout();
                } catch (Exception e) {
                    // ignored, e.g. when the fragment is no longer attached
                }
                break;
            }
            case 4: {
                CheckinKeyFragment fragment = (CheckinKeyFragment) target;
                // The timeout flag is cleared first, then the location task is stopped, which ends
                // the wait.
                fragment.timeoutScheduled = false;
                fragment.locationTask.stop();
                break;
            }
            case 5: {
                EventCheckinFragment fragment = (EventCheckinFragment) target;
                // Unlike kind 4, this clears the locating flag and then starts the location task
                // rather than stopping it.
                fragment.locating = false;
                fragment.locationTask.start();
                break;
            }
        }
    }
}
