/*
 * Robolectric tests of the login screen, driven through the TestLogin helpers and an AppRunner
 * that records every activity it opens. They cover a login that reaches MainActivity, field and
 * password errors, auto-login on the next launch once biometrics are available, a share-session
 * deep link, and offline barcode rows that fill a bundled page. shareKey gets the skey the deep
 * link carries by posting to the server, as the external ID login page would.
 */
package jp.co.evvario.jrepoint.controller.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import app.crypto.BarcodeCache;
import app.data.BarcodeResponse;
import app.data.ConfigRecord;
import app.util2.AppUtils;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import jp.co.evvario.jrepoint.AppRunner;
import jp.co.evvario.jrepoint.R;
import jp.co.evvario.jrepoint.TestLogin;
import jp.co.evvario.jrepoint.controller.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
  private final AppRunner runner = new AppRunner();

  @Test
  public void idAndPasswordLoginReachesMainScreen() {
    // TestLogin.login returns the activity the login ended on, which must be MainActivity.
    MainActivity main = (MainActivity) TestLogin.login(runner, "member01", "Passw0rd01");
    assertNotNull(main);
    // A successful login stores a non-empty risk-based key and member01's member number.
    assertTrue(AppUtils.getRiskBaseKey(main).length() > 0);
    assertEquals("9000000000000101", AppUtils.getMemberNumber(main));
  }

  @Test
  public void formValidationAndWrongPassword() {
    TestLogin.login(runner, "member01", "Passw0rd01");
    // The login screen is reopened after a successful login so that the remembered fields can be
    // checked.
    LoginActivity login = TestLogin.open(runner);
    // the remembered login id and password are filled in
    assertEquals("member01", text(login, R.id.editText_login_id));
    assertEquals("Passw0rd01", text(login, R.id.editText_login_password));
    String err001 = login.getString(R.string.err_001), err110 = login.getString(R.string.err_110);
    // submit returns null when no next screen opened. Empty fields give err_001 under both fields.
    assertNull(TestLogin.submit(runner, login, "", ""));
    assertEquals(err001, text(login, R.id.errortext_login_loginid));
    assertEquals(err001, text(login, R.id.errortext_login_password));
    // A three-character password gives err_110 in the generic error line, not under a field.
    assertNull(TestLogin.submit(runner, login, "member01", "abc"));
    assertEquals(err110, text(login, R.id.errortext_generic));
    // risk-based check passes with the stored key; login answers 0110, which drops the key
    assertNull(TestLogin.submit(runner, login, "member01", "Wrong0000"));
    assertEquals(err110, text(login, R.id.errortext_generic));
    // The stored key is now empty, so the next login has no risk-based key to send.
    assertEquals("", AppUtils.getRiskBaseKey(login));
  }

  @Test
  public void autoLoginLogsInByItselfNextTime() {
    // The shadow BiometricManager reports strong biometrics as available, so the screen treats the
    // device as able to authenticate.
    BiometricManager bm = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
    org.robolectric.shadows.ShadowBiometricManager shadow = org.robolectric.shadow.api.Shadow.extract(bm);
    shadow.setCanAuthenticate(true);
    shadow.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    LoginActivity login = TestLogin.open(runner);
    TestLogin.tap(login.findViewById(R.id.checkbox_password_switch));
    // A non-null result means the submit opened a following screen.
    assertNotNull(TestLogin.submit(runner, login, "member01", "Passw0rd01"));
    int before = runner.opened.size();
    TestLogin.open(runner);
    // Reopening the login screen must open at least two more activities by itself, the login
    // screen and then MainActivity. With before = N the count must pass N + 1 and the last one
    // must be MainActivity.
    assertTrue(TestLogin.until(runner, () -> runner.opened.size() > before + 1 && runner.last() instanceof MainActivity));
  }

  @Test
  public void shareSessionDeepLinkLogsIn() throws Exception {
    AppRunner.startServer();
    // The deep link carries the share key from shareKey as its skey query value.
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jrepointapp-jreid://login?skey=" + shareKey("member01", "Passw0rd01")));
    // Resolving the link through the package manager finds the activity that handles it, and the
    // intent is made explicit so runner.open can launch it.
    link.setClassName(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
    runner.open(link);
    assertTrue(TestLogin.until(runner, () -> runner.last() instanceof MainActivity));
    assertEquals("9000000000000101", AppUtils.getMemberNumber((MainActivity) runner.last()));
  }

  @Test
  public void offlineBarcodeRowsOpenTheBundledPage() {
    LoginActivity login = TestLogin.open(runner);
    // With no barcodes cached, the offline row stays hidden.
    assertEquals(View.GONE, login.findViewById(R.id.startinfo_notitle_row1).getVisibility());
    BarcodeResponse card = new BarcodeResponse();
    card.bcdCardNo = "C1234";
    card.type = "93";
    card.configs = new ArrayList<>();
    ConfigRecord record = new ConfigRecord();
    record.type = "93";
    record.number = "N5678";
    record.expireTime = "20991231";
    card.configs.add(record);
    // Saved to the shared BarcodeCache singleton. The row appears only after the screen reopens
    // and reads the cache.
    BarcodeCache.instance.saveBarcodes(login, card);
    login = TestLogin.open(runner);
    assertEquals(View.VISIBLE, login.findViewById(R.id.startinfo_notitle_row1).getVisibility());
    TestLogin.tap(login.findViewById(R.id.startinfo_row1));
    WebView web = login.findViewById(R.id.index_webview);
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    List<String> scripts = new ArrayList<>();
    // This WebView records scripts instead of running them, and it is passed to onPageFinished so
    // the injected script can be read.
    WebView page = new WebView(login) {
      @Override public void evaluateJavascript(String script, ValueCallback<String> callback) { scripts.add(script); }
    };
    shadowOf(web).getWebViewClient().onPageFinished(page, "file:///android_asset/index.html");
    // The first script must be the setDisplayInfo call, carrying the card number, the config's
    // number and its expiry.
    assertTrue(scripts.get(0), scripts.get(0).startsWith("setDisplayInfo(") && scripts.get(0).contains("C1234")
        && scripts.get(0).contains("N5678") && scripts.get(0).contains("20991231"));
    // Resets the singleton's data so the cached barcodes do not show in later tests.
    BarcodeCache.instance.barcodeData = new BarcodeResponse();
  }

  private static String text(LoginActivity login, int id) {
    return ((TextView) login.findViewById(id)).getText().toString();
  }

  /** What the external ID login page does: asks the server for a share key for the deep link. */
  public static String shareKey(String id, String password) throws Exception {
    // The request goes to /stub/skey on the port of AppRunner's server, over plain HTTP on the
    // loopback address.
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppRunner.server.port() + "/stub/skey").openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) {
      out.write(("{\"login_id\":\"" + id + "\",\"password\":\"" + password + "\"}").getBytes(StandardCharsets.UTF_8));
    }
    String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // Pulls the skey value out of a one-line JSON reply: {"res_cd":"0000","skey":"k1"} gives k1.
    // With no match, replaceAll returns the whole reply unchanged.
    return reply.replaceAll(".*\"skey\"\\s*:\\s*\"([^\"]+)\".*", "$1");
  }
}
