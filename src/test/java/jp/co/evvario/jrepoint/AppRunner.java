package jp.co.evvario.jrepoint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubs.server.StubApiServer;
import stubs.server.StubHosts;

/**
 * Runs the app as its host does: starts the stand-in API server, points the app's API hosts at it,
 * starts the launcher activity and follows each activity the app starts by itself.
 */
public class AppRunner {
  public static StubApiServer server;
  public final List<Activity> opened = new ArrayList<>();
  private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
  public boolean print;

  public static synchronized int startServer() {
    if (server == null) server = StubApiServer.start(0);
    StubHosts.install(server.port());
    return server.port();
  }

  public AppRunner() {
    installProviders();
    rereadCaches();
    app.network.NetworkUtils.retryCount = 0; // the launch type, as a new process has it
  }

  /**
   * As a new process does: the app's in-memory basic info and barcodes are read again from
   * basic.json and barcode.json (Robolectric keeps app statics from one test to the next).
   */
  public static void rereadCaches() {
    try {
      for (Class<?> loader : new Class<?>[] {app.crypto.BasicInfoLoader.class, helper.BarcodeCacheProvider.class}) {
        java.lang.reflect.Field loaded = loader.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** As the Android runtime does when the app's process starts: creates the content providers that the manifest lists. */
  @SuppressWarnings("unchecked")
  public static void installProviders() {
    try {
      android.content.pm.PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
          RuntimeEnvironment.getApplication().getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS);
      if (info.providers == null) return;
      for (android.content.pm.ProviderInfo p : info.providers) {
        android.content.ContentProviderClient c = RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(p.authority);
        if (c != null) c.close();
        else Robolectric.setupContentProvider((Class<android.content.ContentProvider>) Class.forName(p.name), p.authority);
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public Activity launch() {
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    return open(intent);
  }

  public Activity open(Intent intent) {
    try {
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      @SuppressWarnings("unchecked")
      ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<Activity>) type, intent).setup();
      opened.add(c.get());
      running.add(c);
      if (print) System.out.println("[app] opened " + type.getSimpleName());
      return c.get();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Lets the main looper and the app's background work run, opening each started activity, until nothing new happens. */
  public Activity follow(long millis) {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      // As Android does, a finished activity is destroyed (its onDestroy resets what it set).
      for (ActivityController<? extends Activity> c : new ArrayList<>(running))
        if (c.get().isFinishing()) { running.remove(c); c.pause().stop().destroy(); }
      Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (next != null && next.getComponent() != null) {
        open(next);
        end = System.currentTimeMillis() + millis;
      }
      try { Thread.sleep(20); } catch (InterruptedException e) { return last(); }
    }
    return last();
  }

  /** As Android does when the member leaves the app and comes back: stops the activity and starts it again. */
  public void leaveAndReturn(Activity activity) {
    for (ActivityController<? extends Activity> c : running) if (c.get() == activity) c.pause().stop().restart().start().resume();
  }

  public Activity last() {
    return opened.isEmpty() ? null : opened.get(opened.size() - 1);
  }

  public static List<String> texts(View view, List<String> out) {
    if (view.getVisibility() != View.VISIBLE) return out;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
    if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) out.add("web: " + shadowOf((WebView) view).getLastLoadedUrl());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    return out;
  }

  public static void writePng(Activity activity, String file) throws Exception {
    View v = activity.getWindow().getDecorView();
    Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    try (FileOutputStream o = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
  }

  /** Stores the station master as the loading screen does from the bundled asset on a first start. */
  public static void storeStations() throws Exception {
    android.app.Application app = RuntimeEnvironment.getApplication();
    try (java.io.InputStream in = app.getAssets().open("station_location.json");
         java.io.OutputStream out = app.openFileOutput("station_location.json", 0)) {
      in.transferTo(out);
    }
  }

  /** Makes the GPS provider's newest fix the given position (the device's location). */
  /** The activity's fragment of the given type, or null. */
  public static <T> T fragment(Activity activity, Class<T> type) {
    for (Object f : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments())
      if (type.isInstance(f)) return type.cast(f);
    return null;
  }

  public static void locateAt(double latitude, double longitude) {
    android.location.LocationManager lm = (android.location.LocationManager)
        RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
    android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    fix.setTime(System.currentTimeMillis());
    shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
    shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
  }
}
