/*
 * Fetches a push token and syncs topics, each only when Permissions.isGranted is true for the
 * stored context. Work runs on the given executor through TokenCallable, with 0 for fetching and 1
 * for syncing. Each instance creates its own TokenStore from the context and app id.
 */
package app.push;

import app.access.Permissions;

import app.events.Subscriber;

import app.tasks.Task;

import app.messaging.TokenStore;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.Executor;

import app.coordinates.CoordinateUtils;

public final class PushRegistration implements TokenProvider, TopicSyncer {
    public final Executor executor;
    public final Subscriber subscriber;
    public final TokenStore store;
    public final Set topics;
    public final Context context;

    public PushRegistration(Context context, String str, Set set, Subscriber subscriber, Executor executor) {
        this.store = new TokenStore(1, context, str);
        this.topics = set;
        this.executor = executor;
        this.subscriber = subscriber;
        this.context = context;
    }

    public final Task fetchToken() {
        // Without permission the task completes at once with "", so callers get an empty string
        // rather than a failure.
        return !Permissions.isGranted(this.context) ? CoordinateUtils.forResult("") : CoordinateUtils.callAsync(this.executor, new TokenCallable(this, 0));
    }

    public final void syncTopics() {
        // An empty topic set or a missing permission creates an already-completed null task. The
        // task is not returned on any path.
        if (this.topics.size() <= 0) {
            CoordinateUtils.forResult(null);
        } else if (!Permissions.isGranted(this.context)) {
            CoordinateUtils.forResult(null);
        } else {
            CoordinateUtils.callAsync(this.executor, new TokenCallable(this, 1));
        }
    }
}
