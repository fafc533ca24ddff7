/*
 * A holder of two fields whose meaning depends on the constructor used. Each instance method casts
 * primary and secondary to the types one constructor stores, so calling it on an instance built
 * another way throws ClassCastException. The constructors store gradient colours and stops, a
 * SparseIntArray pair, two synchronized weak maps, a BitGrid with its RectangleDetector, an
 * InAppReviewClient with a main-thread Handler, or any two objects, such as those b and get read.
 * The static helpers need no instance.
 */
package app.api2;

import app.tasks.CompletionTask;
import app.tasks.TaskSource;

import app.scan.Coordinates;
import app.scan.DetectionException;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.measurement.v_2;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import app.apierror.StatusCallException;
import app.apierror.StatusException;
import app.backend.BackendConfig;
import app.backend.BackendConfigFactory;
import app.backend.BackendContext;
import app.common.CommonUtils;
import app.detector.RectangleDetector;
import app.inject.ObjectFactory;
import app.inject.ValueHolder;
import app.logging.PlayLogger;
import app.matrix.BitGrid;
import app.model.QueryBuilder;
import app.review.InAppReviewClient;
import app.review.RequestReviewCall;
import app.review.ReviewRequest;
import app.review.ReviewRequestData;
import app.review.ReviewResultReceiver;
import app.reviewerrors.ErrorMessages;
import app.reviewservice.ConnectorRunnable;
import app.reviewservice.ServiceConnector;

public final class ReviewHelper implements ObjectFactory, v_2 {

    public final Object primary;
    public final Object secondary;

