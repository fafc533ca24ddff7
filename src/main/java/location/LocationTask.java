package location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.api2.ResultCallback;
import app.data.LocationResult;

/**
 * One location fix for a check-in screen, the main screen's area monitor or the settings screen,
 * on the platform LocationManager. The fix is delivered to the callback as a LocationResult:
 * retCd 0 with the coordinates, -1 without permission, 1 when no provider is enabled or no fix
 * came in time. The permission is asked through the host (Fragment or Activity) with code 12345,
 * so the host's onRequestPermissionsResult sees the answer.
 */
public class LocationTask implements LocationListener {
    public static final int PERMISSION_REQUEST_CODE = 12345;
    /** A fix not received within this time is reported as retCd 1. */
    public static final long TIMEOUT_MS = 15000L;
    static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public final Context context;
    public final Object host;
    public final ResultCallback callback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public LocationManager locationManager;
    /** The permission is asked once per task from prepare(); start() and requestPermission() always ask. */
    public boolean permissionAsked;
    /** True while a fix is awaited; stop() and a delivered result clear it. */
    public boolean waiting;
    public final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (waiting) {
                deliver(null, 1);
            }
        }
    };

    public LocationTask(Context context, Object host, ResultCallback callback) {
        this.context = context != null ? context
                : host instanceof Fragment ? ((Fragment) host).getContext()
                : host instanceof Context ? (Context) host : null;
        this.host = host;
        this.callback = callback;
    }

    /** Asks for the permission when needed, else requests a fix. */
    public void start() {
        prepare();
        if (checkPermission()) {
            request();
        } else {
            requestPermission();
        }
    }

    /** Reads the LocationManager again and asks once for the permission when it is missing. */
    public void prepare() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!checkPermission() && !permissionAsked) {
            requestPermission();
        }
    }

    /** A fix can be requested: the permission is held and a provider is enabled. */
    public boolean canRequest() {
        return checkPermission() && !enabledProviders().isEmpty();
    }

    public boolean checkPermission() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public void requestPermission() {
        permissionAsked = true;
        if (host instanceof Fragment) {
            Fragment fragment = (Fragment) host;
            if (fragment.isAdded()) {
                fragment.requestPermissions(PERMISSIONS, PERMISSION_REQUEST_CODE);
            }
        } else if (host instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) host, PERMISSIONS, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Requests one fix. The newest last known location of the enabled providers is delivered
     * at once; without one, the first update of any enabled provider is delivered.
     */
    @SuppressWarnings("MissingPermission")
    public void request() {
        stop();
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        if (!checkPermission()) {
            deliverLater(null, -1);
            return;
        }
        List<String> providers = enabledProviders();
        if (providers.isEmpty()) {
            deliverLater(null, 1);
            return;
        }
        waiting = true;
        Location best = null;
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best != null) {
            deliverLater(best, 0);
            return;
        }
        for (String provider : providers) {
            locationManager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
        }
        handler.postDelayed(timeout, TIMEOUT_MS);
    }

    /** Drops a pending request: no result is delivered for it. */
    public void stop() {
        waiting = false;
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    List<String> enabledProviders() {
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        List<String> providers = new ArrayList<>(locationManager.getProviders(true));
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    void deliverLater(final Location location, final int retCd) {
        waiting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (waiting) {
                    deliver(location, retCd);
                }
            }
        });
    }

    void deliver(Location location, int retCd) {
        stop();
        LocationResult result = new LocationResult();
        result.retCd = retCd;
        if (location != null) {
            result.latitude = location.getLatitude();
            result.longitude = location.getLongitude();
        }
        callback.onResult(result);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (waiting) {
            deliver(location, 0);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
