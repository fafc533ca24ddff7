/*
 * Exercises the mail-auth code screen. open reaches it by handing a page address to BaseActivity's
 * URL handler. click presses a view and lets the runner advance. confirm types a code, presses
 * confirm and returns the inline error text. The code the screen should accept is read from the
 * test server's record of what it mailed to the member, so a test can build both a correct code
 * and a wrong one. The helpers are static and take the runner, so BarcodeFragmentTest reuses them
 * to turn on always-auth.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import app.crypto.BasicInfoLoader;
import app.base.BaseActivity;
import app.base.BaseFragment;
import jp.co.evvario.jrepoint.AppRunner;
import jp.co.evvario.jrepoint.R;
import jp.co.evvario.jrepoint.TestLogin;
import jp.co.evvario.jrepoint.controller.SubActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailAuthFragmentTest {
  private final AppRunner runner = new AppRunner();
  private BaseActivity main;

  /** The screen as a page's link to the barcode mail-auth page opens it (ScreenPage BARCODE_MAIL_AUTH, dsp_id 84). */
  static Activity open(AppRunner runner, BaseActivity main) {
    // No sub screen is started directly: the URL handler has to map this address to a screen, and
    // the instanceof check fails otherwise.
    BaseActivity.Companion.handleUrl(main, "https://www2.rewards.example/app-barcode/mail/");
    Activity screen = runner.follow(500);
    assertTrue(screen instanceof SubActivity);
    return screen;
  }

  static void click(AppRunner runner, Activity screen, int id) {
    // lastClickTime is a static on BaseFragment shared by every screen, so it is reset to 0 before
    // each press rather than once per test.
    BaseFragment.lastClickTime = 0;
    screen.findViewById(id).performClick();
    runner.follow(300);
  }

  static String confirm(AppRunner runner, Activity screen, String code) {
    // The error view is captured before the press and its text read after follow, so confirm
    // returns whatever the press left in it.
    TextView error = screen.findViewById(R.id.code_error_text);
    ((EditText) screen.findViewById(R.id.auth_code_input)).setText(code);
    click(runner, screen, R.id.confirm_button);
    return error.getText().toString();
  }

  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  @Test
  public void codeTheServerMailedIsConfirmedAndTheScreenFinishesWith4() {
    main = (BaseActivity) TestLogin.login(runner, "member01", "Passw0rd01");
    Activity screen = open(runner, main);
    click(runner, screen, R.id.request_button);
    // mailCode is read only after the request button was pressed, the step that asks the server to
    // send a code.
    String code = AppRunner.server.mailCode("member01");
    assertEquals(6, code.length());
    confirm(runner, screen, code);
    assertTrue(screen.isFinishing());
    assertEquals(4, shadowOf(screen).getResultCode());
    assertFalse(BasicInfoLoader.load(screen).basicData.authKey.isEmpty()); // the auth key the server issued
  }

  @Test
  public void codeIsCheckedForLengthAndDigitsThenByTheServerUpToTheLimit() {
    main = (BaseActivity) TestLogin.login(runner, "member01", "Passw0rd01");
    Activity screen = open(runner, main);
    click(runner, screen, R.id.request_button);
    // Three local checks come before the server check: empty input gives the required-field
    // message, while five digits, or six characters with a letter among them, each give the format
    // message.
    assertEquals(screen.getString(R.string.error_msg_require), confirm(runner, screen, ""));
    assertEquals(screen.getString(R.string.mail_auth_code_err), confirm(runner, screen, "12345"));
    assertEquals(screen.getString(R.string.mail_auth_code_err), confirm(runner, screen, "12a456"));

    // wrong is built to differ from the mailed code: it is 000000 unless that is the code, and
    // then 111111.
    String wrong = AppRunner.server.mailCode("member01").equals("000000") ? "111111" : "000000";
    confirm(runner, screen, wrong);
    assertEquals("The code does not match.", text(screen, R.id.error_text_view));
    for (int i = 0; i < 4; i++) confirm(runner, screen, wrong); // auth_code_limit 5 wrong codes: 7100
    // Five wrong codes in all, one before the loop and four in it, bring up the over-limit panel
    // while the screen stays open.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.error_container).getVisibility());
    assertEquals(screen.getString(R.string.auth_code_err_confirm_over_limit), text(screen, R.id.error_title));
    assertFalse(screen.isFinishing());
  }

  @Test
  public void tooManyRequestsShowTheOverLimitPanel() {
    main = (BaseActivity) TestLogin.login(runner, "member02", "Passw0rd02");
    Activity screen = open(runner, main);
    // A sent code disables the request button; the server refuses requests past its daily count and
    // the screen shows its panel once the failures pass the login reply's auth_code_limit.
    for (int i = 0; i < 14 && screen.findViewById(R.id.error_container).getVisibility() != View.VISIBLE; i++) {
      // A screen whose request button lost its listener after a send is reopened through the URL,
      // so each pass can press request again; the loop stops after 14 passes or once the panel
      // shows.
      if (!screen.findViewById(R.id.request_button).hasOnClickListeners()) screen = open(runner, main);
      click(runner, screen, R.id.request_button);
    }
    assertEquals(View.VISIBLE, screen.findViewById(R.id.error_container).getVisibility());
    assertEquals(screen.getString(R.string.auth_code_err_req_over_limit), text(screen, R.id.error_title));
    // The panel's button ends the screen with result 100.
    click(runner, screen, R.id.error_button);
    assertEquals(100, shadowOf(screen).getResultCode());
  }
}
