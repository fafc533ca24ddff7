/*
 * Static helpers that read and write the app's cached basic-info, station, barcode and check-in
 * data, and its encrypted SharedPreferences entries. The station helpers load the station cache
 * and store each station's distance from a given point in its score field. They then order the
 * stations by that score and filter them to a 30000 m range with an optional count limit. The
 * login helpers copy LoginBean fields into the cached UserInfo and save it back, and they write
 * member number, risk-base key, login date, credentials and refresh token under keys ending in "E"
 * after passing each through encryptString; the matching getters reverse this with decryptString.
 * The barcode helpers read the barcode cache to return the card number, a plan code, or a config
 * entry's expiry time or number looked up by type.
 */
package app.util2;

import app.base.BaseActivity;
import app.base.MultiRoleCallback;
import app.security.CryptoHelper;
import app.crypto.BarcodeCache;
import app.crypto.BasicInfoCache;
import app.crypto.CheckinCache;
import app.crypto.JsonFileCache;
import app.crypto.OrderingComparator;
import app.crypto.StationLocationCache;
import app.data.BarcodeInfo;
import app.data.BarcodeResponse;
import app.data.ConfigRecord;
import app.data.ListRecord;
import app.data.LoginBean;
import app.data.SampleRecord;
import app.data.UserInfo;
import helper.BarcodeCacheProvider;
import location.CoordinateUtils;
import app.network.NetworkUtils;
import app.network.WebHelper;
import app.response.JsonParser;


import app.store.StoredUserInfo;



import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.crypto.SecretKey;

import jp.co.evvario.jrepoint.controller.boot.LoadingActivity;
import jp.co.evvario.jrepoint.controller.boot.StartActivity;
import jp.co.evvario.jrepoint.controller.login.LoginActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.jvm.internal.markers.KMutableList;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;



/**
 * Declared abstract with only static methods and no fields, so it is used without instances, and
 * each method loads the caches it needs through the loaders on every call instead of holding
 * state.
 */
public abstract class AppUtils {


    // --- 駅・位置情報 ---
    /** 近くの駅を取得（30000m 以内、limit が 0 以外なら最大 limit 件） */
    public static ArrayList<SampleRecord> getNearbyStations(Context context, double lat, double lng, int limit) {
        // The coordinates are turned into strings because sortStationsByDistance takes strings and
        // parses them again with CoordinateUtils.parseCoordinate.
        String object = String.valueOf(lat);
        String object2 = String.valueOf(lng);
        // The list comes back with the stations that passed the f >= 0 test first, in the order
        // OrderingComparator gives, and the rest after them; the limit below counts stations in
        // that order.
        ArrayList arrayList = sortStationsByDistance(context, object, object2);

        ArrayList arrayListStation = new ArrayList();

        Iterator iterator = arrayList.iterator();
        // The range is 30000 metres; parsing its string form gives 30000.0f, and if parsing threw,
        // the catch would leave find_range at 0.
        String numberNearbyStations = String.valueOf(30000);
        float find_range = 0;
        try {
            find_range = Float.parseFloat(numberNearbyStations);
        } catch (RuntimeException runtimeException) {
        }
        // Counts only the stations that passed the range check, not every entry scanned.
        int pairIndex = 0;
        while (iterator.hasNext()) {
            SampleRecord sampleRecord = (SampleRecord) iterator.next();
            // Skips nulls, negative scores and anything beyond the range; continue rather than
            // break means the whole list is scanned even after the first far station.
            if (sampleRecord == null || sampleRecord.score < 0.0f || sampleRecord.score > find_range) continue;
            ++pairIndex;
            // A limit of 0 means no cap. With limit 3 and five stations in range, the fourth
            // accepted station makes pairIndex 4, the loop breaks, and three stations are
            // returned.
            if (limit != 0 && pairIndex > limit) {
                break;
            }
            arrayListStation.add(sampleRecord);
        }
        return arrayListStation;
    }

