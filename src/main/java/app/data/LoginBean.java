/*
 * Holds one member reply as public fields: Strings, plus the whiteUrlList array and the login
 * form's ID and password. Nothing is computed here. Each getter returns one field unchanged, so a
 * getter and its field always agree, and a field never set reads as null through both. The
 * menuDisabled* flags are Strings, so readers compare text, not booleans.
 */
package app.data;

import model.BaseRecord;

import org.json.JSONArray;

/**
 * The member reply of loginless, login, shareSession and the token restore, filled by ApiLoader
 * under the reply's names. The getters below are the names other readers use for the same
 * values.
 */
public class LoginBean extends BaseRecord {
    /**
     * Other code reads this through getMemberNumber.
     */
    public String mjiMemberNumber;
    public String currentRank;
    public String rankPeriod;
    public String riskbaseKey;
    public String siteNotice;
    public String expPtNotice;
    public String areaNotice;
    /**
     * getMemberId returns this field, so the member id and userId are one value.
     */
    public String userId;
    public String area;
    public String age;
    public String gender;
    public String registrationDate;
    public String cardType;
    public String vcOwned;
    public String familyType;
    public String totalPoints;
    public String regularPoints;
    public String limitedTimePoints;
    public String linkedService;
    public String mailSubscribeFlg;
    /**
     * First of the 19 flags. Each flag has exactly one getter below, in the same order, from
     * getRequestInFlight to getDialogShown.
     */
    public String menuDisabledMemberChange;
    public String menuDisabledCardMng;
    public String menuDisabledAppSetting;
    public String menuDisabledInfomation;
    public String menuDisabledSuicaCharge;
    public String menuDisabledSuicaGreenExchg;
    public String menuDisabledFamilyMemPointExchg;
    public String menuDisabledRailCampAtta;
    public String menuDisabledBuyCampAtta;
    public String menuDisabledDegitalCoupon;
    public String menuDisabledCampCodeReg;
    public String menuDisabledCampEntryHist;
    public String menuDisabledPointHist;
    public String menuDisabledCheckinHist;
    public String menuDisabledBarcodeHist;
    public String menuDisabledPointUseHist;
    public String menuDisabledCollectionHist;
    public String menuDisabledMyMessage;
    public String menuDisabledStageAtta;
    /**
     * Exposed as getCheckinDailyLimit, while the field keeps the reply's lower-case "limit".
     */
    public String checkinDailylimit;
    public String authCodeLimit;
    public String useBarcodeDays;
    /**
     * Once the marketing SDK is ready, MultiCallback kind 8 sets this as its profile id, and skips
     * it when it is null or empty.
     */
    public String smcKey;
    public String suicaAccNumber;
    public String webId;
    /**
     * getBaseUrlArray returns this same JSONArray object, so a change made through either is seen
     * by both.
     */
    public JSONArray whiteUrlList;
    // The ID and password of the login form, set by LoginActivity.
    public String loginId;
    /**
     * Not part of the reply: loginId and password come from the login form.
     */
    public String password;

    /**
     * Starts an empty record for ApiLoader to fill. The 0 is passed to BaseRecord as is.
     */
    public LoginBean() {
        super(0);
    }

    /**
     * Builds on an existing BaseRecord; no member field is set here.
     */
    public LoginBean(BaseRecord baseRecord) {
        super(baseRecord);
    }

    // Member number and keys under the readers' names.
    public String getMemberNumber() {
        return mjiMemberNumber;
    }

    public String getMemberId() {
        return userId;
    }

    public String getRiskBaseKey() {
        return riskbaseKey;
    }

    public String getCheckinDailyLimit() {
        return checkinDailylimit;
    }

    public JSONArray getBaseUrlArray() {
        return whiteUrlList;
    }

    // The 19 menu_disabled_* flags in reply order, under the names BaseActivity.applyLoginSettings reads.
    public String getRequestInFlight() {
        // Returns menuDisabledMemberChange, the first flag in reply order. The other 18 getters
        // follow the same one-field pattern.
        return menuDisabledMemberChange;
    }

    public String getOfflineQueued() {
        return menuDisabledCardMng;
    }

    public String getTabletLayout() {
        return menuDisabledAppSetting;
    }

    public String getShowBadge() {
        return menuDisabledInfomation;
    }

    public String getLockScreenVisible() {
        return menuDisabledSuicaCharge;
    }

    public String getVibrateEnabled() {
        return menuDisabledSuicaGreenExchg;
    }

    public String getLightsEnabled() {
        return menuDisabledFamilyMemPointExchg;
    }

    public String getSoundEnabled() {
        return menuDisabledRailCampAtta;
    }

    public String getKeepAlive() {
        return menuDisabledBuyCampAtta;
    }

    public String getRedirectFollowed() {
        return menuDisabledDegitalCoupon;
    }

    public String getLoggingEnabled() {
        return menuDisabledCampCodeReg;
    }

    public String getCacheEnabled() {
        return menuDisabledCampEntryHist;
    }

    public String getSecureCookies() {
        return menuDisabledPointHist;
    }

    public String getSameSiteNone() {
        return menuDisabledCheckinHist;
    }

    public String getAcceptCookies() {
        return menuDisabledBarcodeHist;
    }

    public String getSessionExpired() {
        return menuDisabledPointUseHist;
    }

    public String getResumePending() {
        return menuDisabledCollectionHist;
    }

    public String getNotificationsEnabled() {
        return menuDisabledMyMessage;
    }

    public String getDialogShown() {
        // Returns menuDisabledStageAtta, the 19th and last flag.
        return menuDisabledStageAtta;
    }
}
