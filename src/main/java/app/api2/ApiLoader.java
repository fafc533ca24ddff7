/*
 * Sends one request to the loyalty service's app API off the main thread, picked by the integer
 * type given to the constructor. performRequest switches on that type and reads inputs from the
 * args bundle, guarding every read against a null bundle. It adds device and app details taken
 * from WebHelper, NetworkUtils and android.os.Build, and posts a JSON body built by a CardParser
 * to the matching endpoint. Each branch turns the reply into a string map keyed by the parser's
 * key lists, wraps that map in a record type and returns a CallResult with the result code and, in
 * most branches, the record. The login-style types (0, 6, 7 and 14) copy fields into a LoginBean
 * by fixed array index, so each key list and the indexes read from it must be changed together.
 */
package app.api2;

import app.base.BaseActivity;
import app.crypto.BasicInfoCache;
import app.data.BarcodeResponse;
import app.data.CallResult;
import app.data.ConfigRecord;
import app.data.DetailRecord;
import app.data.HolderRecord;
import app.data.ItemRecord;
import app.data.LoginBean;
import app.data.MarkerRecord;
import app.data.OrderRecord;
import app.data.PlaceRecord;
import app.data.PlaceholderRecord;
import app.data.ProfileRecord;
import app.data.RouteRecord;
import app.data.SessionRecord;
import app.data.UserInfo;
import model.BaseRecord;
import app.network.NetworkUtils;
import app.network.WebHelper;
import app.response.CardParser;
import app.response.JsonParser;
import util.StringUtils;
import app.util2.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as an AsyncLoader, so it has the context and the forceRequest flag that this class reads
 * and sets. Which request is made depends only on type, and its inputs come only from args plus
 * device and app values read when the request runs.
 */
public final class ApiLoader extends AsyncLoader {
    /**
     * Selects the switch branch in performRequest. Values 0 to 14 have their own case, and any
     * other value falls to the useBarcode branch.
     */
    public final int type;
    /**
     * Request inputs keyed by the names used in each branch. It may be null, and every read checks
     * for that and then leaves the input null.
     */
    public final Bundle args;

    /**
     * Stores the type and bundle without changing forceRequest, so it keeps the value AsyncLoader
     * gives it.
     */
    public ApiLoader(BaseActivity activity, Bundle bundle, int i, boolean z) {
        super(activity);
        this.type = i;
        this.args = bundle;
    }

    /**
     * Type 2 keeps AsyncLoader's forceRequest value. Every other type sets forceRequest to true.
     */
    public ApiLoader(BaseActivity activity, Bundle bundle, int i) {
        super(activity);
        this.type = i;
        // Both branches store the bundle. They differ only in whether forceRequest is switched on.
        switch (i) {
            case 2:
                this.args = bundle;
                return;
            default:
                this.args = bundle;
                // Written through super because the flag belongs to AsyncLoader. It must be set
                // here, before the loader runs, to affect that run.
                super.forceRequest = true;
                return;
        }
    }

    /**
     * Context-based constructor for callers without a BaseActivity. Like the first constructor, it
     * leaves forceRequest unchanged.
     */
    public ApiLoader(Context context, Bundle bundle, int i) {
        super(context);
        this.type = i;
        this.args = bundle;
    }

