/*
 * A Handler whose type, fixed at construction, decides how messages are processed. Only type 2
 * treats messages as RequestMessage loader results, and every other type uses Handler's default
 * handling. For a what of 1 it drops a cancelled request's result or hands it to the loader's
 * onTaskComplete. In both cases it releases the request's latch and marks the request state 3.
 */
package app.threading;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;

import app.api2.AsyncLoader;
import app.loader.LoaderRequest;
import app.loader.RequestMessage;

public class TaskHandler extends Handler {
    public final int type;

    /**
     * The boolean argument is ignored.
     */
    public TaskHandler(Looper looper, int i, boolean unused) {
        super(looper);
        this.type = i;
    }

    public TaskHandler(Looper looper, Callback callback, int i) {
        super(looper, callback);
        this.type = i;
    }

    public TaskHandler(Looper looper, int i) {
        super(looper);
        this.type = i;
        Looper.getMainLooper();
    }

    @Override
    public void handleMessage(Message message) {
        // Only type 2 delivers loader results; every other type uses the default handling
        if (this.type != 2) {
            super.handleMessage(message);
            return;
        }
        RequestMessage requestMessage = (RequestMessage) message.obj;
        int i = message.what;
        LoaderRequest loaderRequest = requestMessage.request;
        // A what of 2 or any other value returns without touching the latch or the state.
        if (i != 1) {
            if (i == 2) {
                loaderRequest.getClass();
                return;
            }
            return;
        }
        // The first argument carries the task's result.
        Object obj = requestMessage.args[0];
        if (loaderRequest.cancelled.get()) {
            CountDownLatch countDownLatch = loaderRequest.latch;
            try {
                AsyncLoader asyncLoader = loaderRequest.loader;
                // The running task is cleared only if it is still this request, so a newer task
                // set on the loader is left alone before pending work is started.
                if (asyncLoader.runningTask == loaderRequest) {
                    SystemClock.uptimeMillis();
                    asyncLoader.runningTask = null;
                    asyncLoader.executePending();
                }
            } finally {
                // countDown sits in finally so threads waiting on the latch are released even if
                // executePending or onTaskComplete throws.
                countDownLatch.countDown();
            }
        } else {
            CountDownLatch countDownLatch2 = loaderRequest.latch;
            try {
                loaderRequest.loader.onTaskComplete(loaderRequest, obj);
            } finally {
                countDownLatch2.countDown();
            }
        }
        // If either branch throws, the latch is still released but the exception leaves before
        // this state update.
        loaderRequest.state = 3;
    }
}
