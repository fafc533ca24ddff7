/*
 * Calls the HtmlViewer JavaScript bridge of a web sub screen directly, as a page script would, and
 * checks its JSON answers and its effect on the fragment. saveBarcodeInfo takes a JSON string and
 * answers retCd 0 when it saves and 1 for input that is not JSON. getBarcodeInfo answers with the
 * saved fields plus osType 2. checkinResult sets the fragment's reviewFlag to 1 for "1" and leaves
 * it for null or "done".
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.fragment.app.Fragment;
import app.network.ScreenPage;
import jp.co.evvario.jrepoint.AppRunner;
import jp.co.evvario.jrepoint.controller.SubActivity;
import jp.co.evvario.jrepoint.controller.WebMainFragment;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebBarcodeBridgeTest {
  /** The HtmlViewer interface a web screen's page calls. */
  static WebMainFragment page(androidx.fragment.app.FragmentActivity activity) {
    // Takes the first WebMainFragment found, unlike UrlLoadingClientTest.web, and fails the test
    // with an AssertionError when there is none; WebPageFragmentTest reuses it on the main screen.
    for (Fragment f : activity.getSupportFragmentManager().getFragments())
      if (f instanceof WebMainFragment) return (WebMainFragment) f;
    throw new AssertionError("no web screen");
  }

  @Test
  public void pageSavesTheBarcodeSettingsAndReadsThemBack() throws Exception {
    AppRunner.startServer();
    AppRunner runner = new AppRunner();
    // No login is made: the POINT_HISTORY sub screen is opened from its ordinal alone.
    runner.open(new Intent(RuntimeEnvironment.getApplication(), SubActivity.class).putExtra("dsp_id", ScreenPage.POINT_HISTORY.ordinal()));
    WebMainFragment page = page((SubActivity) runner.follow(300));
    WebBarcodeBridge bridge = (WebBarcodeBridge) shadowOf(page.webView).getJavascriptInterface("HtmlViewer");

    // funcName travels in the same JSON as the four barcode fields, and getBarcodeInfo returns
    // each of those four fields exactly as it was saved.
    String saved = bridge.saveBarcodeInfo("{\"useBarcodeSwitch\":\"1\",\"switchJrepMemberNum\":\"9000000000000101\","
        + "\"useBarcodeDay\":\"20250401120000\",\"switchRiskbaseKey\":\"rk-1\",\"funcName\":\"saveBarcodeInfo\"}");
    assertEquals("0", new JSONObject(saved).getString("retCd"));
    JSONObject info = new JSONObject(bridge.getBarcodeInfo());
    assertEquals("1", info.getString("useBarcodeSwitch"));
    assertEquals("9000000000000101", info.getString("switchJrepMemberNum"));
    assertEquals("20250401120000", info.getString("useBarcodeDay"));
    assertEquals("rk-1", info.getString("switchRiskbaseKey"));
    assertEquals("2", info.getString("osType"));
    assertEquals("1", new JSONObject(bridge.saveBarcodeInfo("not json")).getString("retCd"));

    // a page whose result is unset or not a number leaves the review flag as it is
    bridge.checkinResult(null);
    bridge.checkinResult("done");
    assertNotEquals("1", page.reviewFlag);
    bridge.checkinResult("1");
    assertEquals("1", page.reviewFlag);
  }
}