    /**
     * Posts the member number, last login time, optional risk key and device details to the
     * loginless endpoint. It returns a CallResult whose data is a LoginBean filled from the reply.
     * A JSONException from re-reading white_url_list is passed to the caller.
     */
    private CallResult fetchLoginless() throws org.json.JSONException {
        CallResult result = new CallResult();
        CardParser p = new CardParser();
        // リクエスト
        p.secondaryKeys = new String[]{"jrep_member_num", "login_last_dt", "riskbase_key", "os_type",
                "display_resolution", "device_name", "os_ver", "app_ver", "term_id"};

        // レスポンス
        p.extraKeys = new String[]{"jrep_member_num", "current_rank", "rank_period", "riskbase_key",
                "self_identity", "site_notice", "exp_pt_notice", "area_notice", "user_id",
                "area", "age", "gender", "registration_date", "card_type", "vc_owned",
                "suica_owned", "mobile_suica_owned", "jrep_owned", "family_type",
                    "total_points", "regular_points", "limited_time_points", "linked_service", "mail_subscribe_flg",
                // menu_disabled
                    "menu_disabled_member_change", "menu_disabled_card_mng", "menu_disabled_app_setting", "menu_disabled_infomation", "menu_disabled_suica_charge",
                    "menu_disabled_suica_green_exchg", "menu_disabled_family_mem_point_exchg", "menu_disabled_rail_camp_atta", "menu_disabled_buy_camp_atta", "menu_disabled_degital_coupon",
                    "menu_disabled_camp_code_reg", "menu_disabled_camp_entry_hist", "menu_disabled_point_hist", "menu_disabled_checkin_hist", "menu_disabled_barcode_hist",
                    "menu_disabled_point_use_hist", "menu_disabled_collection_hist", "menu_disabled_my_message", "menu_disabled_stage_atta",
                    "checkin_dailylimit", "auth_code_limit", "use_barcode_days",
                "smc_key", "suica_acc_num", "webId", "white_url_list"};
        // With a bundle present, a missing key reads as "". With no bundle, all three values stay
        // null and are still sent as values.
        String jrep_member_num = null, loginLastDt = null, riskbaseKey = null;
        if (this.args != null) {
            jrep_member_num = this.args.getString(p.secondaryKeys[0], "");
            loginLastDt = this.args.getString(p.secondaryKeys[1], "");
            riskbaseKey = this.args.getString(p.secondaryKeys[2], "");
        }
        // osVersion holds the OS release string and is sent under os_ver. The os_type slot always
        // gets the fixed "2" added below.
        String displayResolution = WebHelper.displayResolution;
        String devName = android.os.Build.PRODUCT;
        String osVersion = android.os.Build.VERSION.RELEASE;
        String appVer = WebHelper.appVersion;
        String termId = NetworkUtils.fcmToken;
        ArrayList<String> data = new ArrayList();
        data.add(jrep_member_num);
        data.add(loginLastDt);
        // The value list and the key list must stay the same length and order. When the risk key
        // is empty it is left out of the values, and riskbase_key is also removed from the keys.
        // Example: with no risk key, both lists have 8 entries and os_type is the third pair; with
        // one, both have 9 and os_type is the fourth.
        if (StringUtils.isNotEmpty(riskbaseKey)) {
            data.add(riskbaseKey);
        } else {
            p.secondaryKeys = new String[]{"jrep_member_num", "login_last_dt", "os_type",
                "display_resolution", "device_name", "os_ver", "app_ver", "term_id"};
        }
        data.add("2"); // os_type
        data.add(displayResolution);
        data.add(devName);
        data.add(osVersion);
        data.add(appVer);
        data.add(termId);
        // The key array must be final by this point. The earlier reassignment of secondaryKeys is
        // what keeps it matched to data.
        String param = p.buildJson(data);
        String url = "https://app2.loyalty.example/appApi/loginless";
        // Posted with this loader's context. The raw reply string is kept because white_url_list
        // is read from it again below.
        String response = NetworkUtils.postRequest(this.context, url, param);
        // allKeys() supplies the response keys to pull, so any key added to extraKeys is also read
        // from the reply here.
        Map<String, String> dataMap = JsonParser.parseJsonToMap(response, p.allKeys());
        // The base record from toEntity carries the result code. The LoginBean built from it is
        // what the caller later reads resultCode from.
        LoginBean bean = new LoginBean(p.toEntity(dataMap));
        // Each index must match the position of its key in extraKeys above. Example: index 0 is
        // jrep_member_num, which goes into mjiMemberNumber.
        bean.mjiMemberNumber = dataMap.get(p.extraKeys[0]);
        bean.currentRank = dataMap.get(p.extraKeys[1]);
        bean.rankPeriod = dataMap.get(p.extraKeys[2]);
        bean.riskbaseKey = dataMap.get(p.extraKeys[3]);
        String selfIdentity = dataMap.get(p.extraKeys[4]);
        bean.siteNotice = dataMap.get(p.extraKeys[5]);
        bean.expPtNotice = dataMap.get(p.extraKeys[6]);
        bean.areaNotice = dataMap.get(p.extraKeys[7]);
        bean.userId = dataMap.get(p.extraKeys[8]);
        bean.area = dataMap.get(p.extraKeys[9]);
        bean.age = dataMap.get(p.extraKeys[10]);
        bean.gender = dataMap.get(p.extraKeys[11]);
        bean.registrationDate = dataMap.get(p.extraKeys[12]);

        bean.cardType = dataMap.get(p.extraKeys[13]);
        bean.vcOwned = dataMap.get(p.extraKeys[14]);
        String suicaOwned = dataMap.get(p.extraKeys[15]);
        String mobileSuicaOwned = dataMap.get(p.extraKeys[16]);
        String jrepOwned = dataMap.get(p.extraKeys[17]);
        bean.familyType = dataMap.get(p.extraKeys[18]);
        bean.totalPoints = dataMap.get(p.extraKeys[19]);
        bean.regularPoints = dataMap.get(p.extraKeys[20]);
        bean.limitedTimePoints = dataMap.get(p.extraKeys[21]);
        bean.linkedService = dataMap.get(p.extraKeys[22]);
        bean.mailSubscribeFlg = dataMap.get(p.extraKeys[23]);

        // menu_disabled
        bean.menuDisabledMemberChange = dataMap.get(p.extraKeys[24]);
        bean.menuDisabledCardMng = dataMap.get(p.extraKeys[25]);
        bean.menuDisabledAppSetting = dataMap.get(p.extraKeys[26]);
        bean.menuDisabledInfomation = dataMap.get(p.extraKeys[27]);
        bean.menuDisabledSuicaCharge = dataMap.get(p.extraKeys[28]);
        bean.menuDisabledSuicaGreenExchg = dataMap.get(p.extraKeys[29]);
        bean.menuDisabledFamilyMemPointExchg = dataMap.get(p.extraKeys[30]);
        bean.menuDisabledRailCampAtta = dataMap.get(p.extraKeys[31]);
        bean.menuDisabledBuyCampAtta = dataMap.get(p.extraKeys[32]);
        bean.menuDisabledDegitalCoupon = dataMap.get(p.extraKeys[33]);
        bean.menuDisabledCampCodeReg = dataMap.get(p.extraKeys[34]);
        bean.menuDisabledCampEntryHist = dataMap.get(p.extraKeys[35]);
        bean.menuDisabledPointHist = dataMap.get(p.extraKeys[36]);
        bean.menuDisabledCheckinHist = dataMap.get(p.extraKeys[37]);
        bean.menuDisabledBarcodeHist = dataMap.get(p.extraKeys[38]);
        bean.menuDisabledPointUseHist = dataMap.get(p.extraKeys[39]);
        bean.menuDisabledCollectionHist = dataMap.get(p.extraKeys[40]);
        bean.menuDisabledMyMessage = dataMap.get(p.extraKeys[41]);
        bean.menuDisabledStageAtta = dataMap.get(p.extraKeys[42]);

        // After the menu keys come checkin_dailylimit at 43, auth_code_limit at 44,
        // use_barcode_days at 45 and smc_key at 46.
        bean.checkinDailylimit = dataMap.get(p.extraKeys[43]);
        bean.authCodeLimit = dataMap.get(p.extraKeys[44]);
        bean.useBarcodeDays = dataMap.get(p.extraKeys[45]);
        bean.smcKey = dataMap.get(p.extraKeys[46]);
        String suicaAccNumber = dataMap.get(p.extraKeys[47]);
        // A literal "null" string in the map is treated as absent, so the bean field is either a
        // real value or Java null.
        if (suicaAccNumber == null || suicaAccNumber.equals("null")) {
            bean.suicaAccNumber = null;
        } else {
            bean.suicaAccNumber = suicaAccNumber;
        }
        String webId = dataMap.get(p.extraKeys[48]);
        // Same rule for webId: both a missing key and the text "null" give null.
        if (webId == null || webId.equals("null")) {
            bean.webId = null;
        } else {
            bean.webId = webId;
        }
        // white_url_list
        String key = p.extraKeys[49];
        // The map holds strings, so the array is read again from the raw reply to keep it as a
        // JSONArray.
        JSONObject jsonObj = new JSONObject(response);
        // org.json isNull is true both for a missing key and for a JSON null. In either case
        // whiteUrlList keeps its default, and a non-array value makes getJSONArray throw.
        if (!jsonObj.isNull(key)) {
            JSONArray array = jsonObj.getJSONArray(key);
            bean.whiteUrlList = array;
        }
        // The result code is copied from the bean so callers can check it without casting data.
        result.resultCode = bean.resultCode;
        result.data = bean;
        return result;
    }

