/*
 * Holds a fixed list of five station-related JSON keys and empties the inherited secondary and
 * extra key lists; it adds no methods.
 */
package app.response;

public final class StationParser extends JsonParser {

    public final String[] stationKeys;

    public StationParser() {
        this.stationKeys = new String[]{
                "station_cd",
                "station_name",
                "latitude",
                "longitude",
                "radius"
        };

        this.secondaryKeys = new String[]{};
        this.extraKeys = new String[]{};
    }

}
