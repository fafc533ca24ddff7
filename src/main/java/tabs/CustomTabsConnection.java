package tabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The login screen's binding to the browser's Custom Tabs service. While it is bound the browser
 * keeps that service running, so the ID-service login page opens at once in a Custom Tab. The
 * service's binder itself is not used.
 */
public final class CustomTabsConnection implements ServiceConnection {
    /** The application context the binding is made from. */
    public Context applicationContext;

    public CustomTabsConnection(Context context) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