    /**
     * Same flow as fetchLoginless, but it posts user id, password, risk-base result and optional
     * risk key to the login endpoint. It returns a LoginBean with the same 50 response fields at
     * the same indexes.
     */
    private CallResult fetchLogin() throws org.json.JSONException {
        CallResult result = new CallResult();
        CardParser p = new CardParser();
        p.secondaryKeys = new String[]{"user_id", "password", "riskbase_auth_result", "riskbase_key",
            "os_type", "display_resolution", "device_name", "os_ver", "app_ver", "term_id"};
        p.extraKeys = new String[]{"jrep_member_num", "current_rank", "rank_period", "riskbase_key",
                "self_identity", "site_notice", "exp_pt_notice", "area_notice", "user_id", "area",
                "age", "gender", "registration_date",
                "card_type", "vc_owned", "suica_owned", "mobile_suica_owned", "jrep_owned",
                "family_type", "total_points", "regular_points", "limited_time_points", "linked_service", "mail_subscribe_flg",
                // menu_disabled
                "menu_disabled_member_change", "menu_disabled_card_mng", "menu_disabled_app_setting", "menu_disabled_infomation", "menu_disabled_suica_charge",
                "menu_disabled_suica_green_exchg", "menu_disabled_family_mem_point_exchg", "menu_disabled_rail_camp_atta", "menu_disabled_buy_camp_atta", "menu_disabled_degital_coupon",
                "menu_disabled_camp_code_reg", "menu_disabled_camp_entry_hist", "menu_disabled_point_hist", "menu_disabled_checkin_hist", "menu_disabled_barcode_hist",
                "menu_disabled_point_use_hist", "menu_disabled_collection_hist", "menu_disabled_my_message", "menu_disabled_stage_atta",
                "checkin_dailylimit", "auth_code_limit", "use_barcode_days",
                "smc_key", "suica_acc_num", "webId", "white_url_list"};
        // Credentials are read from the bundle under the same names as the request keys. With no
        // bundle, all four are sent as null.
        String userId = null, password = null, riskbaseAuthResult = null, riskbaseKey = null;
        if (this.args != null) {
            userId = this.args.getString(p.secondaryKeys[0], "");
            password = this.args.getString(p.secondaryKeys[1], "");
            riskbaseAuthResult = this.args.getString(p.secondaryKeys[2], "");
            riskbaseKey = this.args.getString(p.secondaryKeys[3], "");
        }
        String displayResolution = WebHelper.displayResolution;
        String devName = android.os.Build.PRODUCT;
        String osVersion = android.os.Build.VERSION.RELEASE;
        String appVer = WebHelper.appVersion;
        String termId = NetworkUtils.fcmToken;
        ArrayList<String> data = new ArrayList();
        data.add(userId);
        data.add(password);
        data.add(riskbaseAuthResult);
        // As in fetchLoginless, an empty risk key drops both its value and the riskbase_key name.
        // Example: with no key, 9 names pair with 9 values.
        if (StringUtils.isNotEmpty(riskbaseKey)) {
            data.add(riskbaseKey);
        } else {
            p.secondaryKeys = new String[]{"user_id", "password", "riskbase_auth_result",
                    "os_type", "display_resolution", "device_name", "os_ver", "app_ver", "term_id"};
        }
        data.add("2"); // os_type
        data.add(displayResolution);
        data.add(devName);
        data.add(osVersion);
        data.add(appVer);
        data.add(termId);
        String param = p.buildJson(data);
        String url = "https://app2.loyalty.example/appApi/login";
        String response = NetworkUtils.postRequest(this.context, url, param);

        // The reply is parsed with the same key list and indexes as fetchLoginless, so a change to
        // one response list usually needs the same change in the other.
        Map<String, String> dataMap = JsonParser.parseJsonToMap(response, p.allKeys());
        LoginBean bean = new LoginBean(p.toEntity(dataMap));
        // Index 0 gives the member number, and the indexes continue through the menu keys at 24 to
        // 42 and the limits at 43 to 46.
        bean.mjiMemberNumber = dataMap.get(p.extraKeys[0]);
        bean.currentRank = dataMap.get(p.extraKeys[1]);
        bean.rankPeriod = dataMap.get(p.extraKeys[2]);
        bean.riskbaseKey = dataMap.get(p.extraKeys[3]);
        String selfIdentity = dataMap.get(p.extraKeys[4]);
        bean.siteNotice = dataMap.get(p.extraKeys[5]);
        bean.expPtNotice = dataMap.get(p.extraKeys[6]);
        bean.areaNotice = dataMap.get(p.extraKeys[7]);
        bean.userId = dataMap.get(p.extraKeys[8]);
        bean.area = dataMap.get(p.extraKeys[9]);
        bean.age = dataMap.get(p.extraKeys[10]);
        bean.gender = dataMap.get(p.extraKeys[11]);
        bean.registrationDate = dataMap.get(p.extraKeys[12]);

        bean.cardType = dataMap.get(p.extraKeys[13]);
        bean.vcOwned = dataMap.get(p.extraKeys[14]);
        String suicaOwned = dataMap.get(p.extraKeys[15]);
        String mobileSuicaOwned = dataMap.get(p.extraKeys[16]);
        String jrepOwned = dataMap.get(p.extraKeys[17]);
        bean.familyType = dataMap.get(p.extraKeys[18]);
        bean.totalPoints = dataMap.get(p.extraKeys[19]);
        bean.regularPoints = dataMap.get(p.extraKeys[20]);
        bean.limitedTimePoints = dataMap.get(p.extraKeys[21]);
        bean.linkedService = dataMap.get(p.extraKeys[22]);
        bean.mailSubscribeFlg = dataMap.get(p.extraKeys[23]);

        // menu_disabled
        bean.menuDisabledMemberChange = dataMap.get(p.extraKeys[24]);
        bean.menuDisabledCardMng = dataMap.get(p.extraKeys[25]);
        bean.menuDisabledAppSetting = dataMap.get(p.extraKeys[26]);
        bean.menuDisabledInfomation = dataMap.get(p.extraKeys[27]);
        bean.menuDisabledSuicaCharge = dataMap.get(p.extraKeys[28]);
        bean.menuDisabledSuicaGreenExchg = dataMap.get(p.extraKeys[29]);
        bean.menuDisabledFamilyMemPointExchg = dataMap.get(p.extraKeys[30]);
        bean.menuDisabledRailCampAtta = dataMap.get(p.extraKeys[31]);
        bean.menuDisabledBuyCampAtta = dataMap.get(p.extraKeys[32]);
        bean.menuDisabledDegitalCoupon = dataMap.get(p.extraKeys[33]);
        bean.menuDisabledCampCodeReg = dataMap.get(p.extraKeys[34]);
        bean.menuDisabledCampEntryHist = dataMap.get(p.extraKeys[35]);
        bean.menuDisabledPointHist = dataMap.get(p.extraKeys[36]);
        bean.menuDisabledCheckinHist = dataMap.get(p.extraKeys[37]);
        bean.menuDisabledBarcodeHist = dataMap.get(p.extraKeys[38]);
        bean.menuDisabledPointUseHist = dataMap.get(p.extraKeys[39]);
        bean.menuDisabledCollectionHist = dataMap.get(p.extraKeys[40]);
        bean.menuDisabledMyMessage = dataMap.get(p.extraKeys[41]);
        bean.menuDisabledStageAtta = dataMap.get(p.extraKeys[42]);

        bean.checkinDailylimit = dataMap.get(p.extraKeys[43]);
        bean.authCodeLimit = dataMap.get(p.extraKeys[44]);
        bean.useBarcodeDays = dataMap.get(p.extraKeys[45]);
        bean.smcKey = dataMap.get(p.extraKeys[46]);
        String suicaAccNumber = dataMap.get(p.extraKeys[47]);
        // "null" text and a missing value both give a null suicaAccNumber, matching the loginless
        // path.
        if (suicaAccNumber == null || suicaAccNumber.equals("null")) {
            bean.suicaAccNumber = null;
        } else {
            bean.suicaAccNumber = suicaAccNumber;
        }
        String webId = dataMap.get(p.extraKeys[48]);
        if (webId == null || webId.equals("null")) {
            bean.webId = null;
        } else {
            bean.webId = webId;
        }

        // Index 49 is white_url_list, the last key in this list. Like the loginless path, it is
        // read as a JSONArray from the raw reply.
        String key = p.extraKeys[49];
        JSONObject jsonObj = new JSONObject(response);
        if (!jsonObj.isNull(key)) {
            JSONArray array = jsonObj.getJSONArray(key);
            bean.whiteUrlList = array;
        }
        result.resultCode = bean.resultCode;
        result.data = bean;
        return result;
    }

