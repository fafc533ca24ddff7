/*
 * Drives the barcode screen end to end under Robolectric. Each test logs a member in through
 * TestLogin against the AppRunner's test server, then opens the screen from the main activity. It
 * checks what the screen's WebView loaded, what JavaScript it evaluated and what the
 * BasicInfoLoader cache holds afterwards. Stored state such as the keep-use flag, the stamp date
 * and the device id is seeded through the same cache the screen reads, so each case picks which
 * branch the screen takes when it opens. Each action that reaches the server is followed by
 * runner.follow before anything is asserted.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import app.crypto.BasicInfoLoader;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import app.api2.ApiRequestTask;
import app.base.BaseActivity;
import app.base.UrlLoadingClient;
import app.crypto.BasicInfoCache;
import app.data.ItemRecord;
import app.data.UserInfo;
import app.util2.AppUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import jp.co.evvario.jrepoint.AppRunner;
import jp.co.evvario.jrepoint.R;
import jp.co.evvario.jrepoint.TestLogin;
import jp.co.evvario.jrepoint.controller.SubActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeFragmentTest {
  /**
   * JUnit 4 builds a new test-class instance for each test method, so every test gets its own
   * runner.
   */
  private final AppRunner runner = new AppRunner();
  /**
   * Set by each test's login, and read by open, info and keepUse, so those helpers work only after
   * login.
   */
  private BaseActivity main;

  /** The barcode screen as MainActivity opens it (dsp_id 8). */
  private BarcodeFragment open() {
    main.startSubActivity(8, null);
    // The cast throws ClassCastException if the screen that follow returns is not a SubActivity.
    SubActivity sub = (SubActivity) runner.follow(1000);
    // The screen is found by type among the sub activity's fragments; when none matches, the test
    // fails with an AssertionError instead of going on with null.
    for (Fragment f : sub.getSupportFragmentManager().getFragments())
      if (f instanceof BarcodeFragment) return (BarcodeFragment) f;
    throw new AssertionError("no barcode screen");
  }

  /**
   * Calls BasicInfoLoader.load on each use, so every assertion reads the cache as the preceding
   * step left it.
   */
  private UserInfo info() {
    return BasicInfoLoader.load(main).basicData;
  }

  /** Keep-use on as the app turns it on (saveKeepUseBarcode), with the stamp and device id given. */
  private void keepUse(String date, String deviceId) {
    // The cache is loaded only after saveKeepUseBarcode, so saveBasic writes the new date and
    // device id onto data read after the flag was set.
    main.saveKeepUseBarcode("1");
    BasicInfoCache cache = BasicInfoLoader.load(main);
    UserInfo info = cache.basicData;
    info.useBarcodeDay = date;
    info.switchJrepMemberNum = deviceId;
    cache.saveBasic(main, info);
  }

  private static String stamp(long daysAgo) {
    // daysAgo is a long, so the product is computed in long: 31 days is 2,678,400,000 ms, which is
    // past the int range.
    return new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN).format(new Date(System.currentTimeMillis() - daysAgo * 86_400_000L));
  }

  @Test
  public void screenGivesABarcodeStoresItAndHandsItToThePage() {
    main = (BaseActivity) TestLogin.login(runner, "member01", "Passw0rd01");
    BarcodeFragment screen = open();
    WebView web = screen.webView;
    assertEquals("https://www2.rewards.example/member/app-barcode02/", shadowOf(web).getLastLoadedUrl());
    // The stored code for key 94 must be 16 digits starting with 2, and the value for the same key
    // must be 14 digits; the number is passed as the message, so a failure shows it.
    String number = AppUtils.findCodeName(main, "94");
    assertTrue(number, number.matches("2\\d{15}"));
    assertEquals("6100000000000101", AppUtils.getCardType(main));
    assertTrue(AppUtils.findCodeValue(main, "94").matches("\\d{14}"));

    // The page-finished callback is called by hand because the shadow WebView loads no page; it is
    // what makes the screen evaluate setDisplayInfo with the barcode number and the card number.
    shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    String js = shadowOf(web).getLastEvaluatedJavascript();
    assertTrue(js, js.startsWith("setDisplayInfo(") && js.contains(number) && js.contains("6100000000000101"));
  }

  @Test
  public void mafAuthLinkWithAServerTokenKeepsUseOnAndUsesTheBarcode() throws Exception {
    main = (BaseActivity) TestLogin.login(runner, "member01", "Passw0rd01");
    BarcodeFragment screen = open();
    WebView web = screen.webView;
    // The barcode_use scheme link goes through the page's client first, before the maf-auth link
    // is handed over.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TestLogin.request("rewardsapp://barcode_use"));
    assertTrue(shadowOf(web).getWebViewClient() instanceof UrlLoadingClient);

    // The verification page carries a one-time token the server issued to this member's session.
    String token = ((ItemRecord) new ApiRequestTask(main, 3).performRequest().data).label;
    // The link sets use_barcode and keep_use_barcode to 1 and ends with an empty auth_key.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TestLogin.request(
        "rewardsapp://barcode_maf_auth?use_barcode=1&keep_use_barcode=1&onetime_token=" + token + "&auth_key="));
    runner.follow(1500);
    assertEquals("1", info().getKeepUseBarcode());
    assertEquals("1", screen.getBarcodeState());
    assertTrue(info().getBarcodeDate(), info().getBarcodeDate().startsWith(stamp(0).substring(0, 8))); // useBarcode's display date
    assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www2.rewards.example/member/app-barcode"));
  }

  @Test
  public void keepUseNeedsAStampWithinTheValidDaysAndThisDevice() {
    main = (BaseActivity) TestLogin.login(runner, "member01", "Passw0rd01");
    // The device id stored with keep-use is compared with this member number, so the third case
    // passes it and the second passes a different string.
    String device = AppUtils.getMemberNumber(main);

    keepUse(stamp(31), device); // use_barcode_days 30: expired, back to giving a barcode
    // Each open() starts a new barcode screen over the same main activity, so the three cases run
    // one after another on one stored record, and each keepUse overwrites the one before.
    assertEquals("0", open().getBarcodeState());
    assertEquals("0", info().getKeepUseBarcode());

    // Yesterday's stamp falls inside the window, so the next two cases differ only in the device
    // id.
    String yesterday = stamp(1);
    keepUse(yesterday, "another-device"); // saved for another device: giveBarcode, which stamps no date
    assertEquals("1", open().getBarcodeState());
    assertEquals(null, info().getBarcodeDate());

    keepUse(yesterday, device); // this device: useBarcode, stamped with the server's display date
    assertEquals("1", open().getBarcodeState());
    // The stored date is replaced: it no longer equals yesterday's stamp and begins with today's
    // yyyyMMdd.
    assertNotEquals(yesterday, info().getBarcodeDate());
    assertTrue(String.valueOf(info().getBarcodeDate()), info().getBarcodeDate().startsWith(stamp(0).substring(0, 8)));
  }

  @Test
  public void alwaysAuthAsksForTheDeviceAuthThenMatchesTheMailAuthKey() {
    main = (BaseActivity) TestLogin.login(runner, "member01", "Passw0rd01");
    // The always-auth toggle raises a biometric prompt, so enrollment comes first and
    // passBiometricPrompt answers that prompt before the code is requested.
    TestLogin.enrollBiometric(main);
    // The mail-auth screen with its always-auth toggle on stores always_auth "1" and the server's auth key.
    Activity mail = MailAuthFragmentTest.open(runner, main);
    MailAuthFragmentTest.click(runner, mail, R.id.icon_toggle);
    TestLogin.passBiometricPrompt(runner);
    MailAuthFragmentTest.click(runner, mail, R.id.request_button);
    MailAuthFragmentTest.confirm(runner, mail, AppRunner.server.mailCode("member01"));
    assertEquals("1", AppUtils.getSessionKey(main));
    // mailKey is taken now so that the last assertion can show useBarcode replaced it.
    String mailKey = info().authKey;
    keepUse(stamp(1), AppUtils.getMemberNumber(main));

    // useBarcode answers 1080; the prompt's success matches the key, and the barcode follows.
    BarcodeFragment screen = open();
    TestLogin.passBiometricPrompt(runner);
    runner.follow(1500);
    // After the prompt the switch-use value is 0, and the page loaded is app-barcode/, not the
    // app-barcode02/ page from the first test.
    assertEquals("0", info().getBarcodeSwitchUse());
    assertTrue(shadowOf(screen.webView).getLastLoadedUrl().startsWith("https://www2.rewards.example/member/app-barcode/"));
    assertNotEquals(mailKey, info().authKey); // the new key useBarcode gave
  }
}
