/*
 * Checks the launch screen. A cold start shows StartActivity, which starts LoadingActivity within
 * 400 ms of main-looper time. A master.json left by the old app is moved into shared preferences
 * during launch and then deleted.
 */
package jp.co.evvario.jrepoint.controller.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import jp.co.evvario.jrepoint.AppRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
  @Test
  public void coldStartOpensStartActivityAndHandsOverToLoading() {
    AppRunner.startServer();
    Activity start = new AppRunner().launch();
    assertTrue(start instanceof StartActivity);
    // Advances the main looper's clock by 400 ms so the delayed hand-over runs, then reads the
    // intent it started.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    Intent next = shadowOf(start).getNextStartedActivity();
    assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
  }

  @Test
  public void legacyUserSettingsMoveToTheNewStore() throws Exception {
    android.app.Application application = org.robolectric.RuntimeEnvironment.getApplication();
    // the old app's master.json: each value AES-encrypted with the device key
    String id = "0000000000000000" + java.util.Objects.toString(android.provider.Settings.Secure.getString(application.getContentResolver(), "android_id"), "");
    javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(id.substring(id.length() - 16).getBytes("UTF-8"), "AES"),
        new javax.crypto.spec.IvParameterSpec("wtv8zb4rjsvnmkmb".getBytes("UTF-8")));
    // The encrypted ID is Base64-encoded and written as master.json's "loginId" value.
    String loginId = android.util.Base64.encodeToString(cipher.doFinal("member01".getBytes("UTF-8")), 10);
    try (java.io.OutputStream out = application.openFileOutput("master.json", 0)) {
      out.write(("{\"loginId\":\"" + loginId + "\"}").getBytes("UTF-8"));
    }
    new AppRunner().launch();
    // Launching deletes master.json and re-stores the ID under "lastUserIdE".
    // AppUtils.decryptString turns that value back into member01.
    assertTrue(!new java.io.File(application.getFilesDir(), "master.json").exists());
    String stored = application.getSharedPreferences("jp.co.evvario.jrepoint", 0).getString("lastUserIdE", "");
    assertEquals("member01", app.util2.AppUtils.decryptString(stored));
  }
}