    /** 現在地からの距離を各駅に設定し、距離順に並べた一覧を返す（距離が負の駅は末尾） */
    public static ArrayList<SampleRecord> sortStationsByDistance(Context context, String latitude, String longitude) {
        ArrayList arrayList_sorted = new ArrayList<>();
        StationLocationCache stationLocationCache = StationLocationCache.instance;
        // read replaces the captured instance; checkNotNull throws a NullPointerException if no
        // station cache could be read.
        Intrinsics.checkNotNull(stationLocationCache = StationLocationCache.read(context));
        ListRecord listRecord = stationLocationCache.stationData;
        // The cache must also hold station data, or this call throws before any distance is
        // computed.
        Intrinsics.checkNotNull(listRecord);
        ArrayList list_in_range = new ArrayList();
        ArrayList list_out_range = new ArrayList();
        ArrayList arrayList_all = listRecord.items;
        Iterator iterator = arrayList_all.iterator();
        while (iterator.hasNext()) {
            SampleRecord station = (SampleRecord)iterator.next();
            // This code reads a station's latitude from summary and its longitude from image.
            String string_targetLatitude = station.summary;
            String string_targetLongitude = station.image;
            // The origin is parsed again on every pass, though it gives the same value each time.
            double originLatitude = CoordinateUtils.parseCoordinate(latitude);
            double originLongitude = CoordinateUtils.parseCoordinate(longitude);
            double destinationLatitude = CoordinateUtils.parseCoordinate(string_targetLatitude);
            double destinationLongitude = CoordinateUtils.parseCoordinate(string_targetLongitude);
            // Location.distanceBetween writes the distance in metres into element 0 and the
            // bearings into elements 1 and 2, so the array needs room for three.
            float[] fArray = new float[3];
            Location.distanceBetween(originLatitude, originLongitude, destinationLatitude, destinationLongitude, fArray);
            // Writing the distance into score changes the cached station objects themselves, so
            // the cache's items keep the most recently computed distance.
            float f = (station.score = fArray[0]);
            // Any distance that fails this test, including NaN, goes to list_out_range and ends up
            // after the sorted stations.
            if (f >= 0.0f) {
                list_in_range.add(station);
                continue;
            }
            list_out_range.add(station);
        }
        ArrayList arrayList_comparator = list_in_range;
        List list = arrayList_comparator;
        OrderingComparator orderingComparator = new OrderingComparator(0);
        // Lists of zero or one element are left as they are, since there is nothing to reorder.
        if (arrayList_comparator.size() > 1) {
            Collections.sort(list, orderingComparator);
        }
        Iterator iterator2 = arrayList_comparator.iterator();
        while (iterator2.hasNext()) {
            arrayList_sorted.add((SampleRecord)iterator2.next());
        }
        // The stations that failed the distance test are appended in their original cache order,
        // without sorting.
        Iterator iterator3 = list_out_range.iterator();
        while (iterator3.hasNext()) {
            arrayList_sorted.add((SampleRecord)iterator3.next());
        }
        return arrayList_sorted;
    }

    /** 駅一覧を保存し、JSON にしてファイルに書き込む */
    public static void saveStationList(LoadingActivity activity, String stationVersion, ArrayList stationList) {
        Intrinsics.checkNotNullParameter(stationList, "stationList");
        StationLocationCache stationLocationCache = StationLocationCache.instance;
        // read is called for its effect on the cache; its return value is not kept, and the
        // instance captured above is what gets updated.
        StationLocationCache.read(activity);
        UserInfo userInfo = null;
        ListRecord listRecord = null;
        if (stationLocationCache != null) {
            listRecord = stationLocationCache.stationData;
        }
        if (listRecord != null) {
            // The caller's list replaces the cached station items and is the list that is
            // serialised below.
            listRecord.items = stationList;
        }
        BasicInfoCache basicInfoCache = BasicInfoCache.instance;
        // The basic-info cache records which station data version is now stored, and it is saved
        // even before the station file is written.
        basicInfoCache = app.crypto.BasicInfoLoader.load(activity);
        if (basicInfoCache != null) {
            userInfo = basicInfoCache.basicData;
        }
        if (userInfo != null) {
            userInfo.staLocVersion = stationVersion;
        }
        if (basicInfoCache != null) {
            basicInfoCache.saveBasic(activity, userInfo);
        }
        if (stationLocationCache != null && listRecord != null) {
            stationLocationCache.stationData = listRecord;
            ArrayList arrayList = new ArrayList();
            // Each station is flattened to five values in the order id, heading, summary, image
            // and source; this is the value order handed to buildJsonObject together with
            // stationKeys.
            for (SampleRecord station : (ArrayList<SampleRecord>) listRecord.items) {
                ArrayList fields = new ArrayList();
                fields.add(station.id);
                fields.add(station.heading);
                fields.add(station.summary);
                fields.add(station.image);
                fields.add(station.source);
                arrayList.add(fields);
            }
            String[] keys = stationLocationCache.stationKeys;
            String json;
            try {
                JSONArray array = new JSONArray();
                int size = arrayList.size();
                for (int index = 0; index < size; index++) {
                    Object item = arrayList.get(index);
                    ArrayList values = new ArrayList();
                    // 変更可能な List のときだけ値を写す
                    if (item != null && item instanceof List && (!(item instanceof KMappedMarker) || item instanceof KMutableList)) {
                        for (Object value : (List) item) {
                            values.add(value);
                        }
                    }
                    // Items that are not lists get an empty value list, but every item built above
                    // is an ArrayList, so its values are always copied.
                    array.put(JsonParser.buildJsonObject(keys, values));
                }
                JSONObject object = new JSONObject();
                int unused = org.apache.commons.lang3.StringUtils.INDEX_NOT_FOUND;
                // The file holds a single object whose "station_list" entry is the array of
                // per-station objects.
                object.put("station_list", array);
                json = object.toString();
                Intrinsics.checkNotNullExpressionValue(json, "jsonObj.toString()");
            } catch (JSONException e) {
                // On a JSONException an empty string is passed to writeFile, so the file is
                // replaced with empty content rather than left as it was.
                json = "";
            }
            stationLocationCache.writeFile(activity, json);
        }
    }

