/*
 * Holds the user's settings record in memory and persists it as basic.json. saveBasic, reached
 * directly or through save, replaces basicData and writes every field through
 * JsonFileCache.encode, paired with basicKeys by position. The static and instance loaders all
 * return BasicInfoLoader.load(context), so loading happens there. The three UserInfo getters
 * return the current in-memory record without reading the file.
 */
package app.crypto;

import android.content.Context;

import java.util.ArrayList;

import app.data.UserInfo;

import app.response.JsonParser;

public final class BasicInfoCache extends JsonFileCache {
    public static BasicInfoCache instance = new BasicInfoCache();
    public UserInfo basicData;
    /**
     * Positional: the n-th key names the n-th value appended in saveBasic. Adding, removing or
     * reordering a key needs the same change there, keeping 32 keys matched with 32 values.
     */
    public final String[] basicKeys;

    {
        this.basicKeys = new String[]{"staLocVersion", "currentRank", "rankPeriod", "latestNotifyDate", "flgSaveLoginInput", "flgAutoLogin", "areaStayTime", "firstStartDt", "suicaAccNum", "flgSiteNotice", "flgExpPtNotice", "flgAreaNotice", "flgBiometricsUse", "flgBarCodePrioDisp", "flgBarCodeBiometicsUse", "alwaysAuth", "useBarcodeDay", "useBarcodeSwitch", "giveBarcodeDisp", "authKey", "flgKeepUseBarcode", "switchJrepMemberNum", "switchRiskbaseKey", "webId", "flgAppReviewComp", "collectionId", "flgViewCard", "flgOfflineBarCodeBiometicsUse", "jrepLoginOmit", "jreIdLogin", "jreIdLoginOmit", "flgUseBarcodeTemporaryDisabled"};
        // Starts as an empty record, so the getters return an object even before anything is
        // loaded or saved.
        this.basicData = new UserInfo();
        this.fileName = "basic.json";
    }

    /** The loaded cache (see BasicInfoLoader.load). */
    public static BasicInfoCache getInstance(Context context) {
        return app.crypto.BasicInfoLoader.load(context);
    }

    /**
     * Identical to getInstance and getBasicInfo: each one returns BasicInfoLoader.load(context).
     */
    public static BasicInfoCache read(Context context) {
        return app.crypto.BasicInfoLoader.load(context);
    }

    /**
     * The instance form does not use this object's own fields; it loads through the same static
     * loader.
     */
    public final BasicInfoCache getBasicInfo(Context context) {
        return app.crypto.BasicInfoLoader.load(context);
    }

    // The cached settings and their save under the names other screens use.
    public final UserInfo getUserInfo() {
        return basicData;
    }

    public final UserInfo getBasic() {
        return basicData;
    }

    public final UserInfo getUserData() {
        return basicData;
    }

    /**
     * Same as saveBasic, including ignoring a null record.
     */
    public final void save(Context context, UserInfo userInfo) {
        saveBasic(context, userInfo);
    }

    public final void saveBasic(Context context, UserInfo userInfo) {
        // A null record leaves both basicData and basic.json unchanged.
        if (userInfo == null) {
            return;
        }
        // The in-memory record is replaced before writing, so it holds the new values even if the
        // file write fails silently.
        this.basicData = userInfo;
        ArrayList arrayList = new ArrayList();
        arrayList.add(JsonFileCache.encode(context, userInfo.staLocVersion));
        arrayList.add(JsonFileCache.encode(context, userInfo.currentRank));
        arrayList.add(JsonFileCache.encode(context, userInfo.rankPeriod));
        arrayList.add(JsonFileCache.encode(context, userInfo.latestNotifyDate));
        arrayList.add(JsonFileCache.encode(context, userInfo.flgSaveLoginInput));
        arrayList.add(JsonFileCache.encode(context, userInfo.flgAutoLogin));
        arrayList.add(JsonFileCache.encode(context, userInfo.areaStayTime));
        arrayList.add(JsonFileCache.encode(context, userInfo.firstStartDt));
        arrayList.add(JsonFileCache.encode(context, userInfo.suicaAccNum));
        arrayList.add(JsonFileCache.encode(context, userInfo.flgSiteNotice));
        arrayList.add(JsonFileCache.encode(context, userInfo.flgExpPtNotice));
        arrayList.add(JsonFileCache.encode(context, userInfo.flgAreaNotice));
        arrayList.add(JsonFileCache.encode(context, userInfo.flgBiometricsUse));
        arrayList.add(JsonFileCache.encode(context, userInfo.flgBarCodePrioDisp));
        arrayList.add(JsonFileCache.encode(context, userInfo.flgBarCodeBiometicsUse));
        arrayList.add(JsonFileCache.encode(context, userInfo.alwaysAuth));
        arrayList.add(JsonFileCache.encode(context, userInfo.useBarcodeDay));
        arrayList.add(JsonFileCache.encode(context, userInfo.useBarcodeSwitch));
        arrayList.add(JsonFileCache.encode(context, userInfo.giveBarcodeDisp));
        arrayList.add(JsonFileCache.encode(context, userInfo.authKey));
        arrayList.add(JsonFileCache.encode(context, userInfo.flgKeepUseBarcode));
        arrayList.add(JsonFileCache.encode(context, userInfo.switchJrepMemberNum));
        arrayList.add(JsonFileCache.encode(context, userInfo.switchRiskbaseKey));
        // A null webId is written as the encrypted empty string.
        String webId = userInfo.webId;
        if (webId == null)
            webId = "";
        arrayList.add(JsonFileCache.encode(context, webId));
        arrayList.add(JsonFileCache.encode(context, userInfo.flgAppReviewComp));
        arrayList.add(JsonFileCache.encode(context, userInfo.collectionId));
        arrayList.add(JsonFileCache.encode(context, userInfo.flgViewCard));
        arrayList.add(JsonFileCache.encode(context, userInfo.flgOfflineBarCodeBiometicsUse));
        arrayList.add(JsonFileCache.encode(context, userInfo.jrepLoginOmit));
        arrayList.add(JsonFileCache.encode(context, userInfo.jreIdLogin));
        arrayList.add(JsonFileCache.encode(context, userInfo.jreIdLoginOmit));
        arrayList.add(JsonFileCache.encode(context, userInfo.flgUseBarcodeTemporaryDisabled));
        // The whole file is replaced in one write; with a null context nothing is written, but
        // basicData has already changed.
        writeFile(context, JsonParser.buildJsonString(this.basicKeys, arrayList));
    }
}