    /**
     * Exchanges a session key from the bundle for a full login state at the shareSession endpoint.
     * It returns a RouteRecord that carries a new LoginBean as its origin and three extra reply
     * values.
     */
    private CallResult fetchShareSession() throws org.json.JSONException {
        CallResult result = new CallResult();
        CardParser p = new CardParser();
        // os_type is the third key here, after device_name, so the fixed "2" must be added third.
        // Unlike the login calls, no display resolution or risk key is sent.
        p.secondaryKeys = new String[]{"skey", "device_name", "os_type", "os_ver", "app_ver", "term_id"};
        p.extraKeys = new String[]{"jrep_member_num", "current_rank", "rank_period", "riskbase_key",
                "self_identity", "site_notice", "exp_pt_notice", "area_notice", "user_id", "area",
                "age", "gender", "registration_date",
                "card_type", "vc_owned", "suica_owned", "mobile_suica_owned", "jrep_owned",
                "family_type", "total_points", "regular_points", "limited_time_points", "linked_service", "mail_subscribe_flg",
                // menu_disabled
                "menu_disabled_member_change", "menu_disabled_card_mng", "menu_disabled_app_setting", "menu_disabled_infomation", "menu_disabled_suica_charge",
                "menu_disabled_suica_green_exchg", "menu_disabled_family_mem_point_exchg", "menu_disabled_rail_camp_atta", "menu_disabled_buy_camp_atta", "menu_disabled_degital_coupon",
                "menu_disabled_camp_code_reg", "menu_disabled_camp_entry_hist", "menu_disabled_point_hist", "menu_disabled_checkin_hist", "menu_disabled_barcode_hist",
                "menu_disabled_point_use_hist", "menu_disabled_collection_hist", "menu_disabled_my_message",
                "checkin_dailylimit", "auth_code_limit", "use_barcode_days",
                "smc_key", "suica_acc_num", "webId", "white_url_list",
                "refresh_token", "login_id", "auth_fido"};
        // The bundle key is "skey", taken from secondaryKeys[0]. It is sent as null when there is
        // no bundle.
        String sessionKey = null;
        if (this.args != null) {
            sessionKey = this.args.getString(p.secondaryKeys[0], "");
        }
        String devName = android.os.Build.PRODUCT;
        String osVersion = android.os.Build.VERSION.RELEASE;

        String appVer = WebHelper.appVersion;
        String termId = NetworkUtils.fcmToken;
        ArrayList<String> data = new ArrayList();
        // The order must follow the six keys above: skey, device_name, os_type, os_ver, app_ver,
        // term_id.
        data.add(sessionKey);
        data.add(devName);
        data.add("2"); // os_type
        data.add(osVersion);
        data.add(appVer);
        data.add(termId);

        String param = p.buildJson(data);
        String url = "https://app2.loyalty.example/appApi/shareSession";
        String response = NetworkUtils.postRequest(this.context, url, param);
        // This response list has no menu_disabled_stage_atta and adds three keys at the end, so
        // its indexes differ from the login lists after position 41.
        Map<String, String> dataMap = JsonParser.parseJsonToMap(response, p.allKeys());


        // The status fields come from the RouteRecord. The member number is written to the
        // attached bean (route.origin).
        RouteRecord route = new RouteRecord(p.toEntity(dataMap));
        // The bean starts empty rather than from the entity, so its own resultCode is not what the
        // caller sees. The result code is taken from the route instead.
        LoginBean bean = new LoginBean();
        route.origin = bean;
        bean.mjiMemberNumber = dataMap.get(p.extraKeys[0]);
        bean.currentRank = dataMap.get(p.extraKeys[1]);
        bean.rankPeriod = dataMap.get(p.extraKeys[2]);
        bean.riskbaseKey = dataMap.get(p.extraKeys[3]);
        String selfIdentity = dataMap.get(p.extraKeys[4]);
        bean.siteNotice = dataMap.get(p.extraKeys[5]);
        bean.expPtNotice = dataMap.get(p.extraKeys[6]);
        bean.areaNotice = dataMap.get(p.extraKeys[7]);
        bean.userId = dataMap.get(p.extraKeys[8]);
        bean.area = dataMap.get(p.extraKeys[9]);
        bean.age = dataMap.get(p.extraKeys[10]);
        bean.gender = dataMap.get(p.extraKeys[11]);
        bean.registrationDate = dataMap.get(p.extraKeys[12]);

        bean.cardType = dataMap.get(p.extraKeys[13]);
        bean.vcOwned = dataMap.get(p.extraKeys[14]);
        String suicaOwned = dataMap.get(p.extraKeys[15]);
        String mobileSuicaOwned = dataMap.get(p.extraKeys[16]);
        String jrepOwned = dataMap.get(p.extraKeys[17]);
        bean.familyType = dataMap.get(p.extraKeys[18]);
        bean.totalPoints = dataMap.get(p.extraKeys[19]);
        bean.regularPoints = dataMap.get(p.extraKeys[20]);
        bean.limitedTimePoints = dataMap.get(p.extraKeys[21]);
        bean.linkedService = dataMap.get(p.extraKeys[22]);
        bean.mailSubscribeFlg = dataMap.get(p.extraKeys[23]);

        // menu_disabled
        bean.menuDisabledMemberChange = dataMap.get(p.extraKeys[24]);
        bean.menuDisabledCardMng = dataMap.get(p.extraKeys[25]);
        bean.menuDisabledAppSetting = dataMap.get(p.extraKeys[26]);
        bean.menuDisabledInfomation = dataMap.get(p.extraKeys[27]);
        bean.menuDisabledSuicaCharge = dataMap.get(p.extraKeys[28]);
        bean.menuDisabledSuicaGreenExchg = dataMap.get(p.extraKeys[29]);
        bean.menuDisabledFamilyMemPointExchg = dataMap.get(p.extraKeys[30]);
        bean.menuDisabledRailCampAtta = dataMap.get(p.extraKeys[31]);
        bean.menuDisabledBuyCampAtta = dataMap.get(p.extraKeys[32]);
        bean.menuDisabledDegitalCoupon = dataMap.get(p.extraKeys[33]);
        bean.menuDisabledCampCodeReg = dataMap.get(p.extraKeys[34]);
        bean.menuDisabledCampEntryHist = dataMap.get(p.extraKeys[35]);
        bean.menuDisabledPointHist = dataMap.get(p.extraKeys[36]);
        bean.menuDisabledCheckinHist = dataMap.get(p.extraKeys[37]);
        bean.menuDisabledBarcodeHist = dataMap.get(p.extraKeys[38]);
        bean.menuDisabledPointUseHist = dataMap.get(p.extraKeys[39]);
        bean.menuDisabledCollectionHist = dataMap.get(p.extraKeys[40]);
        bean.menuDisabledMyMessage = dataMap.get(p.extraKeys[41]);

        // This list has one fewer menu key, so checkin_dailylimit is at 42 here and not 43.
        // Example: smc_key is 45 here and 46 in fetchLogin.
        bean.checkinDailylimit = dataMap.get(p.extraKeys[42]);
        bean.authCodeLimit = dataMap.get(p.extraKeys[43]);
        bean.useBarcodeDays = dataMap.get(p.extraKeys[44]);
        bean.smcKey = dataMap.get(p.extraKeys[45]);
        String suicaAccNumber = dataMap.get(p.extraKeys[46]);
        if (suicaAccNumber == null || suicaAccNumber.equals("null")) {
            bean.suicaAccNumber = null;
        } else {
            bean.suicaAccNumber = suicaAccNumber;
        }
        String webId = dataMap.get(p.extraKeys[47]);
        if (webId == null || webId.equals("null")) {
            bean.webId = null;
        } else {
            bean.webId = webId;
        }
        // Index 48 is white_url_list in this list. It is read as an array from the raw reply under
        // the same isNull rule as the login calls.
        String key = p.extraKeys[48];
        JSONObject jsonObj = new JSONObject(response);
        if (!jsonObj.isNull(key)) {
            JSONArray array = jsonObj.getJSONArray(key);
            bean.whiteUrlList = array;
        }

        // login_id is stored in route.mode and auth_fido in route.note. Readers of RouteRecord
        // must use those fields.
        route.destination = dataMap.get(p.extraKeys[49]);
        route.mode = dataMap.get(p.extraKeys[50]);
        route.note = dataMap.get(p.extraKeys[51]);
        // resultCode and data both come from the route, and the LoginBean is reached only through
        // route.origin.
        result.resultCode = route.resultCode;
        result.data = route;
        return result;
    }