    // --- 定期券・カード ---
    /** バーコード情報保存リクエスト用の BarcodeInfo を組み立て */
    public static BarcodeInfo buildBarcodeInfo(Context context) {
        BasicInfoCache basicInfoCache = BasicInfoCache.instance;
        basicInfoCache = app.crypto.BasicInfoLoader.load(context);
        // When the basic-info cache or its data is missing, the four switch fields below stay
        // null, but the device fields are still filled in.
        UserInfo userInfo = basicInfoCache != null ? basicInfoCache.basicData : null;
        BarcodeInfo cardInfo = new BarcodeInfo();
        cardInfo.useBarcodeSwitch = userInfo == null ? (String) null : userInfo.useBarcodeSwitch;
        cardInfo.switchJrepMemberNum = userInfo == null ? (String) null : userInfo.switchJrepMemberNum;
        cardInfo.useBarcodeDay = userInfo == null ? (String) null : userInfo.useBarcodeDay;
        cardInfo.switchRiskbaseKey = userInfo == null ? (String) null : userInfo.switchRiskbaseKey;
        // These fixed values, the static WebHelper resolution, the Build.PRODUCT device name and
        // the "saveBarcodeInfo" function name do not depend on the cached user.
        cardInfo.osType = "2";
        cardInfo.displayResolution = WebHelper.displayResolution;
        String string2 = Build.PRODUCT;
        Intrinsics.checkNotNullExpressionValue(string2, "PRODUCT");
        cardInfo.deviceName = string2;

        cardInfo.funcName = "saveBarcodeInfo";

        return cardInfo;
    }

    /**
     * Returns the card number from the cached barcode data, or null when the barcode cache or its
     * data is missing.
     */
    public static String getCardType(Context context) {
        BarcodeResponse barcode = null ;
        BarcodeCache barcodeCache = null ;
        barcodeCache = BarcodeCache.instance;
        barcodeCache = BarcodeCacheProvider.getBarcodeCache(context);
        if (barcodeCache != null){
            barcode = barcodeCache.barcodeData ;
        }
        if (barcode != null)
            return barcode.bcdCardNo;
        return null ;
    }

    /** プランコードを取得（"94" 以外は "93" として扱う） */
    public static String getPlanCode(Context context) {
        BarcodeResponse barcodeResponseData = null;
        BarcodeCache barcodeCache = null;
        String string_planCode = null;
        barcodeCache = BarcodeCache.instance;
        barcodeCache = BarcodeCacheProvider.getBarcodeCache(context);
        if (barcodeCache != null) {
            barcodeResponseData = barcodeCache.barcodeData;
        }
        if (barcodeResponseData != null) {
            string_planCode = barcodeResponseData.type;
        }
        // "94" is returned unchanged, null stays null, and any other value collapses to "93"; for
        // example, "95" becomes "93".
        if (!Objects.equals(string_planCode, "94") && string_planCode != null) {
            string_planCode = "93";
        }
        return string_planCode;
    }

    // --- ユーザー・セッション ---
    /** セッションキー取得 */
    public static String getSessionKey(Context context) {
        // A null context fails this parameter check; a missing cache or user record gives null
        // instead.
        Intrinsics.checkNotNullParameter(context, "context");
        BasicInfoCache basicInfoCache = BasicInfoCache.instance;
        basicInfoCache = app.crypto.BasicInfoLoader.load(context);
        if (basicInfoCache == null) {
            return null;
        }
        UserInfo userInfo = basicInfoCache.basicData;
        if (userInfo == null) {
            return null;
        }
        return userInfo.alwaysAuth;
    }

