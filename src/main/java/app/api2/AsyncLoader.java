/*
 * Loader that runs a subclass's performRequest on LoaderTask's shared thread pool and publishes
 * the CallResult through a ResultLiveData observer. onForceLoad replaces pendingTask with a
 * ForceLoadRequest, and executePending submits it only while runningTask is empty. runningTask
 * holds a task whose future was cancelled; onTaskComplete clears it and then submits whatever is
 * pending. A result is delivered only by the task still held in pendingTask, and only when the
 * loader is neither abandoned nor in its fresh or reset state.
 */
package app.api2;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;

import androidx.core.util.DebugUtils;
import androidx.loader.content.Loader;
import app.data.CallResult;
import app.error.AuthException;
import app.live.ResultLiveData;
import app.loader.LoaderTask;
import app.loadtask.ForceLoadRequest;
import app.loader.Ordinals;

public abstract class AsyncLoader extends Loader<CallResult> {
    public final Context context;
    public Context appContext;
    public boolean forceRequest;
    public final ThreadPoolExecutor executor;
    /**
     * True between onStartLoading and onStopLoading; a cancel while it is false sets
     * cancelRequested.
     */
    public boolean dispatched;
    public boolean cancelled;
    public volatile LoaderTask pendingTask;
    public volatile LoaderTask runningTask;
    public ResultLiveData observer;
    public int requestId;

    public abstract CallResult performRequest() throws AuthException, JSONException;

    public boolean cancelRequested;
    /**
     * Starts true and is set true again by reset. While it is true onTaskComplete drops results,
     * and the next start always loads.
     */
    public boolean skipDelivery;

    public final void cancelPending() {
        if (pendingTask != null) {
            if (!dispatched) cancelRequested = true;

            // When a cancelled task still occupies runningTask, the pending one is just dropped
            // without touching its future.
            if (runningTask != null) {
                pendingTask.getClass();
                pendingTask = null;
            } else {
                pendingTask.getClass();
                LoaderTask task = pendingTask;
                // cancel(false) never interrupts a running future; only a successful cancel moves
                // the task to runningTask, which blocks new submissions until onTaskComplete sees
                // it.
                task.cancelled.set(true);
                if (task.future.cancel(false)) {
                    runningTask = pendingTask;
                }
                pendingTask = null;
            }
        }
    }

    public final void onTaskComplete(LoaderTask taskWrapper, Object result) {
        // Results from a task that is no longer pending are never delivered; if it is runningTask,
        // the slot frees and the queued task is submitted.
        if (pendingTask != taskWrapper) {
            if (runningTask == taskWrapper) {
                SystemClock.uptimeMillis();
                runningTask = null;
                executePending();
            }
        } else if (!cancelled) {

            SystemClock.uptimeMillis();
            pendingTask = null;

            CallResult authResult = (CallResult) result;
            if (!skipDelivery) {
                ResultLiveData observer = AsyncLoader.this.observer;
                if (observer != null) {
                    // setValue works only on the main thread, so other threads use postValue.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        observer.setValue(authResult);
                    } else {
                        observer.postValue(authResult);
                    }
                }
            }
        }
    }

    public AsyncLoader(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        ThreadPoolExecutor executor = LoaderTask.THREAD_POOL_EXECUTOR;
        this.dispatched = false;
        this.cancelled = false;
        this.skipDelivery = true;
        this.cancelRequested = false;
        this.appContext = context.getApplicationContext();
        this.executor = executor;
        this.context = context;
        this.forceRequest = false;
    }

    public final void executePending() {
        if (runningTask == null && pendingTask != null) {
            pendingTask.getClass();
            LoaderTask task = pendingTask;
            ThreadPoolExecutor threadPoolExecutor = executor;
            // Only status 1 may be submitted, and it moves to 2 before execute; any other status
            // throws, with the message picked by its Ordinals value.
            if (task.status != 1) {
                int ordinal = Ordinals.ordinal(task.status);
                if (ordinal == 1) {
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                }
                if (ordinal != 2) {
                    throw new IllegalStateException("We should never reach this state");
                } else {
                    throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
                }
            }
            task.status = 2;
            task.worker.getClass();
            threadPoolExecutor.execute(task.future);
            return;
        }
    }

    public final void reset() {
        super.reset();
        // Any pending task is cancelled first; the flags then return to their constructed values,
        // so the next start loads again.
        cancelPending();
        skipDelivery = true;
        dispatched = false;
        cancelled = false;
        cancelRequested = false;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder(64);
        DebugUtils.buildShortClassTag(this, builder);
        return builder.append(" id=").append(requestId).append("}").toString();
    }

    /**
     * The LoaderManager registers its listener under the loader id: the id becomes requestId, and
     * results reach that listener through observer.
     */
    @Override
    public void registerListener(int id, OnLoadCompleteListener<CallResult> listener) {
        super.registerListener(id, listener);
        requestId = id;
        observer = new ResultLiveData(this);
    }

    /**
     * The request runs on the first start after creation or reset; on later starts (the host
     * coming back to the front) it runs again only for forceRequest loaders with no request under
     * way, or when a cancel while stopped left it undone.
     */
    @Override
    protected void onStartLoading() {
        // Read before skipDelivery is cleared, so the first start after creation or reset always
        // loads.
        boolean firstStart = skipDelivery;
        dispatched = true;
        skipDelivery = false;
        cancelled = false;
        if (firstStart || cancelRequested || (forceRequest && pendingTask == null)) {
            cancelRequested = false;
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        dispatched = false;
    }

    /** Drops any pending request and starts a new one. */
    @Override
    protected void onForceLoad() {
        cancelPending();
        pendingTask = new ForceLoadRequest(this);
        executePending();
    }

    @Override
    protected boolean onCancelLoad() {
        // Reports whether a task was pending before cancelPending clears it.
        boolean hadTask = pendingTask != null;
        cancelPending();
        return hadTask;
    }

    @Override
    protected void onAbandon() {
        // onTaskComplete drops results while this is set; the next onStartLoading or reset clears
        // it.
        cancelled = true;
    }
}
