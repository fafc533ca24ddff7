/*
 * Holds the basic.json settings as one String per key. Many accessor pairs are only other names
 * for those fields. Several names share one field: flgBiometricsUse has four getters, and
 * jreIdLogin and jreIdLoginOmit have three accessor pairs each. A write through any alias changes
 * what every other alias of that field returns. No accessor converts or checks a value, and a
 * field never set reads as null.
 */
package app.data;

/**
 * The basic settings kept in basic.json by BasicInfoCache, one String per key of
 * BasicInfoCache.basicKeys ("1"/"0" for the flg* switches). The accessors further down are the
 * names other screens use for the same values.
 */
public class UserInfo {
    public String staLocVersion;
    public String currentRank;
    public String rankPeriod;
    public String latestNotifyDate;
    /**
     * Also reached as getRememberIdFlag and setRememberIdFlag.
     */
    public String flgSaveLoginInput;
    /**
     * Two names reach this field: getAutoLogin and getRememberPasswordFlag. Turning auto login off
     * through either one turns it off for both.
     */
    public String flgAutoLogin;
    public String areaStayTime;
    public String firstStartDt;
    public String suicaAccNum;
    public String flgSiteNotice;
    public String flgExpPtNotice;
    /**
     * getAreaNotice and getLocationFlag both read and write this field, so setting the location
     * flag also changes the area notice switch.
     */
    public String flgAreaNotice;
    /**
     * Shared by getBiometricEnabled, getBiometics, getFidoFlag and getFidoEnabled. All four always
     * return the same value.
     */
    public String flgBiometricsUse;
    public String flgBarCodePrioDisp;
    public String flgBarCodeBiometicsUse;
    public String alwaysAuth;
    /**
     * Reached as getBarcodeDate; the String is stored as given, with no date parsing.
     */
    public String useBarcodeDay;
    public String useBarcodeSwitch;
    public String giveBarcodeDisp;
    public String authKey;
    public String flgKeepUseBarcode;
    /**
     * Reached as getMemberNumber and setMemberNumber.
     */
    public String switchJrepMemberNum;
    /**
     * getRiskBaseKey and getRiskbaseKey differ only in the case of one letter and return this same
     * field.
     */
    public String switchRiskbaseKey;
    public String webId;
    public String flgAppReviewComp;
    public String collectionId;
    /**
     * Shared by getCardFlag, getVcAuthFlag and getSettingFlag. A write through any of the three
     * changes all three.
     */
    public String flgViewCard;
    /**
     * Shared by getDeviceAuthFlag and getLastBiometics.
     */
    public String flgOfflineBarCodeBiometicsUse;
    /**
     * Reached as getMailAuthState and setMailAuthState.
     */
    public String jrepLoginOmit;
    /**
     * Shared by getLoginFlag, getLastLoginFlag and getDeviceAuthPending. For example,
     * setDeviceAuthPending("1") makes getLoginFlag return "1" as well.
     */
    public String jreIdLogin;
    /**
     * Shared by getDeviceLocked, getRestoreFlag and getLoginModeFlag.
     */
    public String jreIdLoginOmit;
    /**
     * Shared by getBarcodeSwitchUse and getKeepUseFlag.
     */
    public String flgUseBarcodeTemporaryDisabled;

    public String getLastInfoDisplayDate() {
        // Returns latestNotifyDate unchanged, with no date parsing.
        return latestNotifyDate;
    }

    public void setLastInfoDisplayDate(String value) {
        latestNotifyDate = value;
    }

    public String getLoginDate() {
        // The login date is firstStartDt itself; no separate login time is kept.
        return firstStartDt;
    }

    public void setLoginDate(String value) {
        firstStartDt = value;
    }

    public String getAutoLogin() {
        return flgAutoLogin;
    }

    public void setAutoLogin(String value) {
        flgAutoLogin = value;
    }

    public String getSiteNotice() {
        return flgSiteNotice;
    }

    public void setSiteNotice(String value) {
        flgSiteNotice = value;
    }

    public String getExpNotice() {
        return flgExpPtNotice;
    }

    public void setExpNotice(String value) {
        flgExpPtNotice = value;
    }

    public String getAreaNotice() {
        return flgAreaNotice;
    }

    public void setAreaNotice(String value) {
        flgAreaNotice = value;
    }

    public String getLocationFlag() {
        // Same field as getAreaNotice.
        return flgAreaNotice;
    }

    public void setLocationFlag(String value) {
        flgAreaNotice = value;
    }

    public String getBiometricEnabled() {
        return flgBiometricsUse;
    }

    public void setBiometricEnabled(String value) {
        flgBiometricsUse = value;
    }

    public String getBiometics() {
        return flgBiometricsUse;
    }

    public void setBiometics(String value) {
        flgBiometricsUse = value;
    }

    public String getPriorDisp() {
        return flgBarCodePrioDisp;
    }

    public void setPriorDisp(String value) {
        flgBarCodePrioDisp = value;
    }

    public String getBarcodeSwitchUse() {
        return flgUseBarcodeTemporaryDisabled;
    }

