package app.data;

import java.util.List;

import model.BaseRecord;

/**
 * Reply of giveBarcode/useBarcode and, through BarcodeCache, the content of barcode.json.
 */
public final class BarcodeResponse extends BaseRecord {

    // Reply values (ApiLoader).
    public String errorMsg;
    public String cardNo;
    public String barcodeNum;
    /** expire */
    public String barcodeExpire;
    /** timer */
    public String barcodeTimer;
    public String dispDate;
    public List<ConfigRecord> offBarcodeList;
    /** Type of the barcodes of the reply: "94" give, "93" use. */
    public String barcodeType;
    public String authKey;

    // Stored values (barcode.json).
    public List<ConfigRecord> configs;
    public String bcdCardNo;
    public String type;

    // Values handed to the barcode page by MemberWebViewClient.
    public String cardNumber;
    public String barcodeNumber;
    public String expire;
    public String timer;
    public String biometics;
    public String priorDisp;
    public String alwaysAuth;
    public String webId;
    public String biometicsDev;

    public BarcodeResponse() {
        super(0);
    }

    public BarcodeResponse(BaseRecord baseRecord) {
        super(baseRecord);
    }

    // The stored values under the names StartActivity's migration uses.

    public String getBarcodeValue() {
        return bcdCardNo;
    }

    public void setBarcodeValue(String value) {
        bcdCardNo = value;
    }

    public String getKind() {
        return type;
    }

    public void setKind(String value) {
        type = value;
    }

    public List<ConfigRecord> getConfigRecords() {
        return configs;
    }

    public void setConfigRecords(List<ConfigRecord> value) {
        configs = value;
    }
}
