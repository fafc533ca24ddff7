/*
 * Checks what the top web page does when loading it fails. refuseTopPage clears the active network
 * and reports a connection error for the top page to the WebView's client. The screen then loads a
 * bundled index page from the app's assets and fills it from the offline barcode stored earlier.
 * With the offline device-auth flag set in the user info, the bundled page waits until a biometric
 * prompt succeeds. It also waits when biometrics report that a security update is required but the
 * screen lock is secure.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import app.crypto.BasicInfoLoader;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import androidx.fragment.app.FragmentActivity;
import app.crypto.BasicInfoCache;
import app.data.UserInfo;
import jp.co.evvario.jrepoint.AppRunner;
import jp.co.evvario.jrepoint.TestLogin;
import jp.co.evvario.jrepoint.controller.WebMainFragment;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class WebPageFragmentTest {
  @Test
  public void withTheNetworkRefusedTheTopPageGivesWayToTheStoredBarcode() throws Exception {
    AppRunner runner = new AppRunner();
    FragmentActivity main = (FragmentActivity) TestLogin.login(runner, "member01", "Passw0rd01");
    WebMainFragment page = WebBarcodeBridgeTest.page(main);
    WebView web = page.webView;
    WebBarcodeBridge bridge = (WebBarcodeBridge) shadowOf(web).getJavascriptInterface("HtmlViewer");
    // saveOfflineBarcode stores the card, barcode and expiry that the offline page later shows;
    // the list entry repeats the same number with its own type and expiry.
    String saved = bridge.saveOfflineBarcode("{\"cardNo\":\"6100000000000101\",\"barcodeNum\":\"2000000000000017\","
        + "\"expire\":\"20991231235959\",\"offBarcodeList\":[{\"type\":\"93\",\"num\":\"2000000000000017\",\"expire\":\"20991231235959\"}]}");
    assertTrue(saved, saved.contains("\"retCd\":\"0\""));

    refuseTopPage(web);
    runner.follow(500);
    String url = shadowOf(web).getLastLoadedUrl();
    assertTrue(url, url.startsWith("file:///android_asset/index"));
    // onPageFinished is called by hand because the shadow WebView does not load the asset; this
    // call is what triggers setDisplayInfo.
    shadowOf(web).getWebViewClient().onPageFinished(web, url);
    String js = shadowOf(web).getLastEvaluatedJavascript();
    assertTrue(js, js.startsWith("setDisplayInfo("));
    // The argument is cut out between setDisplayInfo( and the last character, the closing
    // parenthesis, then parsed as JSON holding card_num, barcode_num and expire.
    JSONObject shown = new JSONObject(js.substring("setDisplayInfo(".length(), js.length() - 1));
    assertEquals("6100000000000101", shown.optString("card_num"));
    assertEquals("2000000000000017", shown.optString("barcode_num"));
    assertEquals("20991231235959", shown.optString("expire"));
  }

  @Test
  public void withDeviceAuthOnTheOfflinePageWaitsForTheBiometricPrompt() {
    AppRunner runner = new AppRunner();
    FragmentActivity main = loginWithOfflineDeviceAuth(runner);
    TestLogin.enrollBiometric(main);
    WebView web = WebBarcodeBridgeTest.page(main).webView;
    // The top URL is kept so the test can show that the page stays unchanged while the prompt is
    // open.
    String top = shadowOf(web).getLastLoadedUrl();

    refuseTopPage(web);
    assertTrue(TestLogin.until(runner, () -> ShadowBiometricPrompt.getCurrentPrompt() != null));
    assertEquals(top, shadowOf(web).getLastLoadedUrl()); // nothing shown before the prompt succeeds
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    runner.follow(500);
    String url = shadowOf(web).getLastLoadedUrl();
    assertTrue(url, url.startsWith("file:///android_asset/index"));
  }

  @Test
  public void withDeviceAuthAndBiometricsNeedingASecurityUpdateTheOfflinePageWaitsForTheScreenLock() {
    AppRunner runner = new AppRunner();
    FragmentActivity main = loginWithOfflineDeviceAuth(runner);
    ShadowBiometricManager biometric = Shadow.extract(main.getSystemService(BiometricManager.class));
    // The biometric manager is set to refuse, with BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED as its
    // type, and the keyguard is marked secure; the prompt still shows, and its success loads the
    // asset page.
    biometric.setCanAuthenticate(false);
    biometric.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED);
    shadowOf((KeyguardManager) main.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
    WebView web = WebBarcodeBridgeTest.page(main).webView;

    refuseTopPage(web);
    assertTrue(TestLogin.until(runner, () -> ShadowBiometricPrompt.getCurrentPrompt() != null));
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    runner.follow(500);
    String url = shadowOf(web).getLastLoadedUrl();
    assertTrue(url, url.startsWith("file:///android_asset/index"));
  }

  /** member01 logged in, with device authentication on for the offline barcode page. */
  private static FragmentActivity loginWithOfflineDeviceAuth(AppRunner runner) {
    FragmentActivity main = (FragmentActivity) TestLogin.login(runner, "member01", "Passw0rd01");
    BasicInfoCache cache = BasicInfoLoader.load(main);
    UserInfo info = cache.basicData;
    // Only the offline flag is changed on the loaded user info before it is saved back, so the
    // rest of the login state stays as it was.
    info.flgOfflineBarCodeBiometicsUse = "1";
    cache.saveBasic(main, info);
    return main;
  }

  private static void refuseTopPage(WebView web) {
    // The active network info is cleared before the error is reported, so any network check made
    // while the error is handled finds no active network.
    shadowOf((ConnectivityManager) web.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    WebResourceError refused = new WebResourceError() {
      public int getErrorCode() { return -6; } // ERROR_CONNECT
      public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
    };
    shadowOf(web).getWebViewClient().onReceivedError(web, TestLogin.request("https://www2.rewards.example/member/app-top/"), refused);
  }
}
