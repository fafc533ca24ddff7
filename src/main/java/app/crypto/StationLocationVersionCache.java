/*
 * Holds the key names for station rows and for the staLoc_ver version field, plus an empty
 * ListRecord. The initializer stores "station_location.json" in payload.
 */
package app.crypto;

import app.data.ListRecord;

public final class StationLocationVersionCache extends JsonFileCache {
    public static StationLocationVersionCache instance = new StationLocationVersionCache();
    public final String[] stationKeys = {"station_cd", "station_name", "latitude", "longitude", "radius"};
    public final String[] versionKeys = {"staLoc_ver"};
    public final ListRecord locationData = new ListRecord();

    {
        this.payload = "station_location.json";
    }
}
