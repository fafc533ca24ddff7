package app.loader;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.api2.AsyncLoader;
import app.data.CallResult;

/**
 * One run of an AsyncLoader's request: performRequest() runs on a pool thread, and the outcome is
 * handed back to the loader on the main thread. status is 1 (pending), 2 (running) or 3
 * (finished).
 */
public class LoaderTask {
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "LoaderTask #" + count.getAndIncrement());
        }
    };
    public static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(5, 128, 1,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(10), THREAD_FACTORY);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public final AsyncLoader loader;
    public final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean invoked = new AtomicBoolean();
    public final Callable<Object> worker;
    public final FutureTask<Object> future;
    public volatile int status = 1;

    public LoaderTask(AsyncLoader loader) {
        this.loader = loader;
        this.worker = new Callable<Object>() {
            @Override
            public Object call() {
                invoked.set(true);
                Object result = null;
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    result = runRequest();
                } finally {
                    post(result);
                }
                return result;
            }
        };
        this.future = new FutureTask<Object>(worker) {
            @Override
            protected void done() {
                // A task cancelled before it ran still reports, so the loader can start the next.
                if (!invoked.get()) {
                    try {
                        get();
                    } catch (InterruptedException | ExecutionException | CancellationException e) {
                        // nothing to deliver
                    }
                    post(null);
                }
            }
        };
    }

    /**
     * The request's CallResult. success is true only for result code "0000"; an exception from
     * the request is carried in error.
     */
    private Object runRequest() {
        if (cancelled.get()) {
            return null;
        }
        CallResult result;
        try {
            result = loader.performRequest();
        } catch (Exception e) {
            result = new CallResult();
            result.error = e;
        }
        if (result != null) {
            result.success = result.error == null && "0000".equals(result.resultCode);
        }
        return result;
    }

    private void post(final Object result) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                finish(result);
            }
        });
    }

    /**
     * A cancelled task delivers nothing: if it is still the loader's running task, that slot is
     * cleared and the pending task starts.
     */
    private void finish(Object result) {
        if (cancelled.get()) {
            if (loader.runningTask == this) {
                loader.runningTask = null;
                loader.executePending();
            }
        } else {
            loader.onTaskComplete(this, result);
        }
        status = 3;
    }
}
