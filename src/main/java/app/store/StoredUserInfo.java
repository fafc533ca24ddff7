package app.store;

/**
 * The entry of checkin.json (CheckinCache.checkinKeys): e is station_cd, f is time.
 */
public final class StoredUserInfo {
    public final int kind;
    /** station_cd */
    public String e;
    /** time */
    public String f;

    public StoredUserInfo(int kind) {
        this.kind = kind;
    }
}
