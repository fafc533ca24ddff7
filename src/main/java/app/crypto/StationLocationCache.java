package app.crypto;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import app.data.ListRecord;
import app.data.SampleRecord;
import app.response.JsonParser;

public final class StationLocationCache extends JsonFileCache {
    public static StationLocationCache instance = new StationLocationCache();
    public ListRecord stationData = new ListRecord();
    public final String[] stationKeys = {"station_cd", "station_name", "latitude", "longitude", "radius"};

    {
        this.fileName = "station_location.json";
    }

    /**
     * Loader of the cached station list: the first call in a process reads station_location.json
     * ({"station_list":[{station_cd, station_name, latitude, longitude, radius}, ...]}) into
     * stationData as SampleRecords (id, heading, summary, image, source). Null when no list is
     * stored.
     */
    public static synchronized StationLocationCache read(Context context) {
        StationLocationCache cache = instance;
        if (cache.stationData.items != null && !cache.stationData.items.isEmpty()) {
            return cache;
        }
        String json = cache.readFile(context);
        if (json == null || json.isEmpty()) {
            return null;
        }
        ArrayList<SampleRecord> items = new ArrayList<>();
        try {
            for (Object row : JsonParser.parseJsonArray(cache.stationKeys, "station_list", json)) {
                Map map = (Map) row;
                SampleRecord record = new SampleRecord();
                record.id = (String) map.get("station_cd");
                record.heading = (String) map.get("station_name");
                record.summary = (String) map.get("latitude");
                record.image = (String) map.get("longitude");
                record.source = (String) map.get("radius");
                items.add(record);
            }
        } catch (Exception e) {
            // An unreadable file counts as no stored list.
            return null;
        }
        cache.stationData.items = items;
        return cache;
    }
}
