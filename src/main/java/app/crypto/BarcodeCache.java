/*
 * Keeps the latest barcode response in memory and persists it as barcode.json. saveBarcodes
 * flattens the response's config records into fixed slots chosen by record type, then encrypts
 * each slot and the card number and type with JsonFileCache.encode. The results are paired with
 * barcodeKeys by position before the whole file is written.
 */
package app.crypto;

import android.content.Context;

import app.data.BarcodeResponse;
import app.data.ConfigRecord;

import app.response.JsonParser;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class BarcodeCache extends JsonFileCache {
    public static BarcodeCache instance = new BarcodeCache();
    public BarcodeResponse barcodeData;
    /**
     * Order matters: saveBarcodes appends values in exactly this order, so the i-th key labels the
     * i-th value; the eight type slots come first, then bcdCardNo and type.
     */
    public final String[] barcodeKeys;
    public final String[] barcodeFieldKeys;

    {
        String[] strArr = {"bcdNoShort", "yukoDhShort", "bcdNoGive", "yukoDhGive", "bcdNoLong", "yukoDhLong", "bcdNoInfinity", "yukoDhInfinity", "bcdCardNo", "type"};
        this.barcodeKeys = strArr;
        this.barcodeFieldKeys = new String[]{"bcdCardNo", "bcdNo", "yukoDh"};
        BarcodeResponse barcodeResponse = new BarcodeResponse();
        barcodeResponse.configs = new ArrayList();
        this.barcodeData = barcodeResponse;
        this.fileName = "barcode.json";
    }

    public final void saveBarcodes(Context context, BarcodeResponse barcodeResponse) {
        // A null response is ignored, so both barcodeData and the stored file keep their previous
        // contents.
        if (barcodeResponse == null) {
            return;
        }
        this.barcodeData = barcodeResponse;
        List<ConfigRecord> list = barcodeResponse.configs;
        // Slots start as "", so a type that is absent from configs still writes an encrypted empty
        // value. Type "93" fills slots 0 and 1 (bcdNoShort, yukoDhShort), "94" fills 2 and 3, "95"
        // fills 4 and 5, and "96" fills 6 and 7. Other types are skipped, and if a type repeats,
        // the last record wins.
        String[] strArr = {"", "", "", "", "", "", "", ""};
        for (ConfigRecord configRecord : list) {
            String str = configRecord.type;
            if (Intrinsics.areEqual(str, "93")) {
                strArr[0] = configRecord.number;
                strArr[1] = configRecord.expireTime;
            } else if (Intrinsics.areEqual(str, "94")) {
                strArr[2] = configRecord.number;
                strArr[3] = configRecord.expireTime;
            } else if (Intrinsics.areEqual(str, "95")) {
                strArr[4] = configRecord.number;
                strArr[5] = configRecord.expireTime;
            } else if (Intrinsics.areEqual(str, "96")) {
                strArr[6] = configRecord.number;
                strArr[7] = configRecord.expireTime;
            }
        }
        ArrayList arrayList = new ArrayList();
        for (String str2 : strArr) {
            arrayList.add(JsonFileCache.encode(context, str2));
        }
        arrayList.add(JsonFileCache.encode(context, barcodeResponse.bcdCardNo));
        arrayList.add(JsonFileCache.encode(context, barcodeResponse.type));
        writeFile(context, JsonParser.buildJsonString(this.barcodeKeys, arrayList));
    }
}
