package jp.co.evvario.jrepoint;

import android.app.Activity;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command (README): the app from its launcher activity against the stand-in API server. Not part of the test run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    System.out.println("[app] stand-in API server on 127.0.0.1:" + AppRunner.startServer());
    AppRunner runner = new AppRunner();
    runner.print = true;
    runner.launch();
    Activity last = runner.follow(Long.getLong("app.idle.ms", 3000L));
    System.out.println("[app] texts on " + last.getClass().getSimpleName() + ":");
    for (String t : AppRunner.texts(last.getWindow().getDecorView(), new ArrayList<>())) System.out.println("  " + t);
    String png = System.getProperty("app.png", "target/screen.png");
    AppRunner.writePng(last, png);
    System.out.println("[app] screen written to app/" + png);
  }
}
