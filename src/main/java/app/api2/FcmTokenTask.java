/*
 * Loader that asks FirebaseMessaging for the current registration token; forceRequest is set, so
 * each start with no request under way repeats the call. performRequest registers a MultiCallback
 * holding the CallResult and returns that object at once, before the token task completes. Any
 * value can therefore reach it only through that callback.
 */
package app.api2;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import app.data.CallResult;
import app.messaging.MultiCallback;
import app.error.AuthException;

public final class FcmTokenTask extends AsyncLoader {
    public FcmTokenTask(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        forceRequest = true;
    }

    @Override
    public final CallResult performRequest() throws AuthException {
        CallResult result = new CallResult();
        try {
            // keeps the IOException handler valid for javac
            if (false) {
                throw (IOException) null;
            }
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new MultiCallback(24, result));
        } catch (IOException e) {
            throw new AuthException(e);
        }

        return result;
    }
}
