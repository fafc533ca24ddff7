package listener;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;

/**
 * Completion of the in-app review request: when the review info arrived and the screen is still
 * attached, the review flow is launched over the screen's activity. A failed request is dropped.
 */
public final class ReviewFlowListener implements OnCompleteListener<ReviewInfo> {
    public final int kind;
    public final ReviewManager reviewManager;
    public final Fragment fragment;

    public ReviewFlowListener(int kind, ReviewManager reviewManager, Fragment fragment) {
        this.kind = kind;
        this.reviewManager = reviewManager;
        this.fragment = fragment;
    }

    @Override
    public void onComplete(Task<ReviewInfo> task) {
        FragmentActivity activity = fragment.getActivity();
        if (task.isSuccessful() && activity != null) {
            reviewManager.launchReviewFlow(activity, task.getResult());
        }
    }
}
