/*
 * Exposes barcode settings to the web page in a WebMainFragment through JavaScript-callable
 * methods, which the WebView runs on its own background thread. Reads come from
 * AppUtils.loadBarcodeInfo and go back as JSON through CardParser. Writes parse the page's JSON
 * and store it in the user record of BasicInfoCache or the barcode record of BarcodeCache. Each
 * save returns a CardParser result with status "0" on success and "1" when any step throws.
 */
package app.base;

import android.content.Context;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;

import app.crypto.BasicInfoCache;
import app.crypto.BarcodeCache;
import app.data.BarcodeInfo;
import app.data.BarcodeResponse;
import app.data.UserInfo;
import app.data.ConfigRecord;
import app.response.CardParser;
import app.util2.AppUtils;
import jp.co.evvario.jrepoint.controller.WebMainFragment;

public final class WebBarcodeBridge {
    public final WebMainFragment fragment;

    public WebBarcodeBridge(WebMainFragment fragment) {
        this.fragment = fragment;
    }

    @JavascriptInterface
    public final void checkinResult(String status) {
        try {
            // A positive number marks the fragment for review. Zero, a negative number, or a null
            // or non-numeric status leaves reviewFlag unchanged, because the exception is
            // swallowed.
            if ((status != null ? Integer.parseInt(status) : null).intValue() > 0) {
                this.fragment.reviewFlag = "1";
            }
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public final String getBarcodeInfo() {
        AppUtils.loadBarcodeInfo(this.fragment.requireContext());
        CardParser cardParser = new CardParser(2);
        BarcodeInfo barcodeInfo = AppUtils.loadBarcodeInfo(this.fragment.requireContext());
        // secondaryKeys and the values added below pair up by position, so each key and its value
        // must keep the same index; for example, index 4 is osType.
        String[] strArr = {"useBarcodeSwitch", "switchJrepMemberNum", "useBarcodeDay", "switchRiskbaseKey", "osType", "displayResolution", "deviceName", "funcName"};
        ArrayList arrayList = new ArrayList();
        cardParser.secondaryKeys = strArr;
        arrayList.add(barcodeInfo.useBarcodeSwitch);
        arrayList.add(barcodeInfo.switchJrepMemberNum);
        arrayList.add(barcodeInfo.useBarcodeDay);
        arrayList.add(barcodeInfo.switchRiskbaseKey);
        arrayList.add(barcodeInfo.osType);
        arrayList.add(barcodeInfo.displayResolution);
        arrayList.add(barcodeInfo.deviceName);
        arrayList.add(barcodeInfo.funcName);
        return cardParser.toJson(arrayList);
    }

    @JavascriptInterface
    public final String saveBarcodeInfo(String jsonStr) {
        CardParser cardParser = new CardParser(2);
        try {
            Context context = this.fragment.requireContext();
            // Only the four switch and day fields are copied into the stored user record. A
            // missing cache or user record makes the save throw and report "1".
            BarcodeInfo barcodeinfo = cardParser.parseBarcodeInfo(jsonStr);
            BasicInfoCache infoCache = app.crypto.BasicInfoLoader.load(context);
            UserInfo userInfo = infoCache != null ? infoCache.basicData : null;
            userInfo.useBarcodeSwitch = barcodeinfo.useBarcodeSwitch;
            userInfo.switchJrepMemberNum = barcodeinfo.switchJrepMemberNum;
            userInfo.useBarcodeDay = barcodeinfo.useBarcodeDay;
            userInfo.switchRiskbaseKey = barcodeinfo.switchRiskbaseKey;
            infoCache.save(context, userInfo);
            return cardParser.buildResult("0", "saveBarcodeInfo");
        } catch (Exception e) {
            return cardParser.buildResult("1", "saveBarcodeInfo");
        }
    }

    @JavascriptInterface
    public final String saveOfflineBarcode(String jsonStr) {
        String str = "0";
        CardParser cardParser = new CardParser(2);
        try {
            BasicInfoCache infoCache = app.crypto.BasicInfoLoader.load(this.fragment.getContext());
            BarcodeInfo barcodeinfo = cardParser.parseOfflineBarcode(jsonStr);
            BarcodeCache barcodeStore = helper.BarcodeCacheProvider.getBarcodeCache(this.fragment.getContext());
            BarcodeResponse barcodeResponse = barcodeStore != null ? barcodeStore.barcodeData : null;
            UserInfo userInfo = infoCache != null ? infoCache.basicData : null;
            String useBarcodeSwitch = userInfo != null ? userInfo.useBarcodeSwitch : null;
            // With useBarcodeSwitch "0", the page's list is replaced by one record of type "94"
            // built from the barcode number and expiry. Any other value, or none stored, keeps the
            // parsed offBarcodeList.
            ArrayList arrayList = "0".equals(useBarcodeSwitch) ? new ArrayList() : barcodeinfo.offBarcodeList;
            if ("0".equals(useBarcodeSwitch)) {
                ConfigRecord configRecord = new ConfigRecord();
                configRecord.type = "94";
                configRecord.number = barcodeinfo.barcodeNum;
                configRecord.expireTime = barcodeinfo.expire;
                arrayList.add(configRecord);
            }
            if (barcodeResponse != null) {
                barcodeResponse.bcdCardNo = barcodeinfo.cardNo;
            }
            if (barcodeResponse != null) {
                barcodeResponse.expire = barcodeinfo.expire;
            }
            // The first record's type becomes the barcode's main type; an empty list leaves the
            // previous type in place.
            if (arrayList != null && arrayList.size() > 0) {
                ConfigRecord configRecord2 = (ConfigRecord) arrayList.get(0);
                if (barcodeResponse != null) {
                    barcodeResponse.type = configRecord2.type;
                }
            }
            if (barcodeResponse != null) {
                barcodeResponse.configs = arrayList;
            }
            // Without a BarcodeCache nothing is stored, but the result still reports "0".
            if (barcodeStore != null) {
                barcodeStore.saveBarcodes(this.fragment.getContext(), barcodeResponse);
            }
        } catch (Exception e) {
            str = "1";
        }
        return cardParser.buildResult(str, "saveOfflineBarcode");
    }
}