    /**
     * Returns the jrepLoginOmit flag from the cached basic data, or null when the cache or its
     * data is missing; a null context fails the parameter check.
     */
    public static String getUserStatus(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        BasicInfoCache basicInfoCache = BasicInfoCache.instance;
        basicInfoCache = app.crypto.BasicInfoLoader.load(context);
        if (basicInfoCache == null) {
            return null;
        }
        UserInfo userInfo = basicInfoCache.basicData;
        if (userInfo == null) {
            return null;
        }
        return userInfo.jrepLoginOmit;
    }

    // --- セキュリティ・保存 ---
    /**
     * ログイン成功後、ログイン結果を BasicInfo に保存する
     */
    public static void saveLoginResult(LoginActivity loginActivity, LoginBean loginBean, Boolean rememberId, Boolean rememberLogin) {
        // The login date, member number and risk-base key go to preferences first, so they are
        // stored even when no basic-info cache can be loaded.
        saveLoginDate(loginActivity);
        // loginBean must not be null here, since its fields are read without a check.
        saveMemberNumber(loginActivity, (String) loginBean.mjiMemberNumber);
        saveRiskBaseKey(loginActivity, loginBean.riskbaseKey);
        BasicInfoCache basicInfoCache = BasicInfoCache.instance;
        UserInfo userInfo = null;
        basicInfoCache = app.crypto.BasicInfoLoader.load(loginActivity);
        if (basicInfoCache != null) {
            userInfo = basicInfoCache.basicData;
        }
        if (userInfo != null) {
            userInfo.currentRank = loginBean.currentRank;
        }
        if (userInfo != null) {
            userInfo.rankPeriod = loginBean.rankPeriod;
        }
        if (userInfo != null) {
            userInfo.suicaAccNum = loginBean.suicaAccNumber;
        }
        if (userInfo != null) {
            userInfo.gender = loginBean.gender;
        }
        if (userInfo != null) {
            userInfo.age = loginBean.age;
        }
        if (userInfo != null) {
            userInfo.region = loginBean.area;
        }
        if (userInfo != null) {
            // Comparing a Boolean with false unboxes it, so a null rememberId or rememberLogin
            // throws whenever a UserInfo is present.
            userInfo.flgSaveLoginInput = rememberId != false ? "1" : "0";
        }
        if (userInfo != null) {
            userInfo.flgAutoLogin = rememberLogin != false ? "1" : "0";
        }
        if (userInfo != null) {
            // A stored null password counts as "". The saved password is cleared when it differs
            // from the one just used: stored "abc" with a login password of "xyz" is cleared,
            // while stored "abc" with "abc" is kept.
            String string2 = userInfo.lastPassword;
            if (string2 == null) {
                string2 = "";
            }
            if (!Intrinsics.areEqual(string2, loginBean.password) && userInfo != null) {
                userInfo.lastPassword = "";
            }
        }
        if (basicInfoCache != null) {
            // One saveBasic call writes all of the field changes above at once.
            basicInfoCache.saveBasic(loginActivity, userInfo);
        }
    }

    /**
     * ログイン結果を保存し、リフレッシュトークンを暗号化して保存する
     */
    public static void saveRefreshToken(BaseActivity activity, LoginBean loginBean, Boolean rememberId, String secKey) {
        // The login state is saved first. The unencrypted "RefreshToken" entry is then removed, so
        // that getRefreshToken, which prefers "RefreshTokenE", has no older plain value to fall
        // back to.
        saveLoginResult2(activity, loginBean, rememberId);
        // Mode 0 is Context.MODE_PRIVATE; the same file name is used by every preferences helper
        // here.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("jp.co.evvario.jrepoint", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026ME, Context.MODE_PRIVATE)");
        SharedPreferences sharedPreferences2 = sharedPreferences;
        SharedPreferences.Editor editor = sharedPreferences2.edit();
        editor.remove("RefreshToken");
        editor.putString("RefreshTokenE",  encryptString(secKey));
        // apply writes the change to disk in the background, while the in-memory preferences
        // reflect it at once.
        editor.apply();
    }