    /**
     * Builds, sends and parses the request chosen by type, then returns a CallResult. Some
     * branches return only a result code, and some set a fixed code without any network call.
     */
    @Override
    public final CallResult performRequest() throws JSONException {
        String param;
        boolean status;
        // Copied into locals so every branch reads the same context and bundle. A null bundle is
        // checked before each read.
        Context ctx = this.context;
        BaseBundle data = this.args;
        // Cases 6, 7 and 14 hand off to the private fetch methods. Any type not listed falls to
        // the useBarcode branch.
        switch (this.type) {
            case 0: {
                // jreIDログイン
                CallResult result = new CallResult();
                // Restores a login at the jreidAuthRestore endpoint. It returns a PlaceRecord that
                // holds the LoginBean in location and three extra strings.
                CardParser p = new CardParser();
                // The eight request keys pair with the eight values added below in the same order,
                // with os_type fourth.
                p.secondaryKeys = new String[]{"refresh_token", "jrep_member_num", "device_name", "os_type",
                        "os_ver", "app_ver", "term_id", "auth_fido"};
                // The response keys follow the fetchShareSession layout but end in relay_key
                // instead of auth_fido, so the indexes up to 51 match that method.
                p.extraKeys = new String[]{"jrep_member_num", "current_rank", "rank_period", "riskbase_key", "self_identity",
                        "site_notice", "exp_pt_notice", "area_notice", "user_id", "area", "age", "gender", "registration_date",
                        "card_type", "vc_owned", "suica_owned", "mobile_suica_owned", "jrep_owned",
                        "family_type", "total_points", "regular_points", "limited_time_points", "linked_service", "mail_subscribe_flg",
                        // menu_disabled
                        "menu_disabled_member_change", "menu_disabled_card_mng", "menu_disabled_app_setting", "menu_disabled_infomation", "menu_disabled_suica_charge",
                        "menu_disabled_suica_green_exchg", "menu_disabled_family_mem_point_exchg", "menu_disabled_rail_camp_atta", "menu_disabled_buy_camp_atta", "menu_disabled_degital_coupon",
                        "menu_disabled_camp_code_reg", "menu_disabled_camp_entry_hist", "menu_disabled_point_hist", "menu_disabled_checkin_hist", "menu_disabled_barcode_hist",
                        "menu_disabled_point_use_hist", "menu_disabled_collection_hist", "menu_disabled_my_message",
                        "checkin_dailylimit", "auth_code_limit", "use_barcode_days",
                        "smc_key", "suica_acc_num", "webId", "white_url_list",
                        "refresh_token", "login_id", "relay_key"};

                // Only the refresh token comes from the bundle. The member number is read from
                // stored app data through AppUtils.
                String refreshToken = null;
                if (data != null) {
                    refreshToken = data.getString(p.secondaryKeys[0], "");
                }

                String memberNumber = AppUtils.getMemberNumber(ctx);
                String device_name = android.os.Build.PRODUCT;
                String osVersion = android.os.Build.VERSION.RELEASE;

                String appVer = WebHelper.appVersion;
                String termId = NetworkUtils.fcmToken;

                // The stored value is decrypted only when it is non-empty. A missing entry or a
                // null context sends "" under auth_fido.
                String fidoEncrypted = "";
                if (ctx != null) {
                    SharedPreferences sharedPref = ctx.getSharedPreferences("jp.co.evvario.jrepoint", Context.MODE_PRIVATE);
                    String storedFido = sharedPref.getString("AuthFidoE", "");
                    if (storedFido.length() > 0) {
                        fidoEncrypted = AppUtils.decryptString(sharedPref.getString("AuthFidoE", ""));
                    }
                }

                // Value order must match secondaryKeys: token, member number, device, fixed
                // os_type "2", OS release, app version, terminal id, decrypted value.
                ArrayList<String> params = new ArrayList();
                params.add(refreshToken);
                params.add(memberNumber);
                params.add(device_name);
                params.add("2"); // os_type
                params.add(osVersion);
                params.add(appVer);
                params.add(termId);
                params.add(fidoEncrypted);

                param = p.buildJson(params);
                String url = "https://app2.loyalty.example/appApi/jreidAuthRestore";

                String response = NetworkUtils.postRequest(ctx, url, param);

                // The reply is read through allKeys(), so all 52 response keys plus whatever base
                // keys CardParser adds are taken from it.
                Map<String, String> dataMap = JsonParser.parseJsonToMap(response, p.allKeys());
                // PlaceRecord holds the result code. The LoginBean is attached as its location and
                // is filled below.
                PlaceRecord place = new PlaceRecord(p.toEntity(dataMap));
                LoginBean bean = new LoginBean();
                place.location = bean;
                bean.mjiMemberNumber = dataMap.get(p.extraKeys[0]);
                bean.currentRank = dataMap.get(p.extraKeys[1]);
                bean.rankPeriod = dataMap.get(p.extraKeys[2]);
                bean.riskbaseKey = dataMap.get(p.extraKeys[3]);
                String selfIdentity = dataMap.get(p.extraKeys[4]);
                bean.siteNotice = dataMap.get(p.extraKeys[5]);
                bean.expPtNotice = dataMap.get(p.extraKeys[6]);
                bean.areaNotice = dataMap.get(p.extraKeys[7]);
                bean.userId = dataMap.get(p.extraKeys[8]);
                bean.area = dataMap.get(p.extraKeys[9]);
                bean.age = dataMap.get(p.extraKeys[10]);
                bean.gender = dataMap.get(p.extraKeys[11]);
                bean.registrationDate = dataMap.get(p.extraKeys[12]);

                bean.cardType = dataMap.get(p.extraKeys[13]);
                bean.vcOwned = dataMap.get(p.extraKeys[14]);
                String suicaOwned = dataMap.get(p.extraKeys[15]);
                String mobileSuicaOwned = dataMap.get(p.extraKeys[16]);
                String jrepOwned = dataMap.get(p.extraKeys[17]);
                bean.familyType = dataMap.get(p.extraKeys[18]);
                bean.totalPoints = dataMap.get(p.extraKeys[19]);
                bean.regularPoints = dataMap.get(p.extraKeys[20]);
                bean.limitedTimePoints = dataMap.get(p.extraKeys[21]);
                bean.linkedService = dataMap.get(p.extraKeys[22]);
                bean.mailSubscribeFlg = dataMap.get(p.extraKeys[23]);

                // menu_disabled
                bean.menuDisabledMemberChange = dataMap.get(p.extraKeys[24]);
                bean.menuDisabledCardMng = dataMap.get(p.extraKeys[25]);
                bean.menuDisabledAppSetting = dataMap.get(p.extraKeys[26]);
                bean.menuDisabledInfomation = dataMap.get(p.extraKeys[27]);
                bean.menuDisabledSuicaCharge = dataMap.get(p.extraKeys[28]);
                bean.menuDisabledSuicaGreenExchg = dataMap.get(p.extraKeys[29]);
                bean.menuDisabledFamilyMemPointExchg = dataMap.get(p.extraKeys[30]);
                bean.menuDisabledRailCampAtta = dataMap.get(p.extraKeys[31]);
                bean.menuDisabledBuyCampAtta = dataMap.get(p.extraKeys[32]);
                bean.menuDisabledDegitalCoupon = dataMap.get(p.extraKeys[33]);
                bean.menuDisabledCampCodeReg = dataMap.get(p.extraKeys[34]);
                bean.menuDisabledCampEntryHist = dataMap.get(p.extraKeys[35]);
                bean.menuDisabledPointHist = dataMap.get(p.extraKeys[36]);
                bean.menuDisabledCheckinHist = dataMap.get(p.extraKeys[37]);
                bean.menuDisabledBarcodeHist = dataMap.get(p.extraKeys[38]);
                bean.menuDisabledPointUseHist = dataMap.get(p.extraKeys[39]);
                bean.menuDisabledCollectionHist = dataMap.get(p.extraKeys[40]);
                bean.menuDisabledMyMessage = dataMap.get(p.extraKeys[41]);

                // This list has no menu_disabled_stage_atta, so the limits start at 42, as in
                // fetchShareSession.
                bean.checkinDailylimit = dataMap.get(p.extraKeys[42]);
                bean.authCodeLimit = dataMap.get(p.extraKeys[43]);
                bean.useBarcodeDays = dataMap.get(p.extraKeys[44]);
                bean.smcKey = dataMap.get(p.extraKeys[45]);
                String suicaAccNumber = dataMap.get(p.extraKeys[46]);
                if (suicaAccNumber == null || suicaAccNumber.equals("null")) {
                    bean.suicaAccNumber = null;
                } else {
                    bean.suicaAccNumber = suicaAccNumber;
                }
                String webId = dataMap.get(p.extraKeys[47]);
                if (webId == null || webId.equals("null")) {
                    bean.webId = null;
                } else {
                    bean.webId = webId;
                }
                // Index 48 is white_url_list. A non-array value here makes the whole call throw
                // JSONException.
                String key = p.extraKeys[48];
                JSONObject jsonObj = new JSONObject(response);
                if (!jsonObj.isNull(key)) {
                    JSONArray array = jsonObj.getJSONArray(key);
                    bean.whiteUrlList = array;
                }

                // refresh_token, login_id and relay_key are stored in place.name, place.address
                // and place.phone, in that order.
                place.name = dataMap.get(p.extraKeys[49]);
                place.address = dataMap.get(p.extraKeys[50]);
                place.phone = dataMap.get(p.extraKeys[51]);
                // The caller gets the PlaceRecord. The login fields are reached through
                // place.location.
                result.resultCode = place.resultCode;
                result.data = place;
                return result;
            }
            case 1: {
                // 認証コード確認
                CallResult result = new CallResult();
                // Checks an auth code at the authcodeConfirmC endpoint with a CardParser built
                // with 9. The request key list is set after construction.
                CardParser p = new CardParser(9);
                String authCode = null;
                if (data != null) {
                    authCode = data.getString("auth_code", "");
                }

                // The fixed value "10" is sent under business_kbn, and the code from the bundle
                // goes under auth_code.
                p.secondaryKeys = new String[]{"business_kbn", "auth_code"};
                ArrayList params = new ArrayList();
                params.add("10");
                params.add(authCode);
                param = p.buildJson(params);
                String url = "https://app2.loyalty.example/appApi/authcodeConfirmC";
                String response = NetworkUtils.postRequest(ctx, url, param);
                // The response keys are set after the request is built, so they affect only
                // parsing and not the request body.
                p.extraKeys = new String[]{"error_msg", "auth_key"};
                Map<String, String> dataMap = JsonParser.parseJsonToMap(response, p.allKeys());
                // The base record gives the result code, and the two reply strings are then copied
                // onto the profile.
                ProfileRecord profile = new ProfileRecord(p.toEntity(dataMap));
                // error_msg goes into profile.nickname and auth_key into profile.avatar. Readers
                // of ProfileRecord must use those fields.
                profile.nickname = dataMap.get(p.extraKeys[0]);
                profile.avatar = dataMap.get(p.extraKeys[1]);
                // Returned data is the ProfileRecord, whatever the result code is.
                result.resultCode = profile.resultCode;
                result.data = profile;
                return result;
            }
            case 2: {
                // Fetches basic info for the stored member number and the last shown info time. It
                // returns a DetailRecord.
                CallResult result = new CallResult();
                CardParser p = new CardParser();
                // Member number first, then info_last_dsp_dt, matching the two values added below.
                p.secondaryKeys = new String[]{"jrep_member_num", "info_last_dsp_dt"};
                // Reply keys go by index: 0 to title, 1 to summary, 3 to content and 4 to the
                // unread count.
                p.extraKeys = new String[]{"info_last_dsp_dt", "flg_game", "server_time", "is_login", "unread_count"};
                String memberNumber = AppUtils.getMemberNumber(ctx);
                String infoLastDspDt = null;
                if (data != null) {
                    infoLastDspDt = data.getString("info_last_dsp_dt", "");
                }

                ArrayList data2 = new ArrayList();
                data2.add(memberNumber);
                data2.add(infoLastDspDt);
                param = p.buildJson(data2);
                String url = "https://app2.loyalty.example/appApi/basicinfo";
                String response = NetworkUtils.postRequest(ctx, url, param);
                Map<String, String> dataMap = JsonParser.parseJsonToMap(response, p.allKeys());
                // DetailRecord carries the result code from the parsed entity.
                DetailRecord record2 = new DetailRecord(p.toEntity(dataMap));
                record2.title = dataMap.get(p.extraKeys[0]);
                record2.summary = dataMap.get(p.extraKeys[1]);
                String infoTime = dataMap.get(p.extraKeys[2]);
                record2.content = dataMap.get(p.extraKeys[3]);
                String unreadCount = dataMap.get(p.extraKeys[4]);
                // A missing count leaves total at DetailRecord's default. Text that is not a
                // number sets 0. Example: "3" gives 3, and "abc" gives 0.
                if (unreadCount != null) {
                    try {
                        record2.total = Integer.parseInt(unreadCount);
                    } catch (Exception e) {
                        record2.total = 0;
                    }
                }
                // Both the code and the record are returned, even when the call fails on the
                // server side.
                result.resultCode = record2.resultCode;
                result.data = record2;
                return result;
            }
            case 3: {
                CallResult result = new CallResult();
                // Fetches keyword check-in info for a campaign and station with a CardParser built
                // with 3.
                CardParser p = new CardParser(3);
                String jrepMemberNum = AppUtils.getMemberNumber(ctx);
                String campaignId = null;
                if (data != null) {
                    campaignId = data.getString("campaign_id", "");
                }
                String stationCd = null;
                if (data != null) {
                    stationCd = data.getString("station_cd", "");
                }
                // Member number, campaign id and station code go in that order. The bundle values
                // default to "" when missing.
                p.secondaryKeys = new String[] {"jrep_member_num", "campaign_id", "station_cd"};
                ArrayList params = new ArrayList();
                params.add(jrepMemberNum);
                params.add(campaignId);
                params.add(stationCd);
                param = p.buildJson(params);
                String url = "https://app2.loyalty.example/appApi/keywordcheckininfo";
                String response = NetworkUtils.postRequest(ctx, url, param);
                // Only the place value is read from the reply, and it is stored in orderId.
                p.extraKeys = new String[] {"place"};
                Map<String, String> dataMap = JsonParser.parseJsonToMap(response, p.allKeys());
                OrderRecord userOrder = new OrderRecord(p.toEntity(dataMap));
                userOrder.orderId = dataMap.get(p.extraKeys[0]);
                // The OrderRecord is returned as data in every outcome.
                result.resultCode = userOrder.resultCode;
                result.data = userOrder;
                return result;
            }
            case 4: {
                CallResult result = new CallResult();
                CardParser p = new CardParser(3);
                String jrepMemberNum = AppUtils.getMemberNumber(ctx);
                // Gets a one-time token first with a separate parser built with 13, posting only
                // the member number.
                CardParser tokenParser = new CardParser(13);
                ArrayList tokenParams = new ArrayList();
                tokenParams.add(jrepMemberNum);
                ItemRecord item = tokenParser.parseCardInfo(NetworkUtils.postRequest(ctx,
                        "https://app2.loyalty.example/appApi/onetimetoken",
                        tokenParser.buildJson(tokenParams)));
                // Objects.equals handles a null code. On "8000" the branch returns that code with
                // no data and skips the check-in call.
                if (Objects.equals(item.resultCode, "8000")) {
                    result.resultCode = item.resultCode;
                } else {
                    // The token is taken from the item's label and sent as onetime_token in the
                    // second request.
                    String token = item.label;
                    String campaignId = null;
                    if (data != null) {
                        campaignId = data.getString("campaign_id", "");
                    }
                    String stationCd = null;
                    if (data != null) {
                        stationCd = data.getString("station_cd", "");
                    }
                    String keyword = null;
                    if (data != null) {
                        keyword = data.getString("keyword", "");
                    }
                    // Five keys pair with five values: member number, token, campaign, station and
                    // keyword.
                    p.secondaryKeys = new String[] {"jrep_member_num", "onetime_token", "campaign_id", "station_cd", "keyword"};
                    ArrayList params = new ArrayList();
                    params.add(jrepMemberNum);
                    params.add(token);
                    params.add(campaignId);
                    params.add(stationCd);
                    params.add(keyword);
                    param = p.buildJson(params);
                    String url = "https://app2.loyalty.example/appApi/keywordcheckin";
                    String response = NetworkUtils.postRequest(ctx, url, param);
                    // The title reply goes into status and the message reply into amount.
                    p.extraKeys = new String[] {"title", "message"};
                    Map<String, String> dataMap = JsonParser.parseJsonToMap(response, p.allKeys());
                    OrderRecord userOrder = new OrderRecord(p.toEntity(dataMap));
                    userOrder.status = dataMap.get(p.extraKeys[0]);
                    userOrder.amount = dataMap.get(p.extraKeys[1]);
                    // On this path data is the OrderRecord. On the "8000" path it stays unset.
                    result.resultCode = userOrder.resultCode;
                    result.data = userOrder;
                }
                return result;
            }
            case 5: {
                CallResult result = new CallResult();
                // Requests a barcode from giveBarcode with a CardParser built with 4. Its
                // extraKeys are not set here, so the indexes read below rely on the list the
                // parser holds after construction.
                CardParser p = new CardParser(4);
                new ArrayList<>();
                String giveBarcodeDisp = null;
                if (data != null) {
                    // A bundle without the key sends "0". With no bundle, null is sent.
                    giveBarcodeDisp = data.getString("give_barcode_disp", "0");
                }
                ArrayList<String> params2 = new ArrayList();
                p.secondaryKeys = new String[]{"give_barcode_disp"};

                params2.add(giveBarcodeDisp);
                param = p.buildJson(params2);
                String url = "https://app2.loyalty.example/appApi/giveBarcode";
                String response = NetworkUtils.postRequest(ctx, url, param);
                Map<String, String> dataMap = JsonParser.parseJsonToMap(response, p.allKeys());
                BarcodeResponse barcodeResponse = new BarcodeResponse(p.toEntity(dataMap));
                // errorMsg and cardNo come from indexes 0 and 1 whatever the result code is.
                barcodeResponse.errorMsg = dataMap.get(p.extraKeys[0]);
                barcodeResponse.cardNo = dataMap.get(p.extraKeys[1]);
                // The barcode fields are read only when the result code is "0000". On other codes
                // only errorMsg and cardNo are filled.
                if (StringUtils.isSameCode(barcodeResponse.resultCode, "0000")) {
                    barcodeResponse.barcodeNum = dataMap.get(p.extraKeys[2]);
                    barcodeResponse.barcodeExpire = dataMap.get(p.extraKeys[3]);
                    barcodeResponse.barcodeTimer = dataMap.get(p.extraKeys[4]);
                    // A non-empty value at index 5 creates a one-entry offline list that reuses
                    // the barcode number and expiry just read.
                    if (StringUtils.hasText(dataMap.get(p.extraKeys[5]))) {
                        ArrayList<ConfigRecord> configs = new ArrayList<>();
                        ConfigRecord config = new ConfigRecord();
                        // The fixed type "94" is set both on the single entry and on barcodeType.
                        config.type = "94";
                        config.number = barcodeResponse.barcodeNum;
                        config.expireTime = barcodeResponse.barcodeExpire;
                        configs.add(config);
                        barcodeResponse.offBarcodeList = configs;
                        barcodeResponse.barcodeType = "94";
                    }
                }
                // The BarcodeResponse is returned on success and on failure.
                result.resultCode = barcodeResponse.resultCode;
                result.data = barcodeResponse;
                return result;
            }
            // Types 6 and 7 use the separate loginless and login methods, which share the same
            // response layout.
            case 6:
                return fetchLoginless();
            case 7:
                return fetchLogin();
            case 8: {
                CallResult result = new CallResult();
                // Checks an auth key at matchAuthKey with a CardParser built with 9.
                CardParser p = new CardParser(9);
                String authKey = null;
                if (data != null) {
                    authKey = data.getString("auth_key", "");
                }
                p.secondaryKeys = new String[]{"auth_key"};
                ArrayList data3 = new ArrayList();
                data3.add(authKey);
                param = p.buildJson(data3);
                String url = "https://app2.loyalty.example/appApi/matchAuthKey";
                String response = NetworkUtils.postRequest(ctx, url, param);
                // An empty extra list means only the base keys from allKeys() are read.
                p.extraKeys = new String[]{};
                Map<String, String> dataMap = JsonParser.parseJsonToMap(response, p.allKeys());
                BaseRecord baseRecord = p.toEntity(dataMap);
                // Only the result code is returned. data stays unset even on success.
                result.resultCode = baseRecord.resultCode;
                return result;
            }
            case 9: {
                CallResult result = new CallResult();
                CardParser p = new CardParser();
                p.secondaryKeys = new String[]{"onetime_token"};
                p.extraKeys = new String[]{};
                String onetimeToken = null;
                if (data != null) {
                    onetimeToken = data.getString("onetime_token", "");
                }
                // An empty token returns "0200" at once without a network call.
                boolean isCheck = StringUtils.isEmpty(onetimeToken);
                if (isCheck) {
                    result.resultCode = "0200";
                } else {
                    ArrayList data2 = new ArrayList();
                    data2.add(onetimeToken);
                    param = p.buildJson(data2);
                    String url = "https://app2.loyalty.example/appApi/onetimetokenConfirm";
                    String response = NetworkUtils.postRequest(ctx, url, param);
                    Map<String, String> dataMap = JsonParser.parseJsonToMap(response, p.allKeys());
                    // On the network path, the record wraps the parsed entity and supplies the
                    // result code.
                    BaseRecord baseRecord = new PlaceholderRecord(p.toEntity(dataMap));
                    result.resultCode = baseRecord.resultCode;
                    result.data = baseRecord;
                }
                return result;
            }
            case 10: {
                CallResult result = new CallResult();
                CardParser p = new CardParser();
                p.secondaryKeys = new String[]{"jrep_member_num", "sec_pwd"};
                p.extraKeys = new String[]{};

                // Sends the stored member number with the second password from the bundle to
                // 2ndpwdauth.
                String memberNumber = AppUtils.getMemberNumber(ctx);
                String secPwd = null;
                if (data != null) {
                    secPwd = data.getString("sec_pwd", "");
                }

                ArrayList data2 = new ArrayList();
                data2.add(memberNumber);
                data2.add(secPwd);
                param = p.buildJson(data2);
                String url = "https://app2.loyalty.example/appApi/2ndpwdauth";
                String response = NetworkUtils.postRequest(ctx, url, param);
                Map<String, String> dataMap = JsonParser.parseJsonToMap(response, p.allKeys());
                // HolderRecord carries only the base fields parsed from the reply.
                BaseRecord baseRecord = new HolderRecord(p.toEntity(dataMap));
                result.resultCode = baseRecord.resultCode;
                result.data = baseRecord;
                return result;
            }
            case 11: {
                CallResult result = new CallResult();
                CardParser p = new CardParser();
                p.secondaryKeys = new String[]{"riskbase_key", "serv_kbn", "os_type", "device_name", "display_resolution"};
                p.extraKeys = new String[]{};
                String riskbaseKey = null;
                if (data != null) {
                    riskbaseKey = data.getString(p.secondaryKeys[0], "");
                }

                // An empty risk key returns "0130" without sending anything.
                status = StringUtils.isEmpty(riskbaseKey);
                if (status) {
                    result.resultCode = "0130";
                } else {
                    String servKbn = null;
                    if (data != null) {
                        // The serv_kbn default "1" applies only when the bundle lacks the key. A
                        // null bundle cannot reach this point, because riskbaseKey would then be
                        // null.
                        servKbn = data.getString("serv_kbn", "1");
                    }
                    String deviceCode = android.os.Build.PRODUCT;
                    String displayResolution = WebHelper.displayResolution;
                    ArrayList data3 = new ArrayList();
                    data3.add(riskbaseKey);
                    data3.add(servKbn);
                    // Values follow the five keys: risk key, service value, fixed os_type "2",
                    // build product name and display resolution.
                    data3.add("2"); // os_type
                    data3.add(deviceCode);
                    data3.add(displayResolution);
                    param = p.buildJson(data3);
                    String url = "https://app2.loyalty.example/appApi/riskbaseauth";
                    String response = NetworkUtils.postRequest(ctx, url, param);
                    Map<String, String> dataMap = JsonParser.parseJsonToMap(response, p.allKeys());
                    // The record goes into data first, and the result code is then read back from
                    // it.
                    result.data = new MarkerRecord(p.toEntity(dataMap));
                    result.resultCode = ((MarkerRecord) result.data).resultCode;
                }
                return result;
            }
            case 12: {
                CallResult result = new CallResult();
                CardParser p = new CardParser();
                p.secondaryKeys = new String[]{"riskbase_key", "serv_kbn", "term_id", "os_type", "os_name", "device_name", "display_resolution"};
                p.extraKeys = new String[]{};
                String riskbaseKey = null;
                if (data != null) {
                    riskbaseKey = data.getString(p.secondaryKeys[0], "");
                }
                // An empty risk key returns "9100" without sending anything.
                status = StringUtils.isEmpty(riskbaseKey);
                if (status) {
                    result.resultCode = "9100";
                } else {
                    String servKbn = null;
                    if (data != null) {
                        // serv_kbn defaults to "3" here, not the "1" used by type 11.
                        servKbn = data.getString("serv_kbn", "3");
                    }
                    String termId = NetworkUtils.fcmToken;
                    String deviceName = android.os.Build.PRODUCT;
                    String displayResolution = WebHelper.displayResolution;
                    ArrayList data3 = new ArrayList();
                    data3.add(riskbaseKey);
                    data3.add(servKbn);
                    data3.add(termId);
                    // "2" is sent for both os_type and os_name, in the fourth and fifth of the
                    // seven positions.
                    data3.add("2"); // os_type
                    data3.add("2"); // os_name
                    data3.add(deviceName);
                    data3.add(displayResolution);
                    param = p.buildJson(data3);
                    String url = "https://app2.loyalty.example/appApi/riskbaseupdate";
                    String response = NetworkUtils.postRequest(ctx, url, param);
                    Map<String, String> dataMap = JsonParser.parseJsonToMap(response, p.allKeys());
                    BaseRecord baseRecord = new HolderRecord(p.toEntity(dataMap));
                    result.resultCode = baseRecord.resultCode;
                    result.data = baseRecord;
                }
                return result;
            }
            // Updates notification settings at settingupdate, after first getting a one-time token
            // for the member.
            case 13: {
                CallResult result = new CallResult();
                CardParser p = new CardParser();
                p.secondaryKeys = new String[]{"jrep_member_num", "onetime_token", "term_id", "app_ver", "site_notice", "exp_pt_notice", "area_notice"};
                p.extraKeys = new String[]{};
                // The member number is sent both to get the one-time token and as jrep_member_num
                // below.
                String memberNumber = AppUtils.getMemberNumber(ctx);
                CardParser tokenParser = new CardParser(13);
                ArrayList tokenParams = new ArrayList();
                tokenParams.add(memberNumber);
                ItemRecord item = tokenParser.parseCardInfo(NetworkUtils.postRequest(ctx,
                        "https://app2.loyalty.example/appApi/onetimetoken",
                        tokenParser.buildJson(tokenParams)));
                // A token reply of "8000" stops the branch, returning that code with no data.
                if (Objects.equals(item.resultCode, "8000")) {
                    result.resultCode = item.resultCode;
                    return result;
                } else {
                    String token = item.label;
                    String termId = NetworkUtils.fcmToken;
                    String appVer = WebHelper.appVersion;
                    String siteNoticeOn = null;
                    if (data != null) {
                        // Each notice flag defaults to "" when missing and is sent in the last
                        // three positions.
                        siteNoticeOn = data.getString("site_notice", "");
                    }
                    String expNoticeOn = null;
                    if (data != null) {
                        expNoticeOn  = data.getString("exp_pt_notice", "");
                    }
                    String areaNoticeOn = null;
                    if (data != null) {
                        areaNoticeOn = data.getString("area_notice", "");
                    }
                    ArrayList data3 = new ArrayList();
                    data3.add(memberNumber);
                    data3.add(token);
                    data3.add(termId);
                    data3.add(appVer);
                    data3.add(siteNoticeOn);
                    data3.add(expNoticeOn);
                    data3.add(areaNoticeOn);
                    // Seven values pair with the seven keys declared at the start of the branch.
                    param = p.buildJson(data3);
                    String url = "https://app2.loyalty.example/appApi/settingupdate";
                    String response = NetworkUtils.postRequest(ctx, url, param);
                    Map<String, String> dataMap = JsonParser.parseJsonToMap(response, p.allKeys());
                    // SessionRecord wraps the parsed base entity and provides the result code.
                    BaseRecord baseRecord = new SessionRecord(p.toEntity(dataMap));
                    result.resultCode = baseRecord.resultCode;
                    result.data = baseRecord;
                    return result;
                }
            }
            // Type 14 uses fetchShareSession, whose reply lists differ from the login ones.
            case 14:
                return fetchShareSession();
            // Any type other than 0 to 14 posts to useBarcode with a CardParser built with 19,
            // relying on the response keys that the parser holds.
            default : {
                // バーコード使用
                CallResult result = new CallResult();
                CardParser p = new CardParser(19);
                new ArrayList<>();
                String alwaysAuth = null;
                if (data != null) {
                    // always_auth defaults to "0" when the bundle lacks it, and is null with no
                    // bundle.
                    alwaysAuth = data.getString("always_auth", "0");
                }
                if (data != null) {
                    data.getString("webId", "");
                }

                BasicInfoCache instance = BasicInfoCache.instance;
                // The webId comes from the loaded basic-info cache, not from the bundle.
                BasicInfoCache cache = app.crypto.BasicInfoLoader.load(appContext);
                String webId = null;
                // No cache or no basic data leaves webId null. Basic data without a webId sends
                // "".
                UserInfo userInfo = cache != null ? cache.basicData : null;
                if (userInfo != null) {
                    String storedWebId = userInfo.webId;
                    webId = storedWebId != null ? storedWebId : "";
                }
                ArrayList params3 = new ArrayList();
                // Two keys pair with the two values added next, in that order.
                p.secondaryKeys = new String[]{"always_auth", "webId"};
                params3.add(alwaysAuth);
                params3.add(webId);
                param = p.buildJson(params3);
                String url = "https://app2.loyalty.example/appApi/useBarcode";
                String response = NetworkUtils.postRequest(ctx, url, param);
                Map<String, String> dataMap = JsonParser.parseJsonToMap(response, p.allKeys());
                BarcodeResponse barcodeResponse = new BarcodeResponse(p.toEntity(dataMap));
                barcodeResponse.errorMsg = dataMap.get(p.extraKeys[0]);
                // errorMsg is always read. Every other barcode field is read only when the result
                // code is "0000".
                if (StringUtils.isSameCode(barcodeResponse.resultCode, "0000")) {
                    barcodeResponse.cardNo = dataMap.get(p.extraKeys[1]);
                    barcodeResponse.barcodeNum = dataMap.get(p.extraKeys[2]);
                    barcodeResponse.barcodeExpire = dataMap.get(p.extraKeys[3]);
                    barcodeResponse.barcodeTimer = dataMap.get(p.extraKeys[4]);
                    barcodeResponse.dispDate = dataMap.get(p.extraKeys[5]);
                    ArrayList<ConfigRecord> configs = new ArrayList<>();
                    // Reads the array at extraKeys[6] as a list of maps keyed by
                    // ConfigRecord.FIELD_NAMES, whose first three names give type, number and
                    // expiry.
                    ArrayList arrays = JsonParser.parseJsonArray(ConfigRecord.FIELD_NAMES, p.extraKeys[6], response);
                    Iterator iterator = arrays.iterator();
                    while (iterator.hasNext()) {
                        // Each entry becomes one ConfigRecord. A name missing from an entry leaves
                        // that field null.
                        Map components = (Map) iterator.next();
                        ConfigRecord config = new ConfigRecord();
                        config.type = (String) components.get(ConfigRecord.FIELD_NAMES[0]);
                        config.number = (String) components.get(ConfigRecord.FIELD_NAMES[1]);
                        config.expireTime = (String) components.get(ConfigRecord.FIELD_NAMES[2]);
                        configs.add(config);
                    }
                    barcodeResponse.offBarcodeList = configs;
                    // This branch marks its list with type "93", while giveBarcode uses "94".
                    barcodeResponse.barcodeType = "93";
                    // authKey is set only when auth_key is present and non-empty. Otherwise it keeps
                    // whatever BarcodeResponse gave it.
                    if (dataMap.get("auth_key") != null && !Objects.equals(dataMap.get("auth_key"), "")) {
                        Objects.toString(dataMap.get("auth_key"));
                        barcodeResponse.authKey = dataMap.get("auth_key");
                    }
                }
                // The response is returned on every path. On non-"0000" codes only errorMsg and
                // the base fields are filled.
                result.resultCode = barcodeResponse.resultCode;
                result.data = barcodeResponse;
                return result;
            }
        }
    }
}
