/*
 * Gives subclasses key-list-driven conversion between JSON text and flat maps of strings. Parsing
 * reads the keys in primaryKeys and extraKeys, combined by allKeys, out of a JSON object and
 * stores an empty string for any absent key. Building pairs secondaryKeys with a list of values by
 * index to form a JSONObject and returns its text. parseJsonArray applies the same key extraction
 * to each object of a named array. Parse failures leave as an undeclared JSONException through
 * sneakyThrow, while buildJsonString turns a build failure into an empty string.
 */
package app.response;


import model.BaseRecord;



import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;


/**
 * The three fields hold String arrays of JSON keys.
 */
public abstract class JsonParser {

    /**
     * Holds a one-element String[] with res_cd, set only in the constructor and read by allKeys
     * and toEntity. Because it is declared as Object, each use casts it back to String[].
     */
    public final Object primaryKeys;
    /**
     * Keys for built JSON, matched to values by index in buildJson; subclasses and some of their
     * methods replace this array.
     */
    public String[] secondaryKeys;
    /**
     * Keys read from responses, placed after the primary key in allKeys.
     */
    public String[] extraKeys;

    // === Constructors ===

    public JsonParser() {
        primaryKeys = new String[]{"res_cd"};
        secondaryKeys = new String[]{};
        extraKeys = new String[]{};
    }

    // === Utility: Parse JSON string into Map ===

    public static HashMap parseJsonToMap(String jsonString, String[] keyList) {
        // Both arguments must be non-null, and jsonString must hold a JSON object; otherwise the
        // JSONException leaves through sneakyThrow without being declared.
        Intrinsics.checkNotNullParameter(keyList, "keyList");
        Intrinsics.checkNotNullParameter(jsonString, "jsonString");

        try {
            return extractFields(keyList, new JSONObject(jsonString));
        } catch (JSONException e) {
            // Written as a throw so the compiler treats the branch as ending, since sneakyThrow
            // itself never returns.
            throw sneakyThrow(e);
        }
    }

    public static HashMap extractFields(String[] keys, JSONObject jsonObj)
            throws JSONException {
        HashMap result = new HashMap();

        for (String key : keys) {
            String stringValue;
            // A key absent from the object maps to an empty string rather than null. For example,
            // keys {res_cd, error_msg} on {"res_cd":"0"} give res_cd "0" and error_msg "".
            if (jsonObj.has(key)) {
                stringValue = jsonObj.getString(key);
                Intrinsics.checkNotNullExpressionValue(stringValue,
                        "jsonObj.getString(aKeyList)");
            } else {
                stringValue = "";
            }
            result.put(key, stringValue);
        }

        return result;
    }

    public static ArrayList parseJsonArray(String[] keyList, String key, String jsonString) {
        try {
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(keyList, "keyList");
            Intrinsics.checkNotNullParameter(jsonString, "jsonString");

            ArrayList parsedList = new ArrayList();
            JSONObject mainJson = new JSONObject(jsonString);
            // getJSONArray throws if the key is missing or is not an array, so a response without
            // the list fails instead of giving an empty result.
            JSONArray jsonArray = mainJson.getJSONArray(key);

            if (jsonArray.length() > 0) {
                String jsonArrayStr = jsonArray.toString();
                Intrinsics.checkNotNullExpressionValue(jsonArrayStr,
                        "jsonArray.toString()");

                ArrayList resultList = new ArrayList();
                // The array is serialized and parsed again. Each element must be a JSON object,
                // because getJSONObject throws on anything else.
                JSONArray innerArray = new JSONArray(jsonArrayStr);
                int length = innerArray.length();

                for (int index = 0; index < length; ++index) {
                    JSONObject obj = innerArray.getJSONObject(index);
                    Intrinsics.checkNotNullExpressionValue(obj,
                            "obj");
                    resultList.add(extractFields(keyList, obj));
                }

                parsedList = resultList;
                if (resultList.size() == 0) {
                    parsedList = new ArrayList();
                }
            }

            // An empty array returns a fresh empty list, so the result is never null.
            if (parsedList.size() == 0) {
                parsedList = new ArrayList();
            }

            return parsedList;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public static JSONObject buildJsonObject(String[] keys, ArrayList values)
            throws JSONException {
        JSONObject result = new JSONObject();
        int count = values.size();

        // Stops at the shorter of the two lists. Three values over two keys drop the third value,
        // and two values over three keys leave the last key out of the object.
        for (int index = 0; index < count && keys.length > index; ++index) {
            String key = keys[index];
            // A null value stays null here and becomes "" below.
            String valueStr = values.get(index) != null ? String.valueOf(values.get(index)) : null;

            if (StringUtils.isEmpty(valueStr)) {
                valueStr = "";
            }

            result.put(key, valueStr);
        }

        return result;
    }

    public static String buildJsonString(String[] keys, ArrayList values) {
        String result;
        try {
            JSONObject jsonObj = buildJsonObject(keys, values);
            result = jsonObj.toString();
            Intrinsics.checkNotNullExpressionValue(result, "{\n            val jsonOb\u2026nObj.toString()\n        }");
        } catch (JSONException e) {
            // A JSONException while building yields an empty string instead of an exception,
            // unlike the parse methods.
            result = "";
        }

        return result;
    }


    /**
     * Only the result code is taken from the map, under primaryKeys[0], which is res_cd; other
     * entries are ignored here.
     */
    public BaseRecord toEntity(java.util.Map map) {
        BaseRecord entity = new BaseRecord(0);

        String[] keys = (String[]) this.primaryKeys;
        entity.resultCode = (String) map.get(keys[0]);

        return entity;
    }

    // === Collect all keys (primary + extra) ===

    public String[] allKeys() {
        // Puts the primary key first, then the extra keys in order, keeping any duplicates. For
        // example, CardParser variant 9 gives {res_cd, error_msg}.
        ArrayList keyList = new ArrayList();

        String[] primary = (String[]) primaryKeys;
        Collections.addAll(keyList, Arrays.copyOf(primary, primary.length));

        String[] extra = (String[]) extraKeys;
        Collections.addAll(keyList, Arrays.copyOf(extra, extra.length));

        String[] result = new String[]{""};
        int size = keyList.size();

        if (size > 0) {
            result = new String[size];
            for (int i = 0; i < size; i++) {
                result[i] = "";
            }

            for (int i = 0; i < size; i++) {
                result[i] = String.valueOf(keyList.get(i));
            }
        }

        return result;
    }

    // === JSON builder helpers ===

    public String buildJson(ArrayList values) {
        // Works on a shallow copy of values and a String[] copy of secondaryKeys, then hands both
        // to buildJsonString.
        ArrayList filteredValues = new ArrayList();

        if (values.size() != 0) {
            for (Object item : values) {
                filteredValues.add(item);
            }
        }

        ArrayList keyList = new ArrayList();
        String[] secondary = (String[]) secondaryKeys;
        Collections.addAll(keyList, Arrays.copyOf(secondary, secondary.length));

        String[] result = new String[]{""};
        int size = keyList.size();

        if (size > 0) {
            result = new String[size];
            for (int i = 0; i < size; i++) {
                result[i] = "";
            }

            for (int i = 0; i < size; i++) {
                result[i] = String.valueOf(keyList.get(i));
            }
        }

        return buildJsonString(result, filteredValues);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
