package location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * Coordinate helpers of the station lookup and the check-in maps.
 */
public final class CoordinateUtils {
    private CoordinateUtils() {
    }

    /**
     * Parses a latitude or longitude stored as text (station_location.json). Null, empty or
     * unreadable text gives 0.0.
     */
    public static double parseCoordinate(String text) {
        if (text == null) {
            return 0.0d;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0.0d;
        }
    }

    /** The camera move to the given position. */
    public static CameraUpdate toCameraUpdate(CameraPosition position) {
        return CameraUpdateFactory.newCameraPosition(position);
    }

    /**
     * The check-in store (checkin.json): on first use its station_cd and time are read into
     * CheckinCache.cacheEntries. Returns the cache instance.
     */
    public static synchronized app.crypto.CheckinCache getCheckinCache(android.content.Context context) {
        app.crypto.CheckinCache cache = app.crypto.CheckinCache.instance;
        if (!checkinLoaded && context != null) {
            String json = cache.readFile(context);
            if (json != null && json.length() > 0) {
                try {
                    java.util.Map map = app.response.JsonParser.parseJsonToMap(json, cache.checkinKeys);
                    cache.cacheEntries.stationCd = (String) map.get(cache.checkinKeys[0]);
                    cache.cacheEntries.time = (String) map.get(cache.checkinKeys[1]);
                } catch (Exception e) {
                    // An unreadable file counts as no stored check-in.
                }
            }
            checkinLoaded = true;
        }
        return cache;
    }

    private static boolean checkinLoaded;
}
