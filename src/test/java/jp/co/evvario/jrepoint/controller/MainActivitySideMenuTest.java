package jp.co.evvario.jrepoint.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import app.base.RevealLayout;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivitySideMenuTest {

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
  }

  private static void touch(View view, int action, long downTime, long offset, float x) {
    view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + offset, action, x, 100, 0));
  }

  @Test
  public void sideMenuOpensAndBackOrTapClosesIt() {
    // Not resumed: the resumed check-in tab needs Play services, which this host lacks.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().visible().get();
    RevealLayout menu = activity.getSideMenu();
    assertNotNull(menu);
    assertNotNull(activity.findViewById(2131296637)); // a menu row, found through the window

    menu.open();
    idle();
    assertEquals(-menu.leftWidth, menu.contentView.getScrollX());
    assertEquals(View.VISIBLE, menu.trackView.getVisibility());

    activity.onBackKey();
    idle();
    assertEquals(0, menu.contentView.getScrollX());
    assertEquals(View.GONE, menu.trackView.getVisibility());

    menu.open();
    idle();
    long t = SystemClock.uptimeMillis();
    touch(menu, MotionEvent.ACTION_DOWN, t, 0, menu.leftWidth + 10);
    touch(menu, MotionEvent.ACTION_UP, t, 50, menu.leftWidth + 10);
    idle();
    assertEquals(0, menu.contentView.getScrollX());
  }

  @Test
  public void backKeyInMaintenanceModeGoesHome() {
    Intent intent = new Intent();
    intent.putExtra("maintenance_mode", true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    activity.onBackKey();
    Intent home = shadowOf(activity).getNextStartedActivity();
    assertNotNull(home);
    assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
  }
}