    /**
     * ログイン状態保存
     */
    public static void saveLoginResult2(BaseActivity activity, LoginBean loginBean, Boolean rememberId) {
        BasicInfoCache basicInfoCache = BasicInfoCache.instance;
        UserInfo userInfo = null;
        basicInfoCache = app.crypto.BasicInfoLoader.load(activity);
        if (basicInfoCache != null) {
            userInfo = basicInfoCache.basicData;
        }

        // With a null loginBean the member number becomes the encryption of "", since
        // encryptString turns null into "" before encrypting.
        saveMemberNumber(activity, loginBean != null? (String) loginBean.mjiMemberNumber : null);

        if (userInfo != null) {
            // A null loginBean sets each copied profile field to null, not leaving the old value
            // in place.
            userInfo.currentRank = loginBean != null? loginBean.currentRank : null;
        }
        if (userInfo != null) {
            userInfo.rankPeriod = loginBean != null? loginBean.rankPeriod : null;
        }
        if (userInfo != null) {
            userInfo.suicaAccNum = loginBean != null? loginBean.suicaAccNumber : null;
        }
        if (userInfo != null) {
            userInfo.gender = loginBean != null? loginBean.gender : null;
        }
        if (userInfo != null) {
            userInfo.age = loginBean != null? loginBean.age : null;
        }
        if (userInfo != null) {
            userInfo.region = loginBean != null? loginBean.area : null;
        }
        if (userInfo != null) {
            userInfo.jreIdLogin = "1";
        }
        if (userInfo != null) {
            // booleanValue throws on a null rememberId, unlike the rest of this method, which
            // tolerates a null loginBean.
            userInfo.jreIdLoginOmit = rememberId.booleanValue() ? "1" : "0";
        }
        // These static NetworkUtils flags are process-wide; appInForeground mirrors rememberId
        // here, and disableTokenLogin later sets it to false.
        NetworkUtils.networkAvailable = true;
        NetworkUtils.appInForeground = rememberId;
        if (basicInfoCache != null) {
            basicInfoCache.saveBasic(activity, userInfo);
        }
    }

    /**
     * トークンログイン設定を解除する
     */
    public static void disableTokenLogin(BaseActivity activity) {
        BasicInfoCache basicInfoCache = BasicInfoCache.instance;
        basicInfoCache = app.crypto.BasicInfoLoader.load(activity);
        // Both the cache and its user data must exist, or checkNotNull throws before anything is
        // saved.
        Intrinsics.checkNotNull(basicInfoCache);
        UserInfo userInfo = basicInfoCache.basicData;
        Intrinsics.checkNotNull(userInfo);
        userInfo.jreIdLoginOmit = "0";
        basicInfoCache.saveBasic(activity, userInfo);
        // Comparing the constant "0" with "1" is always false, so this branch always assigns
        // false.
        if (StringsKt.equals("0", "1", false)) {
            NetworkUtils.appInForeground = true;
        } else {
            NetworkUtils.appInForeground = false;
        }
    }

    /**
     * 会員番号を暗号化して保存
     */
    public static void saveMemberNumber(Context context, String memberNumber) {
        // A null context is ignored without writing anything; a null memberNumber is stored as the
        // encryption of "".
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("jp.co.evvario.jrepoint", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026ME, Context.MODE_PRIVATE)");
        SharedPreferences sharedPreferences2 = sharedPreferences;
        SharedPreferences.Editor editor = sharedPreferences2.edit();
        Intrinsics.checkNotNullExpressionValue(editor, "pref.edit()");
        editor.putString("jrepMemberNumE", encryptString(memberNumber));
        editor.apply();
    }

    /**
     * ログイン ID・パスワードを暗号化して SharedPreferences に保存し、記憶設定を BasicInfo に保存する
     */
    public static void saveCredentials(StartActivity startActivity, String lastUserId, String lastPasswd, Boolean rememberId, Boolean rememberLogin) {
        BasicInfoCache basicInfoCache = BasicInfoCache.instance;
        UserInfo userInfo = (basicInfoCache = app.crypto.BasicInfoLoader.load(startActivity)) != null ? basicInfoCache.basicData : null;
        // As in saveLoginResult, a null Boolean here throws a NullPointerException when unboxed,
        // if a UserInfo was loaded.
        if (userInfo != null) userInfo.flgSaveLoginInput = rememberId != false ? "1" : "0";
        if (userInfo != null) userInfo.flgAutoLogin = rememberLogin != false ? "1" : "0";
        if (basicInfoCache != null) basicInfoCache.saveBasic(startActivity, userInfo);
        SharedPreferences sharedPreferences = startActivity.getSharedPreferences("jp.co.evvario.jrepoint", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026ME, Context.MODE_PRIVATE)");
        SharedPreferences sharedPreferences2 = sharedPreferences;
        SharedPreferences.Editor editor = sharedPreferences2.edit();
        // Each plain entry is removed and replaced by its encrypted "E" counterpart. These key
        // spellings must stay identical to the ones clearLoginCredentials overwrites.
        editor.remove("lastUserId");
        editor.putString("lastUserIdE", encryptString(lastUserId));
        editor.remove("lastPassowrd");
        editor.putString("lastPassowrdE", encryptString(lastPasswd));
        editor.apply();
    }

