package app.crypto;

import app.data.ListRecord;

public final class StationLocationCache extends JsonFileCache {
    public static StationLocationCache instance = new StationLocationCache();
    public ListRecord stationData = new ListRecord();
    public final String[] stationKeys = {"station_cd", "station_name", "latitude", "longitude", "radius"};

    {
        this.fileName = "station_location.json";
    }
}
