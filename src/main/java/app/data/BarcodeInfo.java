package app.data;

import java.util.ArrayList;

/**
 * Barcode values exchanged with the barcode page's JavaScript bridge: the switch settings kept in
 * basic.json with the device values (AppUtils.buildBarcodeInfo, CardParser.parseBarcodeSettings),
 * and the offline barcode sent by the page (CardParser.parseCardDetails).
 */
public final class BarcodeInfo {
    // Switch settings and device values (getBarcodeInfo / saveBarcodeInfo).
    public String useBarcodeSwitch;
    public String switchJrepMemberNum;
    public String useBarcodeDay;
    public String switchRiskbaseKey;
    public String osType;
    public String displayResolution;
    public String deviceName;
    public String funcName;

    // Offline barcode (saveOfflineBarcode): cardNo, barcodeNum, expire and the list of ConfigRecords.
    public String cardNo;
    public String barcodeNum;
    public String expire;
    public ArrayList offBarcodeList;
}
