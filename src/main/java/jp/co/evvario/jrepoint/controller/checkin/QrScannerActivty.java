/*
 * Runs a full-screen scanner that decodes only QR codes through a CaptureManager built on a
 * DecoratedBarcodeView, with the status text and laser line hidden. onCreate asks for the camera
 * permission when it is missing, wires the two buttons and starts decoding. onResume, onPause and
 * onDestroy forward to the CaptureManager, so they depend on onCreate having created it. The
 * cancel button finishes plainly, the barcode button finishes with result 1, and a refused camera
 * permission finishes with result 0.
 */
package jp.co.evvario.jrepoint.controller.checkin;

import app.base.BaseActivity;

import java.util.Collections;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import jp.co.evvario.jrepoint.R;

import kotlin.jvm.internal.Intrinsics;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.util.List;

public class QrScannerActivty
        extends BaseActivity {
    /**
     * Assigned in onCreate; each lifecycle method throws if it is still null.
     */
    public CaptureManager capture;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All setup sits in one try block so that checked exceptions can leave through
        // rethrow.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_scan_qr);

            Context context = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(context, "activity.applicationContext");
            boolean isDenied = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;

            // The permission is requested only when it is missing and no rationale should be
            // shown. In the other case no request is made here.
            if (isDenied && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // The answer comes back to onRequestPermissionsResult, which does not check this
                // request code.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 23456);
            }

            TextView cancelBtn = findViewById(R.id.qr_scan_cancel_btn);
            // The activity itself listens on both buttons; onDebouncedClick tells them apart by
            // view id.
            cancelBtn.setOnClickListener(this);
            LinearLayout barcodeBtn = findViewById(R.id.qr_scan_barcode_btn);
            barcodeBtn.setOnClickListener(this);

            DecoratedBarcodeView barcodeView = findViewById(R.id.barcode_view);
            barcodeView.getStatusView().setText("");

            List<BarcodeFormat> formats = Collections.singletonList(BarcodeFormat.QR_CODE);
            BarcodeView barcode = barcodeView.getBarcodeView();
            // Limiting the factory to QR_CODE means other barcode formats are not decoded.
            DefaultDecoderFactory factory = new DefaultDecoderFactory(formats);
            barcode.setDecoderFactory(factory);

            ViewfinderView viewFinder = barcodeView.getViewFinder();
            // The scanning laser line is hidden.
            viewFinder.setLaserVisibility(false);

            CaptureManager capture = new CaptureManager(this, barcodeView);
            this.capture = capture;
            // Reads scanning options from the launching intent and restores any saved scanning
            // state.
            capture.initializeFromIntent(getIntent(), savedInstanceState);
            CaptureManager cap = this.capture;
            if (cap == null) {
                Intrinsics.throwUninitializedPropertyAccessException("capture");
                throw null;
            }

            // Start single-shot decoding
            cap.decode();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CaptureManager cap = capture;
        if (cap == null) {
            Intrinsics.throwUninitializedPropertyAccessException("capture");
            throw null;
        }
        cap.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        CaptureManager cap = capture;
        if (cap == null) {
            Intrinsics.throwUninitializedPropertyAccessException("capture");
            throw null;
        }
        cap.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array returns without finishing; only an explicit denial closes the
        // scanner.
        if (grantResults.length == 0) return;
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) return;
        finishWithResult(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        CaptureManager cap = capture;
        if (cap == null) {
            Intrinsics.throwUninitializedPropertyAccessException("capture");
            throw null;
        }
        cap.onResume();
    }

    @Override
    public void onDebouncedClick(View v) {
        // A null view yields a null id, which matches neither button, so the click is ignored.
        Integer id = v != null ? v.getId() : null;
        if (id != null && id == R.id.qr_scan_cancel_btn) {
            finish();
        } else if (id != null && id == R.id.qr_scan_barcode_btn) {
            finishWithResult(1);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
