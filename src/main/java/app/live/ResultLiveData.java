package app.live;

import android.os.Handler;
import android.os.Looper;

import app.api2.AsyncLoader;
import app.data.CallResult;

/**
 * The delivery end of an AsyncLoader: a result set here goes to the listener that the
 * LoaderManager registered on the loader, on the main thread.
 */
public final class ResultLiveData {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final AsyncLoader loader;

    public ResultLiveData(AsyncLoader loader) {
        this.loader = loader;
    }

    /** Main thread only. */
    public void setValue(CallResult result) {
        loader.deliverResult(result);
    }

    /** From any thread: the result is set on the main thread. */
    public void postValue(final CallResult result) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                setValue(result);
            }
        });
    }
}
