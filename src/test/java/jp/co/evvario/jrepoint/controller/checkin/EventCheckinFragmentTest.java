/*
 * One test walks through the event check-in sheet, opened in SubActivity with dsp_id 76 and the
 * sheet URL. When the page finishes loading it gets the nearest station through updateStationCd,
 * and it gets the station again after the 15 s lookup once the device has moved. A qrCodeRead link
 * starts QrScannerActivty for a result. The test builds that scanner, feeds a decoded QR code to
 * its callback, and passes the scanner's result back, so the scanned text reaches the page through
 * qrCodeGet.
 */
package jp.co.evvario.jrepoint.controller.checkin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import java.lang.reflect.Field;
import java.time.Duration;
import jp.co.evvario.jrepoint.AppRunner;
import jp.co.evvario.jrepoint.R;
import jp.co.evvario.jrepoint.TestLogin;
import jp.co.evvario.jrepoint.controller.SubActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EventCheckinFragmentTest {
  /**
   * The sheet URL is passed in as the url extra, and it must be the first page the WebView loads.
   */
  static final String SHEET = "https://www.rewards.example/member/event-checkin/sheet/E01/";

  static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void sheetGetsTheNearestStationAndAScannedQrCode() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AppRunner.startServer();
    AppRunner.storeStations();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    AppRunner.locateAt(35.655646, 139.757749); // 90 m from 1003
    SubActivity activity = (SubActivity) new AppRunner().open(
        new Intent(app, SubActivity.class).putExtra("dsp_id", 76).putExtra("url", SHEET));
    idle(500);
    WebView web = activity.findViewById(R.id.webview);
    WebViewClient client = shadowOf(web).getWebViewClient();
    assertEquals(SHEET, shadowOf(web).getLastLoadedUrl());
    // Robolectric's WebView loads no content, so onPageFinished is called by hand to trigger the
    // station JavaScript.
    client.onPageFinished(web, SHEET);
    assertEquals("updateStationCd('1003')", shadowOf(web).getLastEvaluatedJavascript());
    AppRunner.locateAt(35.681736, 139.767125); // 55 m from 1001: the 15 s lookup tells the page
    // 15500 ms covers the 15 s lookup with margin. The new position is closer to 1001, so the call
    // names 1001.
    idle(15500);
    assertEquals("updateStationCd('1001')", shadowOf(web).getLastEvaluatedJavascript());

    // The qrCodeRead link must start the scanner with startActivityForResult, and the shadow
    // records that start as the next one for a result.
    client.shouldOverrideUrlLoading(web, TestLogin.request("rewardsapp://eventCheckIn?action=qrCodeRead"));
    ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(QrScannerActivty.class.getName(), scan.intent.getComponent().getClassName());
    // The beep after a scan needs java.io opened to Robolectric on this JDK; the camera path is unchanged.
    Intent launch = new Intent(scan.intent).putExtra(Intents.Scan.BEEP_ENABLED, false);
    // The scanner is built from the recorded intent, so it gets the same extras the screen sent,
    // plus the beep switch.
    QrScannerActivty scanner = Robolectric.buildActivity(QrScannerActivty.class, launch).setup().get();
    Field callback = CaptureManager.class.getDeclaredField("callback"); // where the camera's decoder delivers
    // The callback field is private, so reflection is needed to reach the decoder's delivery point
    // without a camera.
    callback.setAccessible(true);
    ((BarcodeCallback) callback.get(scanner.capture)).barcodeResult(
        new BarcodeResult(new Result("EV-01'A", null, null, BarcodeFormat.QR_CODE), null));
    idle(500);
    // A decoded code makes the scanner finish with RESULT_OK.
    assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
    // Delivers the scanner's result intent to the sheet under the original request, as the system
    // would after the scanner finishes.
    shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
    idle(500);
    // The scanned text EV-01'A reaches the page with its single quote escaped by a backslash, so
    // the quote does not end the JavaScript string literal.
    assertEquals("qrCodeGet('EV-01\\'A')", shadowOf(web).getLastEvaluatedJavascript());
  }
}