    /**
     * ログイン日時を暗号化して SharedPreferences に保存
     */
    public static void saveLoginDate(BaseActivity baseActivity) {
        // The timestamp uses the device's default time zone and has 14 digits; 14:05:09 makes it
        // end in "140509".
        String loginDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        SharedPreferences sharedPreferences = baseActivity.getSharedPreferences("jp.co.evvario.jrepoint", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026ME, Context.MODE_PRIVATE)");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("loginLastDateE", encryptString(loginDate));
        editor.apply();
    }

    /**
     * 保存したログイン日時を削除
     */
    public static void clearLoginDate(BaseActivity baseActivity) {
        SharedPreferences sharedPreferences = baseActivity.getSharedPreferences("jp.co.evvario.jrepoint", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026ME, Context.MODE_PRIVATE)");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Only the encrypted key is removed, because saveLoginDate never writes a plain one.
        editor.remove("loginLastDateE");
        editor.apply();
    }

    /**
     * リスクベースキー保存
     */
    public static void saveRiskBaseKey(Context context, String riskBaseKey) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("jp.co.evvario.jrepoint", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026ME, Context.MODE_PRIVATE)");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("riskBaseKeyE", encryptString(riskBaseKey));
        editor.apply();
    }

    /**
     * リスクベースキー取得（未保存時は空文字を返す）
     */
    public static String getRiskBaseKey(BaseActivity baseActivity) {
        // Returns "" for a null activity or a missing key, and also when decryption fails, because
        // decryptString returns "" on error.
        String riskBaseKey = "";
        if (baseActivity == null) {
            return riskBaseKey;
        }
        SharedPreferences sharedPreferences = baseActivity.getSharedPreferences("jp.co.evvario.jrepoint", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026ME, Context.MODE_PRIVATE)");
        SharedPreferences sharedPreferences2 = sharedPreferences;

        String stringE = sharedPreferences2.getString("riskBaseKeyE", "");
        if (stringE.length() > 0) {
            riskBaseKey = AppUtils.decryptString(sharedPreferences2.getString("riskBaseKeyE", ""));
        }
        return riskBaseKey;
    }

    /**
     * ログイン記憶設定を解除し、保存した ID・パスワードを消去する
     */
    public static void clearLoginCredentials(BaseActivity activity) {
        BasicInfoCache basicInfoCache = BasicInfoCache.instance;
        UserInfo userInfo = null;
        basicInfoCache = app.crypto.BasicInfoLoader.load(activity);
        if (basicInfoCache != null) {
            userInfo = basicInfoCache.basicData;
        }

        // A non-null userInfo can only come from a non-null cache, so saveBasic below cannot hit a
        // null cache once this check passes.
        Intrinsics.checkNotNull(userInfo);
        userInfo.flgSaveLoginInput = "0";
        userInfo.flgAutoLogin = "0";
        basicInfoCache.saveBasic(activity, userInfo);
        // The flag was set to "0" just above, so this condition always holds, and the stored ID
        // and password entries are overwritten with "" rather than removed.
        if (!org.apache.commons.lang3.StringUtils.equals("1", userInfo.flgSaveLoginInput)) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("jp.co.evvario.jrepoint", 0);
            Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026ME, Context.MODE_PRIVATE)");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("lastUserId");
            editor.putString("lastUserIdE", "");
            editor.remove("lastPassowrd");
            editor.putString("lastPassowrdE", "");
            editor.apply();
        }
    }

    // 保存した ID 情報をクリアしてファイルに書き込む
    public static void clearStoredIdentity(Context context) {
        CheckinCache cc = CheckinCache.instance;
        cc = CoordinateUtils.getCheckinCache(context);
        StoredUserInfo userInfo = null;
        if(cc != null) userInfo = cc.cacheEntries;
        // Both fields are cleared in memory and then written out as two values, in the order
        // stationCd and time, alongside checkinKeys.
        if(userInfo != null) userInfo.stationCd = "";
        if(userInfo != null) userInfo.time = "";
        if(cc != null && userInfo != null){
            cc.cacheEntries = userInfo;
            ArrayList arrayList = new ArrayList();
            arrayList.add(userInfo.stationCd);
            arrayList.add(userInfo.time);
            cc.writeFile(context, JsonParser.buildJsonString(cc.checkinKeys, arrayList));
        }
    }

    /**
     * CheckinCache に保存した ID を取得
     */
    public static String getSavedUserId(Context context) {
        CheckinCache cc = CheckinCache.instance;
        // The saved ID is the stationCd field of the check-in cache entries.
        cc = CoordinateUtils.getCheckinCache(context);
        StoredUserInfo userInfo = null;
        if(cc != null) userInfo = cc.cacheEntries;
        // Returns "" only when the cache or its entries are missing. Otherwise stationCd is returned as
        // stored, which may be null.
        if(userInfo != null) return userInfo.stationCd;
        return "";
    }

    /**
     * 会員番号（memberNumber）を SharedPreferences から取得
     */
    public static String getMemberNumber(Context context) {
        // Works with any Context and returns "" when the context is null, the key is missing, or
        // decryption fails.
        String memberNumber = "";
        if (context == null) {
            return memberNumber;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("jp.co.evvario.jrepoint", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026ME, Context.MODE_PRIVATE)");
        SharedPreferences sharedPreferences2 = sharedPreferences;
        String stringE = sharedPreferences2.getString("jrepMemberNumE", "");
        if (stringE.length() > 0) {
            memberNumber = AppUtils.decryptString(sharedPreferences2.getString("jrepMemberNumE", ""));
        }
        return memberNumber;
    }

    /**
     * SharedPreferences から保存したリフレッシュトークンを取得（暗号化前の値があればそれを返す）
     */
    public static String getRefreshToken(BaseActivity baseActivity) {
        // A null activity is not checked and throws here.
        SharedPreferences sharedPreferences = baseActivity.getSharedPreferences("jp.co.evvario.jrepoint", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026ME, Context.MODE_PRIVATE)");
        SharedPreferences sharedPreferences2 = sharedPreferences;

        String str_secureStringE = sharedPreferences2.getString("RefreshTokenE", "");
        // An empty encrypted entry is treated the same as a missing one and falls through to the
        // plain "RefreshToken" key.
        if (str_secureStringE.length() > 0) {
            String str_secureStringBase64 = sharedPreferences2.getString("RefreshTokenE", "");
            return AppUtils.decryptString(str_secureStringBase64);
        }

        String str_secureString = sharedPreferences2.getString("RefreshToken", "");
        return str_secureString;
    }

    // 文字列を暗号化して Base64 で返す（失敗時は空文字）
    public static String encryptString(String string_data) {
        String string_secureString = "";
        try {
            SecretKey secretKey = JsonFileCache.secretKey;
            Charset c1 = Charset.forName("UTF-8");
            Intrinsics.checkNotNullExpressionValue(c1, "forName(...)");
            Intrinsics.checkNotNullExpressionValue("YOUR_32_BYTE_AES_KEY_PLACEHOLDER".getBytes(c1), "getBytes(...)");
            int value = org.apache.commons.lang3.StringUtils.INDEX_NOT_FOUND;
            // A null input is encrypted as "", so null and empty strings give the same stored
            // value.
            String defaultString = Objects.toString(string_data, "");
            Intrinsics.checkNotNullExpressionValue(defaultString, "defaultString(input)");
            byte[] bytes_data = defaultString.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes_data, "getBytes(...)");
            // The encrypted bytes are taken from the data field of the object
            // CryptoHelper.encryptBytes returns.
            byte[] encryptedData = (byte[]) CryptoHelper.encryptBytes(bytes_data).data;

            // Flag 10 is Base64.URL_SAFE | Base64.NO_WRAP, giving one URL-safe line; decryptString
            // decodes with the same flags.
            string_secureString = Base64.encodeToString(encryptedData, 10);
        } catch (Exception e) {
            // Any failure leaves the result as "", so callers store an empty string instead of
            // getting an exception.
            e.toString();
        }
        Intrinsics.checkNotNullExpressionValue(string_secureString, "result");
        return string_secureString;
    }

    // Base64 の暗号文を復号する（失敗時は空文字）
    public static String decryptString(String secKey) {
        String value = "";
        try {

            // A malformed Base64 input throws IllegalArgumentException here and ends in the catch,
            // which returns "".
            byte[] decodedData = Base64.decode(secKey, 10);
            SecretKey secretKey = JsonFileCache.secretKey;
            Charset c1 = Charset.forName("UTF-8");
            Intrinsics.checkNotNullExpressionValue(c1, "forName(...)");
            byte[] bytes_key = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER".getBytes(c1);
            Intrinsics.checkNotNullExpressionValue(bytes_key, "getBytes(...)");
            Charset charset = Charset.forName("UTF-8");
            Intrinsics.checkNotNullExpressionValue(charset, "forName(...)");
            byte[] bytes_iv = "wtv8zb4rjsvnmkmb".getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes_iv, "getBytes(...)");
            // The key and IV bytes go to CryptoHelper.decryptBytes together with the Base64 text.
            // The resulting bytes are turned into a String with the platform default charset,
            // which is UTF-8 on Android.
            value = new String(CryptoHelper.decryptBytes(bytes_key, secKey, bytes_iv));
        } catch (Exception e2) {
            e2.toString();
            value = "";
        }
        Intrinsics.checkNotNullExpressionValue(value, "try {\n            val in\u2026\n            \"\"\n        }");
        return value.toString();
    }

    // --- QR・カード ---
    public static String findCodeValue(Context context, String string2){
        BarcodeResponse barcodeResponse = null;
        BarcodeCache barcodeCache = null;
        final String string3 = null;
        barcodeCache = BarcodeCache.instance;
        barcodeCache = BarcodeCacheProvider.getBarcodeCache(context);
        // A null type asks for the card number instead of a config entry.
        if (string2 == null) {
            if (barcodeCache != null) barcodeResponse = barcodeCache.barcodeData;
            if (barcodeResponse != null) return barcodeResponse.bcdCardNo;
        } else {
            final List<ConfigRecord> list = (barcodeCache != null && (barcodeResponse = barcodeCache.barcodeData) != null) ? barcodeResponse.configs : null;
            if (list != null) {
                for (final ConfigRecord configRecord : list) {
                    // The match is case-sensitive, and the first match wins. A record with a null
                    // type never matches a non-null request, so with the request "A" and configs
                    // of types "B" and then "A", the second record's expireTime is returned.
                    if (StringsKt.equals(configRecord.type, string2, false)) {
                        return configRecord.expireTime;
                    }
                }
                // No matching type, or no configs at all, gives null.
                return string3;
            }
        }
        return string3;
    }

    /**
     * Works like findCodeValue but returns the matching record's number: a null type gives the
     * cached card number, and a type with no matching config, or a missing cache, gives null.
     */
    public static String findCodeName(Context context, String barcode_original) {
        BarcodeResponse barcode_response = null ;
        BarcodeCache barcode_cache = null ;
        String exact_barcode = null;
        barcode_cache = BarcodeCache.instance;
        barcode_cache = BarcodeCacheProvider.getBarcodeCache(context);
        if ( barcode_original == null){
            if (barcode_cache != null) {
                barcode_response = barcode_cache.barcodeData;
            }
            if (barcode_response != null)
                return barcode_response.bcdCardNo;
            return exact_barcode;
        }
        List configRecords = null ;
        if (barcode_cache != null) {
            barcode_response = barcode_cache.barcodeData;
            if (barcode_response != null)
                configRecords = barcode_response.configs ;
        }
        if (configRecords != null){
            for (Object configRecord : configRecords) {
                ConfigRecord record = (ConfigRecord) configRecord;
                String type = record.type;
                if (StringsKt.equals(type, barcode_original, false)) {
                    exact_barcode = record.number;
                    return exact_barcode;
                }
            }
        }
        return null;
    }

    // --- Names other callers use for the methods above ---

    /** Turns token auto-login off (see disableTokenLogin). */
    public static void clearLoginFlag(BaseActivity activity) {
        disableTokenLogin(activity);
    }

    /** The stored member number: non-empty once a member has logged in on this device. */
    public static String getLoginToken(Context context) {
        return getMemberNumber(context);
    }

    /**
     * Gives the same result as buildBarcodeInfo, a new BarcodeInfo built from the current cache on
     * each call.
     */
    public static BarcodeInfo loadBarcodeInfo(Context context) {
        return buildBarcodeInfo(context);
    }

    /**
     * Delegates to saveLoginResult2 only, so unlike saveRefreshToken it leaves the stored refresh
     * token untouched.
     */
    public static void saveSessionLoginResult(BaseActivity activity, LoginBean loginBean, Boolean rememberId) {
        saveLoginResult2(activity, loginBean, rememberId);
    }
}
