package app.webkit;

import android.content.Context;

public final class AssetsPathHandler {
    public final D0.a_2 assetHelper;

    public AssetsPathHandler(final Context context) {
        // The D0.a_2 is created once, at construction, from this context.
        this.assetHelper = new D0.a_2(context, (byte) 0);
    }
}
