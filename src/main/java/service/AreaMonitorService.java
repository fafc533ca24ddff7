package service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;

import app.crypto.BasicInfoLoader;
import app.crypto.StationLocationCache;
import app.data.NoticeData;
import app.data.SampleRecord;
import app.network.NetworkUtils;
import jp.co.evvario.jrepoint.R;
import location.CoordinateUtils;

/**
 * The area-notice monitor that AreaMonitorActions.sendAction starts (START_MONITOR) and stops
 * (STOP_MONITOR). While started it watches the location; once the member has stayed within a
 * station's radius (station_location.json) for the stored area stay time (basic areaStayTime, in
 * minutes) it posts one area notice for that station, whose tap opens check-in for the station.
 */
public class AreaMonitorService extends Service implements LocationListener {
    public static final String ACTION_START = "jp.co.evvario.jrepoint.service.action.START_MONITOR";
    public static final String ACTION_STOP = "jp.co.evvario.jrepoint.service.action.STOP_MONITOR";

    final Handler handler = new Handler(Looper.getMainLooper());
    LocationManager locationManager;
    boolean watching;
    /** The station the member is in, and whether its notice was posted during this stay. */
    SampleRecord station;
    boolean noticed;

    final Runnable stayed = new Runnable() {
        @Override
        public void run() {
            if (station != null && !noticed) {
                noticed = true;
                postNotice(station);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        startWatching();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(stayed);
        if (watching) {
            locationManager.removeUpdates(this);
            watching = false;
        }
        super.onDestroy();
    }

    @SuppressWarnings("MissingPermission")
    void startWatching() {
        if (watching) {
            return;
        }
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            List<String> providers = locationManager.getProviders(true);
            providers.remove(LocationManager.PASSIVE_PROVIDER);
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, 60000L, 0f, this, Looper.getMainLooper());
                watching = true;
            }
        } catch (SecurityException e) {
            // Without the location permission there is nothing to watch.
            watching = false;
        }
        if (!watching) {
            stopSelf();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        SampleRecord found = findStation(location);
        if (found != null && station != null && found.id.equals(station.id)) {
            return;
        }
        // Entering, leaving or changing stations starts the stay over.
        handler.removeCallbacks(stayed);
        station = found;
        noticed = false;
        if (found != null) {
            handler.postDelayed(stayed, stayMinutes() * 60000L);
        }
    }

    /** The nearest station whose radius (metres) holds the location, or null. */
    SampleRecord findStation(Location location) {
        StationLocationCache cache = StationLocationCache.read(this);
        if (cache == null || cache.stationData.items == null) {
            return null;
        }
        SampleRecord nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        float[] distance = new float[1];
        for (SampleRecord record : cache.stationData.items) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    CoordinateUtils.parseCoordinate(record.summary), CoordinateUtils.parseCoordinate(record.image), distance);
            if (distance[0] <= CoordinateUtils.parseCoordinate(record.source) && distance[0] < nearestDistance) {
                nearest = record;
                nearestDistance = distance[0];
            }
        }
        return nearest;
    }

    long stayMinutes() {
        try {
            return Long.parseLong(BasicInfoLoader.load(this).basicData.areaStayTime.trim());
        } catch (RuntimeException e) {
            // No stay time stored yet: the notice follows the first fix inside the radius.
            return 0L;
        }
    }

    /** An area notice: notice type "5" with the station code, which MainActivity opens as check-in. */
    void postNotice(SampleRecord record) {
        NoticeData notice = new NoticeData();
        notice.noticeType = "5";
        notice.stationCode = record.id;
        notice.noticeId = record.id.hashCode();
        notice.title = getString(R.string.area_notice_title, record.heading);
        notice.message = getString(R.string.area_notice_message, record.heading);
        NetworkUtils.showNotice(this, notice);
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
