package app.data;

import java.util.List;

import model.BaseRecord;

/**
 * Reply of giveBarcode/useBarcode and, through BarcodeCache, the content of barcode.json.
 */
public final class BarcodeResponse extends BaseRecord {

    // Reply values (ApiLoader).
    /** error_msg */
    public String pageInfo;
    /** card_no */
    public String menuTitle;
    /** barcode_num */
    public String barcodePinCode;
    /** expire */
    public String timeStamp;
    /** timer */
    public String errorMsg;
    /** disp_date */
    public String message;
    /** off_barcode_list */
    public List<ConfigRecord> barcode;
    /** Type of the barcodes of the reply: "94" give, "93" use. */
    public String barcodeType;
    /** auth_key */
    public String fetch;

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
