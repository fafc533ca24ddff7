/*
 * Cache for check-in entries stored as checkin.json under station_cd and time keys, starting from
 * a StoredUserInfo built with 10.
 */
package app.crypto;

import app.store.StoredUserInfo;

public final class CheckinCache extends JsonFileCache {
    public static CheckinCache instance = new CheckinCache();
    public StoredUserInfo cacheEntries;
    public final String[] checkinKeys = {"station_cd", "time"};

    {
        this.cacheEntries = new StoredUserInfo(10);
        this.fileName = "checkin.json";
    }
}
