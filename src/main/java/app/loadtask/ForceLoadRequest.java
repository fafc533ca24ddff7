package app.loadtask;

import app.api2.AsyncLoader;
import app.loader.LoaderTask;

/** The task a forced load (a new run of the loader's request) sets as the loader's pending task. */
public final class ForceLoadRequest extends LoaderTask {
    public ForceLoadRequest(AsyncLoader loader) {
        super(loader);
    }
}
