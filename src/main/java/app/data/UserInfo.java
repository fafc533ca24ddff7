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
    public String flgSaveLoginInput;
    public String flgAutoLogin;
    public String areaStayTime;
    public String firstStartDt;
    public String suicaAccNum;
    public String flgSiteNotice;
    public String flgExpPtNotice;
    public String flgAreaNotice;
    public String flgBiometricsUse;
    public String flgBarCodePrioDisp;
    public String flgBarCodeBiometicsUse;
    public String alwaysAuth;
    public String useBarcodeDay;
    public String useBarcodeSwitch;
    public String giveBarcodeDisp;
    public String authKey;
    public String flgKeepUseBarcode;
    public String switchJrepMemberNum;
    public String switchRiskbaseKey;
    public String webId;
    public String flgAppReviewComp;
    public String collectionId;
    public String flgViewCard;
    public String flgOfflineBarCodeBiometicsUse;
    public String jrepLoginOmit;
    public String jreIdLogin;
    public String jreIdLoginOmit;
    public String flgUseBarcodeTemporaryDisabled;

    public String getStationVersion() {
        return staLocVersion;
    }

    public void setStationVersion(String value) {
        staLocVersion = value;
    }

    public String getLastInfoDisplayDate() {
        return latestNotifyDate;
    }

    public void setLastInfoDisplayDate(String value) {
        latestNotifyDate = value;
    }

    public String getLoginDate() {
        return firstStartDt;
    }

    public void setLoginDate(String value) {
        firstStartDt = value;
    }

    public String getRelayKey() {
        return areaStayTime;
    }

    public void setRelayKey(String value) {
        areaStayTime = value;
    }

    public String getMinutesLimit() {
        return areaStayTime;
    }

    public void setMinutesLimit(String value) {
        areaStayTime = value;
    }

    public String getAccessToken() {
        return currentRank;
    }

    public void setAccessToken(String value) {
        currentRank = value;
    }

    public String getUserId() {
        return rankPeriod;
    }

    public void setUserId(String value) {
        rankPeriod = value;
    }

    public String getUserName() {
        return suicaAccNum;
    }

    public void setUserName(String value) {
        suicaAccNum = value;
    }

    public String getUserKana() {
        return webId;
    }

    public void setUserKana(String value) {
        webId = value;
    }

    public String getRememberId() {
        return flgSaveLoginInput;
    }

    public void setRememberId(String value) {
        flgSaveLoginInput = value;
    }

    public String getAutoLogin() {
        return flgAutoLogin;
    }

    public void setAutoLogin(String value) {
        flgAutoLogin = value;
    }

    public String getRememberLogin() {
        return flgAutoLogin;
    }

    public void setRememberLogin(String value) {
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

    public String getAvatar() {
        return authKey;
    }

    public void setAvatar(String value) {
        authKey = value;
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

    public String getAccountId() {
        return collectionId;
    }

    public void setAccountId(String value) {
        collectionId = value;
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
        return jreIdLogin;
    }

    public void setDeviceAuthPending(String value) {
        jreIdLogin = value;
    }

    public String getTokenLoginFlag() {
        return jreIdLoginOmit;
    }

    public void setTokenLoginFlag(String value) {
        jreIdLoginOmit = value;
    }

    public String getDeviceLocked() {
        return jreIdLoginOmit;
    }

    public void setDeviceLocked(String value) {
        jreIdLoginOmit = value;
    }

    public String getRestoreFlag() {
        return jreIdLoginOmit;
    }

    public void setRestoreFlag(String value) {
        jreIdLoginOmit = value;
    }

    // The stored station-master version under the name LoadingActivity uses.
    public String getAppVersion() {
        return staLocVersion;
    }

    public void setAppVersion(String value) {
        staLocVersion = value;
    }

    // Values copied from the login reply that basic.json has no key for: kept in memory only.
    public String gender;
    public String age;
    public String region;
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
        return switchRiskbaseKey;
    }

    public void setRiskbaseKey(String value) {
        switchRiskbaseKey = value;
    }

    public String getLoginEnabled() {
        return useBarcodeSwitch;
    }

    public void setLoginEnabled(String value) {
        useBarcodeSwitch = value;
    }

    public String getLoginState() {
        return useBarcodeSwitch;
    }

    public void setLoginState(String value) {
        useBarcodeSwitch = value;
    }

    public String getLoginExpiry() {
        return useBarcodeDay;
    }

    public void setLoginExpiry(String value) {
        useBarcodeDay = value;
    }

    public String getBarcodeDate() {
        return useBarcodeDay;
    }

    public void setBarcodeDate(String value) {
        useBarcodeDay = value;
    }

    public String getLoginName() {
        return authKey;
    }

    public void setLoginName(String value) {
        authKey = value;
    }

    public String getMemberFlag() {
        return giveBarcodeDisp;
    }

    public void setMemberFlag(String value) {
        giveBarcodeDisp = value;
    }

    public String getShopImgFileName() {
        return giveBarcodeDisp;
    }

    public void setShopImgFileName(String value) {
        giveBarcodeDisp = value;
    }

    public String getCardRegistered() {
        return flgBarCodePrioDisp;
    }

    public void setCardRegistered(String value) {
        flgBarCodePrioDisp = value;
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

    public String getLocationKeyguard() {
        return flgBiometricsUse;
    }

    public void setLocationKeyguard(String value) {
        flgBiometricsUse = value;
    }

    public String getLockKeyguard() {
        return flgBarCodeBiometicsUse;
    }

    public void setLockKeyguard(String value) {
        flgBarCodeBiometicsUse = value;
    }

    public String getStatusText() {
        return rankPeriod;
    }

    public void setStatusText(String value) {
        rankPeriod = value;
    }

    public String getMailVerified() {
        return alwaysAuth;
    }

    public void setMailVerified(String value) {
        alwaysAuth = value;
    }

    public String getMailAuthState() {
        return jrepLoginOmit;
    }

    public void setMailAuthState(String value) {
        jrepLoginOmit = value;
    }

    // Login-state and login-form values under the names StartActivity, LoginActivity, MainActivity
    // and the barcode page use.

    public String getNetworkAvailable() {
        return jreIdLogin;
    }

    public void setNetworkAvailable(String value) {
        jreIdLogin = value;
    }

    public String getLoginStatus() {
        return jreIdLogin;
    }

    public void setLoginStatus(String value) {
        jreIdLogin = value;
    }

    public String getAppInForeground() {
        return jreIdLoginOmit;
    }

    public void setAppInForeground(String value) {
        jreIdLoginOmit = value;
    }

    public String getLoginModeFlag() {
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

    public String getWebIdMailAuth() {
        return webId;
    }

    public void setWebIdMailAuth(String value) {
        webId = value;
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
