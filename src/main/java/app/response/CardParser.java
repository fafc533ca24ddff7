/*
 * Turns card and barcode JSON responses into ItemRecord and BarcodeInfo objects and builds reply
 * JSON, using JsonParser's key-driven helpers. The variant constructor chooses which keys are read
 * from responses (extraKeys) and which keys name the fields of built JSON (secondaryKeys). Several
 * methods overwrite those arrays on the instance before using them, so the keys in effect depend
 * on which method ran last. For example, after parseBarcodeSettings, parseCardInfo takes its label
 * from useBarcodeSwitch. The last four methods simply forward to the earlier ones under other
 * names.
 */
package app.response;

import java.util.Arrays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.BarcodeInfo;
import app.data.ConfigRecord;
import app.data.ItemRecord;

import kotlin.jvm.internal.Intrinsics;

public final class CardParser extends JsonParser {

    /**
     * The no-argument constructor leaves both key lists empty, the same as the default variant.
     */
    public CardParser() {
        secondaryKeys = new String[]{};
        extraKeys = new String[]{};
    }

    // Selects the output keys and the extra response keys for the given variant.
    public CardParser(int variant) {
        super();
        // Variants 3, 4, 9, 11, 13 and 19 are handled by name, and any other number falls to the
        // default with both lists empty. Variant 11 sets no extraKeys, so it keeps the empty array
        // assigned by the JsonParser constructor.
        switch (variant) {
            case 3:
                secondaryKeys = new String[]{};
                extraKeys = new String[]{};
                return;
            case 4:
                // Order matters here: buildJson pairs secondaryKeys with values by index, and
                // parseCardInfo reads extraKeys[0] as the label, which is error_msg for this
                // variant.
                secondaryKeys = new String[]{"always_auth"};
                extraKeys = new String[]{"error_msg", "card_no", "barcode_num", "expire", "timer", "off_barcode_list"};
                return;
            case 9:
                secondaryKeys = new String[]{};
                extraKeys = new String[]{"error_msg"};
                return;
            case 11:
                secondaryKeys = new String[]{"card_num", "barcode_num", "expire"};
                return;
            case 13:
                secondaryKeys = new String[]{"jrep_member_num"};
                extraKeys = new String[]{"onetime_token"};
                return;
            case 19:
                secondaryKeys = new String[]{"always_auth", "webId"};
                extraKeys = new String[]{"error_msg", "card_no", "barcode_num", "expire", "timer", "disp_date",
                        "off_barcode_list", "auth_key"};
                return;
            default:
                secondaryKeys = new String[]{};
                extraKeys = new String[]{};
                return;
        }
    }

    /**
     * Reads res_cd plus every extraKeys entry from a JSON object, and keys missing from the JSON
     * come back as empty strings. res_cd becomes the result code through toEntity, and the first
     * extra key gives the label; with variant 13, for example, the label is the onetime_token
     * value.
     */
    public ItemRecord parseCardInfo(String jsonString) {
        HashMap dataMap = parseJsonToMap(jsonString, allKeys());
        ItemRecord record = new ItemRecord(toEntity(dataMap));
        record.label = (String) dataMap.get(((String[]) this.extraKeys)[0]);
        return record;
    }

    /**
     * Replaces extraKeys on the instance with the five settings keys, so later calls such as
     * parseCardInfo see these keys too.
     */
    public BarcodeInfo parseBarcodeSettings(String jsonString) {
        // Build field mappings
        this.extraKeys = new String[]{
                "useBarcodeSwitch",
                "switchJrepMemberNum",
                "useBarcodeDay",
                "switchRiskbaseKey",
                "funcName"
        };

        // The list round trip yields a fresh String[] copy of extraKeys, which is passed to
        // parseJsonToMap.
        List fieldList = Arrays.asList((String[]) this.extraKeys);
        String[] fields = (String[]) fieldList.toArray(new String[0]);
        HashMap dataMap = parseJsonToMap(String.valueOf(jsonString), fields);

        BarcodeInfo info = new BarcodeInfo();
        info.useBarcodeSwitch = (String) dataMap.get(((String[]) this.extraKeys)[0]);
        info.switchJrepMemberNum = (String) dataMap.get(((String[]) this.extraKeys)[1]);
        info.useBarcodeDay = (String) dataMap.get(((String[]) this.extraKeys)[2]);
        info.switchRiskbaseKey = (String) dataMap.get(((String[]) this.extraKeys)[3]);

        return info;
    }

