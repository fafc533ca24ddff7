/*
 * Checks SubActivity, the host screen opened with "dsp_id" and "url" extras. It covers which
 * fragment each dsp_id puts up, how a web page is set up, camera permission by origin, and the
 * result codes the screen finishes with. open() starts the server, opens the intent through the
 * test's AppRunner and allows 300 ms for the fragment to attach, so every test reads the fragment
 * manager only after that.
 */
package jp.co.evvario.jrepoint.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import androidx.fragment.app.DialogFragment;
import app.auth.BarcodeFragment;
import app.auth.MailAuthFragment;
import app.auth2.PasswordFragment;
import app.base.UrlLoadingClient;
import app.base.WebBarcodeBridge;
import app.checkin.CheckinKeyFragment;
import app.checkin.SecretCheckInFragment;
import app.error.ServerException;
import app.ui.location.LocationSettingsFragment;
import jp.co.evvario.jrepoint.AppRunner;
import jp.co.evvario.jrepoint.R;
import jp.co.evvario.jrepoint.controller.checkin.CheckinFragment;
import jp.co.evvario.jrepoint.controller.checkin.EventCheckinFragment;
import jp.co.evvario.jrepoint.controller.collection.CollectionFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubActivityTest {
  /**
   * Used with dsp_id 10, this URL gives the web fragment the tag "POINT_HISTORY", which the web
   * tests look it up by.
   */
  private static final String POINT_LOG = "https://www2.rewards.example/member/app-pointlog/";
  private final AppRunner runner = new AppRunner();

  private SubActivity open(int dspId, String url) {
    AppRunner.startServer();
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubActivity.class).putExtra("dsp_id", dspId).putExtra("url", url);
    SubActivity sub = (SubActivity) runner.open(intent);
    runner.follow(300);
    return sub;
  }

  @Test
  public void hostsTheScreenOfItsDspId() {
    // Each row pairs a dsp_id with the fragment class expected first in the new SubActivity's
    // fragment manager. The assert message names the dsp_id, so a failure shows which row broke.
    Object[][] screens = {{85, PasswordFragment.class}, {5, CheckinFragment.class}, {25, CheckinKeyFragment.class},
        {76, EventCheckinFragment.class}, {79, SecretCheckInFragment.class}, {80, LocationSettingsFragment.class},
        {8, BarcodeFragment.class}, {20, MailAuthFragment.class}, {10, WebMainFragment.class}, {74, CollectionFragment.class}};
    // Declared outside the loop so that afterwards it still holds the last screen opened, the
    // collection page for dsp_id 74.
    SubActivity sub = null;
    for (Object[] screen : screens) {
      sub = open((Integer) screen[0], null);
      assertEquals("dsp_id " + screen[0], screen[1], sub.getSupportFragmentManager().getFragments().get(0).getClass());
    }
    // an added native screen is initialised: the collection page (opened last) is given its URL
    assertEquals("https://www2.rewards.example/assets/app-collection/index.html",
        shadowOf(((CollectionFragment) sub.getSupportFragmentManager().getFragments().get(0)).getWebView()).getLastLoadedUrl());
  }

  @Test
  public void webPageLoadsItsUrlWithTheAppsAgentClientAndBridge() {
    SubActivity sub = open(10, POINT_LOG);
    WebView web = ((WebMainFragment) sub.getSupportFragmentManager().findFragmentByTag("POINT_HISTORY")).webView;
    assertEquals(POINT_LOG, shadowOf(web).getLastLoadedUrl());
    // The app appends " jrepointapp" to the WebView's own user agent rather than replacing it.
    assertTrue(web.getSettings().getUserAgentString().endsWith(" jrepointapp"));
    assertTrue(shadowOf(web).getWebViewClient() instanceof UrlLoadingClient);
    // The bridge is registered under the JavaScript name "HtmlViewer", so pages call it by that
    // name.
    assertTrue(shadowOf(web).getJavascriptInterface("HtmlViewer") instanceof WebBarcodeBridge);
  }

  @Test
  public void webPageGivesTheCameraToTheAppsOwnSiteOnly() {
    SubActivity sub = open(10, POINT_LOG);
    WebView web = ((WebMainFragment) sub.getSupportFragmentManager().findFragmentByTag("POINT_HISTORY")).webView;
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    // Only the app's own origin is granted video capture. Any other origin ends with no grant at
    // all.
    assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, askCamera(chrome, "https://www2.rewards.example/"));
    assertNull(askCamera(chrome, "https://maps.example/"));
  }

  /** A page of the origin asks for the camera; returns what it was given (null: denied). */
  private static String[] askCamera(WebChromeClient chrome, String origin) {
    // A one-element array lets the anonymous request record the grant, because the captured local
    // must stay effectively final. deny() leaves it null, so a refusal and no answer both read as
    // null.
    String[][] granted = {null};
    chrome.onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(origin); }
      @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
      @Override public void grant(String[] resources) { granted[0] = resources; }
      @Override public void deny() {}
    });
    return granted[0];
  }

  @Test
  public void helpBarAndBackKeyFinishWithTheResultsMainActivityHandles() throws Exception {
    SubActivity sub = open(10, POINT_LOG);
    sub.findViewById(R.id.ly_help).performClick();
    // The help bar finishes the screen with result code 1 for MainActivity to act on.
    assertEquals(1, shadowOf(sub).getResultCode());
    // A level-2 page (collection) goes back with 0; a web page without history (dsp 93) too.
    for (int dspId : new int[] {74, 93}) {
      sub = open(dspId, POINT_LOG);
      sub.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      // Gives the posted finish time to run before isFinishing is checked.
      runner.follow(300);
      assertTrue(sub.isFinishing());
      assertEquals(0, shadowOf(sub).getResultCode());
    }
  }

  @Test
  public void errorDialogRetriesTheScreenOrCloses() throws Exception {
    SubActivity sub = open(10, POINT_LOG);
    sub.showError(new ServerException("500"));
    runner.follow(300);
    DialogFragment dialog = (DialogFragment) sub.getSupportFragmentManager().findFragmentByTag("MESSAGE");
    AlertDialog alert = (AlertDialog) dialog.getDialog();
    // A ServerException shows the "MESSAGE" dialog, with retry as its positive button.
    assertEquals(sub.getString(R.string.retry), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    // Retry builds the screen again: its fragment is posted once more.
    int posted = sub.getSupportFragmentManager().getBackStackEntryCount();
    alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    runner.follow(300);
    assertEquals(posted + 1, sub.getSupportFragmentManager().getBackStackEntryCount());

    sub.showError(new ServerException("500"));
    runner.follow(300);
    dialog = (DialogFragment) sub.getSupportFragmentManager().findFragmentByTag("MESSAGE");
    ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    runner.follow(300);
    assertEquals(99, shadowOf(sub).getResultCode());
  }
}
