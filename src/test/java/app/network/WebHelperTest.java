/*
 * Logs in through the login screen with Firebase Analytics logging (tag FA) made visible. It
 * checks that a screen view named with the login page's first label was logged. It then taps a
 * view on the main screen and checks the main activity's request code.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import jp.co.evvario.jrepoint.AppRunner;
import jp.co.evvario.jrepoint.TestLogin;
import jp.co.evvario.jrepoint.controller.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebHelperTest {
  @Test
  public void loginScreenViewReachesFirebaseAndAnalyticsStopsNoJob() {
    ShadowLog.setLoggable("FA", Log.VERBOSE);
    // the login screen logs its screen view, the login sends the user properties, a tab logs its menu event
    MainActivity main = (MainActivity) TestLogin.login(new AppRunner(), "member01", "Passw0rd01");
    boolean logged = false;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA"))
      logged |= item.msg.startsWith("Logging screen view with name, class: " + ScreenPage.LOGIN.labels[0]);
    assertTrue(logged);
    main.findViewById(2131296378).performClick();
    assertEquals(4, main.requestCode);
  }
}