    public void setBarcodeSwitchUse(String value) {
        flgUseBarcodeTemporaryDisabled = value;
    }

    public String getBarcodeDisp() {
        return giveBarcodeDisp;
    }

    public void setBarcodeDisp(String value) {
        giveBarcodeDisp = value;
    }

    public String getKeepUseBarcode() {
        return flgKeepUseBarcode;
    }

    public void setKeepUseBarcode(String value) {
        flgKeepUseBarcode = value;
    }

    public String getReviewFlag() {
        return flgAppReviewComp;
    }

    public void setReviewFlag(String value) {
        flgAppReviewComp = value;
    }

    public String getDeviceAuthFlag() {
        return flgOfflineBarCodeBiometicsUse;
    }

    public void setDeviceAuthFlag(String value) {
        flgOfflineBarCodeBiometicsUse = value;
    }

    public String getLoginFlag() {
        return jreIdLogin;
    }

    public void setLoginFlag(String value) {
        jreIdLogin = value;
    }

    public String getLastLoginFlag() {
        return jreIdLogin;
    }

    public void setLastLoginFlag(String value) {
        jreIdLogin = value;
    }

    public String getDeviceAuthPending() {
        // Third name for jreIdLogin, after getLoginFlag and getLastLoginFlag.
        return jreIdLogin;
    }

    public void setDeviceAuthPending(String value) {
        jreIdLogin = value;
    }

    public String getDeviceLocked() {
        return jreIdLoginOmit;
    }

    public void setDeviceLocked(String value) {
        jreIdLoginOmit = value;
    }

    public String getRestoreFlag() {
        // Same field as getDeviceLocked and getLoginModeFlag.
        return jreIdLoginOmit;
    }

    public void setRestoreFlag(String value) {
        jreIdLoginOmit = value;
    }

    // Values copied from the login reply that basic.json has no key for: kept in memory only.
    public String gender;
    public String age;
    public String region;
    /**
     * getPassword and setPassword read and write this field.
     */
    public String lastPassword;

    // The barcode-switch, lock and mail-auth values under the names the screens use.

    public String getMemberNumber() {
        return switchJrepMemberNum;
    }

    public void setMemberNumber(String value) {
        switchJrepMemberNum = value;
    }

    public String getRiskBaseKey() {
        return switchRiskbaseKey;
    }

    public void setRiskBaseKey(String value) {
        switchRiskbaseKey = value;
    }

    public String getRiskbaseKey() {
        // Same field as getRiskBaseKey.
        return switchRiskbaseKey;
    }

    public void setRiskbaseKey(String value) {
        switchRiskbaseKey = value;
    }

    public String getBarcodeDate() {
        return useBarcodeDay;
    }

    public void setBarcodeDate(String value) {
        useBarcodeDay = value;
    }

    public String getCardFlag() {
        return flgViewCard;
    }

    public void setCardFlag(String value) {
        flgViewCard = value;
    }

    public String getVcAuthFlag() {
        return flgViewCard;
    }

    public void setVcAuthFlag(String value) {
        flgViewCard = value;
    }

    public String getKeepUseFlag() {
        return flgUseBarcodeTemporaryDisabled;
    }

    public void setKeepUseFlag(String value) {
        flgUseBarcodeTemporaryDisabled = value;
    }

    public String getFidoFlag() {
        // Same field as getBiometricEnabled and getBiometics.
        return flgBiometricsUse;
    }

    public void setFidoFlag(String value) {
        flgBiometricsUse = value;
    }

    public String getFidoEnabled() {
        return flgBiometricsUse;
    }

    public void setFidoEnabled(String value) {
        flgBiometricsUse = value;
    }

    public String getMailAuthState() {
        return jrepLoginOmit;
    }

    public void setMailAuthState(String value) {
        jrepLoginOmit = value;
    }

    // Login-state and login-form values under the names StartActivity, LoginActivity, MainActivity
    // and the barcode page use.

    public String getLoginModeFlag() {
        // Third name for jreIdLoginOmit.
        return jreIdLoginOmit;
    }

    public void setLoginModeFlag(String value) {
        jreIdLoginOmit = value;
    }

    public String getRememberIdFlag() {
        return flgSaveLoginInput;
    }

    public void setRememberIdFlag(String value) {
        flgSaveLoginInput = value;
    }

    public String getRememberPasswordFlag() {
        return flgAutoLogin;
    }

    public void setRememberPasswordFlag(String value) {
        flgAutoLogin = value;
    }

    public String getLastBiometics() {
        return flgOfflineBarCodeBiometicsUse;
    }

    public void setLastBiometics(String value) {
        flgOfflineBarCodeBiometicsUse = value;
    }

    public String getSettingFlag() {
        return flgViewCard;
    }

    public void setSettingFlag(String value) {
        flgViewCard = value;
    }

    public String getPassword() {
        return lastPassword;
    }

    public void setPassword(String value) {
        lastPassword = value;
    }

    /** The barcode screen's device-authentication outcome ("0" passed, "1" failed); kept in memory only. */
    public String authRequired;
    /** A pending authentication that forces the barcode's keep-use state; basic.json has no key for it. */
    public String pendingAuth;
}
