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
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    Intent next = shadowOf(start).getNextStartedActivity();
    assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
  }
}
