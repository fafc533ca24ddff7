/*
 * Wraps single platform calls for window insets, window metrics and process exit history in static
 * methods. Apart from doNothing, each method makes exactly one call with the arguments it
 * receives.
 */
package app.auth;

import android.app.ActivityManager;
import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowManager;
import android.view.animation.Interpolator;

import java.util.List;

/**
 * Static wrappers around platform APIs from newer Android versions.
 */
public abstract class WindowApis {

   public static WindowInsetsAnimation.Bounds createBounds(Insets lowerBound, Insets upperBound) {
      return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
   }

   public static WindowInsetsAnimation createAnimation(int typeMask, Interpolator interpolator, long durationMillis) {
      return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
   }

   public static List getProcessExitReasons(ActivityManager manager) {
      // Passes a null package name, pid 0 and a limit of 0, which the platform reads as the
      // caller's own package, every process and no cap on the number of records.
      return manager.getHistoricalProcessExitReasons(null, 0, 0);
   }

   public static void doNothing() {
   }

   public static void setInsets(WindowInsets.Builder builder, int insetsType, Insets insets) {
      builder.setInsets(insetsType, insets);
   }

   public static void readWindowMetrics(WindowManager manager) {
      manager.getCurrentWindowMetrics();
   }
}