    public ReviewHelper(Object primary, Object secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Stores the same two fields as the two-argument form but takes them in the other order; the
     * boolean only selects this overload.
     */
    public ReviewHelper(Object secondary, Object primary, boolean unused) {
        this.secondary = secondary;
        this.primary = primary;
    }

    /**
     * State 7 gives two SparseIntArrays, as clearCache expects; any other value gives two
     * synchronized WeakHashMaps, as notifyCallbacks expects.
     */
    public ReviewHelper(int state) {
        switch (state) {
            case 7:
                primary = new SparseIntArray();
                secondary = new SparseIntArray();
                break;
            default:
                primary = Collections.synchronizedMap(new WeakHashMap());
                secondary = Collections.synchronizedMap(new WeakHashMap());
                break;
        }
    }

    public ReviewHelper(InAppReviewClient client) {
        secondary = new Handler(Looper.getMainLooper());
        this.primary = client;
    }

    public ReviewHelper(BitGrid image) throws DetectionException {
        this.primary = image;
        secondary = new RectangleDetector(image);
    }

    /**
     * Stops come from positions by index, so it must be at least as long as colors, and null
     * entries throw on unboxing.
     */
    public ReviewHelper(ArrayList colors, ArrayList positions) {
        int size = colors.size();
        primary = new int[size];
        secondary = new float[size];
        for (int i = 0; i < size; i++) {
            ((int[]) primary)[i] = (Integer) colors.get(i);
            ((float[]) secondary)[i] = (Float) positions.get(i);
        }
    }

    public ReviewHelper(int startColor, int endColor) {
        primary = new int[]{startColor, endColor};
        secondary = new float[]{0.0F, 1.0F};
    }

    public ReviewHelper(int startColor, int centerColor, int endColor) {
        primary = new int[]{startColor, centerColor, endColor};
        secondary = new float[]{0.0F, 0.5F, 1.0F};
    }

    // Walks count items in groups of chunkSize and returns the resulting group count
    public static int countChunks(int count, int chunkSize) {
        int filled = 0;
        int chunks = 0;
        for (int index = 0; index < count; index++) {
            // For positive chunkSize, filled resets on reaching it, so the filled > chunkSize
            // branch runs only when chunkSize is zero or negative. In that case every item counts
            // and the final check adds one more.
            if (++filled == chunkSize) {
                chunks++;
                filled = 0;
            } else if (filled > chunkSize) {
                chunks++;
                filled = 1;
            }
        }
        // A trailing group counts only when it is one short of full: count 5 with chunkSize 3
        // leaves filled 2 and gives 2, while count 4 leaves filled 1 and gives 1.
        return filled + 1 > chunkSize ? chunks + 1 : chunks;
    }

    // Moves the point one unit further away from (fromX, fromY) on both axes
    public static Coordinates moveAway(Coordinates point, float fromX, float fromY) {
        float x = point.x;
        // A point level with the reference on an axis moves +1 on it; for example (3, 5) from (4,
        // 4) becomes (2, 6).
        float newX = x < fromX ? x - 1.0F : x + 1.0F;
        float y = point.y;
        float newY = y < fromY ? y - 1.0F : y + 1.0F;
        return new Coordinates(newX, newY);
    }

    // Moves from a (div + 1)-th of the way towards to
    public static Coordinates shiftPoint(Coordinates from, Coordinates to, int div) {
        float toX = to.x;
        float fromX = from.x;
        float steps = div + 1;
        float toY = to.y;
        float fromY = from.y;
        // div 0 lands on to; from (0, 0) towards (8, 4) with div 3 gives (2, 1). div -1 divides by
        // zero in float and yields infinite or NaN coordinates, not an exception.
        return new Coordinates(fromX + (toX - fromX) / steps, fromY + (toY - fromY) / steps);
    }

    @Override
    public QueryBuilder b(com.google.android.gms.internal.measurement.o_2 responseLoggingInterceptor) {
        QueryBuilder builder1 = ((QueryBuilder) primary).copy();
        builder1.add((String) secondary, responseLoggingInterceptor);
        return builder1;
    }

    public void clearCache() {
        ((SparseIntArray) primary).clear();
    }

    public boolean isInBounds(Coordinates point) {
        float x = point.x;
        // Both upper bounds are exclusive, so x equal to width fails; the comparisons are on
        // floats, so 9.5 passes for a width of 10.
        boolean xValid = x >= 0.0F && x < ((BitGrid) this.primary).width;
        float y = point.y;
        boolean yValid = y > 0.0F && y < ((BitGrid) this.primary).height;
        return xValid && yValid;
    }

    public CompletionTask launchReviewFlow(FragmentActivity activity, ReviewRequest info) {
        ReviewRequestData reviewInfo = (ReviewRequestData) info;
        // A no-op review request completes at once with null and shows nothing.
        if (reviewInfo.noOp) {
            return CommonUtils.completedTask(null);
        }

        Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
        intent.putExtra("confirmation_intent", reviewInfo.confirmationIntent);
        intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());

        TaskSource source = new TaskSource();
        Handler handler = (Handler) secondary;
        // The main-thread Handler and source travel with the receiver to the dialog activity; the
        // returned task is source's, so it settles only through that receiver.
        intent.putExtra("result_receiver", new ReviewResultReceiver(handler, source));
        activity.startActivity(intent);
        return source.task;
    }

    public CompletionTask requestReview() {
        CompletionTask taskF;

        Object[] arrayOfObject1 = new Object[1];
        InAppReviewClient manager = (InAppReviewClient) this.primary;
        arrayOfObject1[0] = manager.packageName;
        PlayLogger logger = InAppReviewClient.LOGGER;
        logger.info("requestInAppReview (%s)", arrayOfObject1);

        ServiceConnector managerInterface = manager.connector;

        // With no connector the call fails right away with status code -1 and nothing is posted.
        if (managerInterface == null) {
            Object[] arrayOfObject2 = new Object[0];
            if (Log.isLoggable("PlayCore", 6))
                Log.e("PlayCore", PlayLogger.format(logger.prefix, "Play Store app is either not installed or not the official version", arrayOfObject2));
            Locale locale = Locale.getDefault();
            Integer errorCode = -1;
            HashMap messages = ErrorMessages.messages;
            Integer errorKey = -1;
            // If ErrorMessages has no entry for -1, the text after the colon is empty; otherwise
            // the message is followed by a docs link anchored at the code's name from codeNames.
            String message = String.format(locale, "Review Error(%d): %s", errorCode,
                    !messages.containsKey(errorKey) ? ""
                    : (String) messages.get(errorKey)
                    + " (https://developer.android.com/reference/com/google/android/play/core/review/model/ReviewErrorCode.html#"
                    + (String) ErrorMessages.codeNames.get(errorKey) + ")");
            Status status = new Status(-1, message, null, null);
            taskF = CommonUtils.failedTask(new StatusException(status));
        } else {
            TaskSource source2 = new TaskSource();
            RequestReviewCall call = new RequestReviewCall(manager, source2, source2);
            ConnectorRunnable runnable = new ConnectorRunnable(managerInterface, source2, source2, call);
            // The request runs when the connector's handler picks up the runnable, so the task
            // returned here may still be pending.
            managerInterface.getHandler().post(runnable);
            taskF = source2.task;
        }
        return taskF;
    }

