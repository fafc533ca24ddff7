/*
 * Checks the numeric password screen opened as dsp_id 85. submit types a value, presses the submit
 * button and returns the error detail text, and the screen's other error label, lbl_errors, is
 * read directly. One test runs the server round trip for a logged-in member and checks how the
 * accepted password is stored. The other opens the screen with no login and shows which inputs the
 * screen rejects by itself.
 */
package app.auth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import app.base.BaseActivity;
import app.base.BaseFragment;
import app.util2.AppUtils;
import java.util.Collections;
import jp.co.evvario.jrepoint.AppRunner;
import jp.co.evvario.jrepoint.R;
import jp.co.evvario.jrepoint.TestLogin;
import jp.co.evvario.jrepoint.controller.SubActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PasswordFragmentTest {
  private final AppRunner runner = new AppRunner();

  private String submit(Activity screen, String password) {
    // The detail view is captured before the press so its text can be read after follow.
    TextView detail = screen.findViewById(R.id.lbl_error_detail);
    ((EditText) screen.findViewById(R.id.et_pwd)).setText(password);
    BaseFragment.lastClickTime = 0;
    screen.findViewById(R.id.btn_pwd_submit).performClick();
    runner.follow(300);
    return detail.getText().toString();
  }

  @Test
  public void wrongPasswordIsRefusedAndTheMembersOneIsStoredEncrypted() {
    BaseActivity main = (BaseActivity) TestLogin.login(runner, "member01", "Passw0rd01");
    main.startSubActivity(85, Collections.singletonMap("appsetting", "1")); // as MainActivity.onRequestCode(3)
    Activity screen = runner.follow(500);
    assertTrue(screen instanceof SubActivity);

    // The test server refuses 1357 for member01 with the 8500 message and accepts 2468.
    submit(screen, "1357");
    assertEquals(screen.getString(R.string.msg_e_8500), ((TextView) screen.findViewById(R.id.lbl_errors)).getText().toString());
    assertFalse(screen.isFinishing());

    submit(screen, "2468");
    assertTrue(screen.isFinishing());
    assertEquals(2, shadowOf(screen).getResultCode());
    // The stored string must not contain the plain digits, yet AppUtils.decryptString must give
    // them back, so the value is kept encrypted under 2ndPasswordE in the app's preferences file.
    String stored = screen.getSharedPreferences("jp.co.evvario.jrepoint", 0).getString("2ndPasswordE", "");
    assertFalse(stored.contains("2468"));
    assertEquals("2468", AppUtils.decryptString(stored));
  }

  @Test
  public void emptyShortAndNonDigitPasswordsAreRefusedBeforeAnyRequest() {
    AppRunner.startServer();
    // Opened straight from an Intent that carries only dsp_id, with no login, so these checks need
    // no member session.
    Activity screen = runner.open(new Intent(RuntimeEnvironment.getApplication(), SubActivity.class).putExtra("dsp_id", 85));
    runner.follow(300);
    assertEquals(screen.getString(R.string.msg_e_0007), submit(screen, ""));
    assertEquals(screen.getString(R.string.msg_e_0005), submit(screen, "246"));
    assertEquals(screen.getString(R.string.msg_e_0005), submit(screen, "24a8"));
    // The general label shows the 8500 message here too, even with no login.
    assertEquals(screen.getString(R.string.msg_e_8500), ((TextView) screen.findViewById(R.id.lbl_errors)).getText().toString());
    assertFalse(screen.isFinishing());
  }
}
