/*
 * Checks three ways the QR scanner closes without a scan. The cancel button gives RESULT_CANCELED,
 * the barcode button gives result code 1, and a denied camera permission gives 0. Each case uses a
 * fresh activity.
 */
package jp.co.evvario.jrepoint.controller.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import jp.co.evvario.jrepoint.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrScannerActivtyTest {
  /**
   * Builds a new scanner through its full lifecycle with setup(), so the cases share no activity
   * state.
   */
  static QrScannerActivty scanner() throws InterruptedException {
    Thread.sleep(500); // the app ignores a tap within 500 ms (wall clock) of the last one
    return Robolectric.buildActivity(QrScannerActivty.class).setup().get();
  }

  @Test
  public void cancelBarcodeAndDeniedCameraFinishWithTheirResults() throws Exception {
    QrScannerActivty cancel = scanner();
    cancel.findViewById(R.id.qr_scan_cancel_btn).performClick();
    assertTrue(cancel.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());

    QrScannerActivty barcode = scanner();
    barcode.findViewById(R.id.qr_scan_barcode_btn).performClick();
    assertTrue(barcode.isFinishing());
    assertEquals(1, shadowOf(barcode).getResultCode());

    QrScannerActivty denied = scanner();
    // -1 is PackageManager.PERMISSION_DENIED. The result 0 expected below equals RESULT_CANCELED.
    denied.onRequestPermissionsResult(23456, new String[] {"android.permission.CAMERA"}, new int[] {-1});
    assertTrue(denied.isFinishing());
    assertEquals(0, shadowOf(denied).getResultCode());
  }
}
