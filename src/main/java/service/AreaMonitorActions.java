package service;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the area-notice monitor its START_MONITOR and STOP_MONITOR actions.
 */
public final class AreaMonitorActions {

    private AreaMonitorActions() {
    }

    public static void sendAction(Context context, String action) {
        context.startService(new Intent(action).setPackage(context.getPackageName()));
    }
}
