package jp.co.evvario.jrepoint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;
import jp.co.evvario.jrepoint.controller.MainActivity;
import jp.co.evvario.jrepoint.controller.login.LoginActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Logs member01 in through LoginActivity as a user does: fills the form, taps login, and (the
 * risk-based check failing for a device without a key) hands the verification page's success link
 * to the login WebView's client. Returns the MainActivity the app opens.
 */
public final class TestLogin {
  public static Activity login() {
    return login(new AppRunner(), "member01", "Passw0rd01");
  }

  public static Activity login(AppRunner runner, String id, String password) {
    return submit(runner, open(runner), id, password);
  }

  /** Opens the login screen as BaseActivity.startLoginActivity does. */
  public static LoginActivity open(AppRunner runner) {
    AppRunner.startServer();
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
        .putExtra("dsp_id", 81).putExtra("risk_base_auth_result", (String) null);
    return (LoginActivity) runner.open(intent);
  }

  /** Fills the form, taps login, passes the verification page when shown; returns MainActivity or null. */
  public static Activity submit(AppRunner runner, LoginActivity login, String id, String password) {
    ((EditText) login.findViewById(R.id.editText_login_id)).setText(id);
    ((EditText) login.findViewById(R.id.editText_login_password)).setText(password);
    tap(login.findViewById(R.id.button_login));
    WebView web = login.findViewById(R.id.jreid_webview);
    until(runner, () -> login.findViewById(R.id.jreid_view).getVisibility() == View.VISIBLE || login.isFinishing()
        || login.findViewById(R.id.errortext_generic).getVisibility() == View.VISIBLE);
    if (login.findViewById(R.id.jreid_view).getVisibility() == View.VISIBLE)
      shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("rewardsapp://codeauthsuccess"));
    until(runner, () -> runner.last() instanceof MainActivity
        || login.findViewById(R.id.errortext_generic).getVisibility() == View.VISIBLE);
    return runner.last() instanceof MainActivity ? runner.last() : null;
  }

  /** A user's tap: BaseActivity ignores a tap within 500 ms of the previous one. */
  public static void tap(View view) {
    try { Thread.sleep(550); } catch (InterruptedException e) { throw new IllegalStateException(e); }
    view.performClick();
  }

  /** Lets the app run until the condition holds (at most 30 s). */
  public static boolean until(AppRunner runner, BooleanSupplier done) {
    long end = System.currentTimeMillis() + 30000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) runner.follow(100);
    return done.getAsBoolean();
  }

  /** The device has a strong biometric enrolled, so the app's canAuthenticate answers 0. */
  public static void enrollBiometric(Context context) {
    ShadowBiometricManager biometric = Shadow.extract(context.getSystemService(BiometricManager.class));
    biometric.setCanAuthenticate(true);
    biometric.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
  }

  /** Waits for the app's biometric prompt and passes it. */
  public static void passBiometricPrompt(AppRunner runner) {
    if (!until(runner, () -> ShadowBiometricPrompt.getCurrentPrompt() != null)) throw new AssertionError("no biometric prompt");
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
  }

  /** The request a page's link hands the WebView's client. */
  public static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