    @Override
    public Object get() {
        Context context = (Context) ((ValueHolder) this.primary).value;
        Object config = ((BackendConfigFactory) secondary).get();
        return new BackendContext(context, (BackendConfig) config);
    }

    // Counts colour changes along the line between the two points (Bresenham walk)
    public int countLineTransitions(Coordinates p1, Coordinates p2) {
        int x0 = (int) p1.x;
        int y0 = (int) p1.y;
        int x1 = (int) p2.x;
        int y1 = (int) p2.y;
        // Steep lines swap x and y so the loop always walks the longer axis one step at a time;
        // each read swaps them back.
        boolean steep = Math.abs(y1 - y0) > Math.abs(x1 - x0);
        int transitionCount = 0;

        if (steep) {
            int swap = x0;
            x0 = y0;
            y0 = swap;
            swap = x1;
            x1 = y1;
            y1 = swap;
        }

        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        // err starts at minus half of dx, gains dy per step, and y moves when it turns positive.
        // From (0, 0) to (3, 1): dx 3, dy 1, err -1, sampling (0, 0), (1, 0), (2, 1).
        int err = -dx / 2;

        int yStep = (y0 < y1) ? 1 : -1;
        int xStep = (x0 < x1) ? 1 : -1;

        int px = steep ? y0 : x0;
        int py = steep ? x0 : y0;

        BitGrid codeMap = (BitGrid) this.primary;

        boolean prevCodeBit = codeMap.get(px, py);

        // The end point is never sampled, and the start is read twice, so the first pass cannot
        // count a change.
        for (; x0 != x1; x0 += xStep) {
            boolean codeBit = codeMap.get(steep ? y0 : x0, steep ? x0 : y0);
            if (codeBit != prevCodeBit) {
                ++transitionCount;
                prevCodeBit = codeBit;
            }

            err += dy;

            if (err > 0) {
                if (y0 == y1) {
                    return transitionCount;
                }

                y0 += yStep;
                err -= dx;
            }
        }

        return transitionCount;
    }

    public void notifyCallbacks(boolean fromSignIn, Status status) {
        HashMap pendingResults;
        // Each map is copied under its own lock so the loops run without holding it.
        synchronized ((Map) primary) {
            pendingResults = new HashMap<>((Map) primary);
        }
        HashMap pendingTaskResults;
        synchronized ((Map) secondary) {
            pendingTaskResults = new HashMap<>((Map) secondary);
        }

        for (Map.Entry entry : (Set<Map.Entry>) pendingResults.entrySet()) {
            if (fromSignIn || (Boolean) entry.getValue()) {
                entry.getKey().getClass();
                throw new ClassCastException();
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) pendingTaskResults.entrySet()) {
            // Each task source is failed with the status when fromSignIn is set, or otherwise only
            // where its value is true; values are unboxed only when fromSignIn is false.
            if (fromSignIn || (Boolean) entry.getValue()) {
                ((TaskSource) entry.getKey()).setError(new StatusCallException(status));
            }
        }
    }
}