    /**
     * Also replaces extraKeys, here with four keys. The first three are read as plain top-level
     * strings, and the fourth names the array of offline barcode entries.
     */
    public BarcodeInfo parseCardDetails(String jsonString) {
        // Prepare field definitions
        this.extraKeys = new String[]{
                "cardNo",
                "barcodeNum",
                "expire",
                "offBarcodeList"
        };

        List fieldList = Arrays.asList((String[]) this.extraKeys);
        String[] fields = (String[]) fieldList.toArray(new String[0]);
        HashMap dataMap = parseJsonToMap(String.valueOf(jsonString), fields);

        BarcodeInfo info = new BarcodeInfo();
        info.cardNo = (String) dataMap.get(((String[]) this.extraKeys)[0]);
        info.barcodeNum = (String) dataMap.get(((String[]) this.extraKeys)[1]);
        info.expire = (String) dataMap.get(((String[]) this.extraKeys)[2]);

        String[] configFields = ConfigRecord.FIELD_NAMES;
        ArrayList configList = new ArrayList();

        // configJson holds the key offBarcodeList, not JSON text, and parseJsonArray looks it up
        // in the whole response. If that key is absent or is not an array, the JSONException
        // escapes unchecked through sneakyThrow.
        String configJson = ((String[]) this.extraKeys)[3];
        Intrinsics.checkNotNull(jsonString);
        ArrayList<Map> items = parseJsonArray(configFields, configJson, jsonString);

        // Each array element becomes a ConfigRecord filled from the first three
        // ConfigRecord.FIELD_NAMES keys, so an empty array leaves offBarcodeList as an empty list.
        for (Map item : items) {
            ConfigRecord config = new ConfigRecord();
            config.type = (String) item.get(configFields[0]);
            config.number = (String) item.get(configFields[1]);
            config.expireTime = (String) item.get(configFields[2]);
            configList.add(config);
        }

        info.offBarcodeList = configList;
        return info;
    }

    /**
     * Maps status, note and expireTime by position onto whatever secondaryKeys holds at that
     * moment; with variant 11 they land under card_num, barcode_num and expire. Values beyond the
     * number of keys are dropped.
     */
    public String buildBarcodeJson(ConfigRecord record) {
        ArrayList valueList = new ArrayList();
        valueList.add(record.status);
        valueList.add(record.note);
        valueList.add(record.expireTime);

        return buildJson(valueList);
    }

    public String buildResultJson(String statusCode, String funcName) {
        ArrayList valueList = new ArrayList();
        // Overwrites secondaryKeys on the instance, so later buildJson or buildBarcodeJson calls
        // also use retCd and funcName. For example, ("0", "init") gives an object with retCd "0"
        // and funcName "init".
        this.secondaryKeys = new String[]{"retCd", "funcName"};
        valueList.add(statusCode);
        valueList.add(funcName);

        return buildJson(valueList);
    }

    // The names WebBarcodeBridge uses for the methods above.
    public BarcodeInfo parseBarcodeInfo(String jsonString) {
        return parseBarcodeSettings(jsonString);
    }

    public BarcodeInfo parseOfflineBarcode(String jsonString) {
        return parseCardDetails(jsonString);
    }

    public String buildResult(String statusCode, String funcName) {
        return buildResultJson(statusCode, funcName);
    }

    public String toJson(ArrayList values) {
        return buildJson(values);
    }
}
