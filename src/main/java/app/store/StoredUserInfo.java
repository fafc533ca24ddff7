package app.store;

/**
 * The entry of checkin.json (CheckinCache.checkinKeys).
 */
public final class StoredUserInfo {
    public final int kind;
    /** station_cd */
    public String stationCd;
    /** time */
    public String time;

    public StoredUserInfo(int kind) {
        this.kind = kind;
    }
}
