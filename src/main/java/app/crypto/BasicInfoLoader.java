package app.crypto;

import android.content.Context;

import java.util.Map;

import app.data.UserInfo;
import app.response.JsonParser;

/**
 * Loader of the cached basic info: the first call in a process reads basic.json, decrypts each
 * value of BasicInfoCache.basicKeys into a UserInfo and keeps it in BasicInfoCache.instance;
 * later calls return that instance, which saveBasic keeps current.
 */
public final class BasicInfoLoader {
    private static boolean loaded;

    public static synchronized BasicInfoCache load(Context context) {
        BasicInfoCache cache = BasicInfoCache.instance;
        if (loaded || context == null) {
            return cache;
        }
        UserInfo info = new UserInfo();
        String json = cache.readFile(context);
        if (json != null && json.length() > 0) {
            try {
                Map map = JsonParser.parseJsonToMap(json, cache.basicKeys);
                for (String key : cache.basicKeys) {
                    String value = (String) map.get(key);
                    if (value != null && value.length() > 0) {
                        // Every basicKeys entry is a UserInfo field of the same name.
                        UserInfo.class.getField(key).set(info, JsonFileCache.decrypt(context, value));
                    }
                }
            } catch (Exception e) {
                // An unreadable file counts as no saved settings.
                info = new UserInfo();
            }
        }
        cache.basicData = info;
        loaded = true;
        return cache;
    }
}
