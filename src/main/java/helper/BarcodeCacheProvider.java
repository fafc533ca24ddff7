package helper;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import app.crypto.BarcodeCache;
import app.crypto.JsonFileCache;
import app.data.BarcodeResponse;
import app.data.ConfigRecord;
import app.response.JsonParser;

/**
 * Loader of the cached barcodes: the first call in a process reads barcode.json, decrypts the
 * number and expiry of each barcode type (93 short, 94 give, 95 long, 96 infinity), the card
 * number and the current type into a BarcodeResponse and keeps it in BarcodeCache.instance;
 * later calls return that instance, which saveBarcodes keeps current.
 */
public final class BarcodeCacheProvider {
    private static final String[] TYPES = {"93", "94", "95", "96"};
    private static boolean loaded;

    public static synchronized BarcodeCache getBarcodeCache(Context context) {
        BarcodeCache cache = BarcodeCache.instance;
        if (loaded || context == null) {
            return cache;
        }
        BarcodeResponse data = new BarcodeResponse();
        data.configs = new ArrayList<>();
        String json = cache.readFile(context);
        if (json != null && json.length() > 0) {
            try {
                Map map = JsonParser.parseJsonToMap(json, cache.barcodeKeys);
                // barcodeKeys holds number and expiry per type in the order of TYPES, then
                // bcdCardNo and type.
                for (int i = 0; i < TYPES.length; i++) {
                    String number = value(context, map, cache.barcodeKeys[2 * i]);
                    if (number.length() > 0) {
                        ConfigRecord record = new ConfigRecord();
                        record.type = TYPES[i];
                        record.number = number;
                        record.expireTime = value(context, map, cache.barcodeKeys[2 * i + 1]);
                        data.configs.add(record);
                    }
                }
                data.bcdCardNo = value(context, map, cache.barcodeKeys[8]);
                data.type = value(context, map, cache.barcodeKeys[9]);
            } catch (Exception e) {
                // An unreadable file counts as no saved barcodes.
                data = new BarcodeResponse();
                data.configs = new ArrayList<>();
            }
        }
        cache.barcodeData = data;
        loaded = true;
        return cache;
    }

    private static String value(Context context, Map map, String key) {
        String value = (String) map.get(key);
        return value != null && value.length() > 0 ? JsonFileCache.decrypt(context, value) : "";
    }
}
