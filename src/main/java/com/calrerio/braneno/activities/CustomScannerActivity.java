/*
 * Shows a barcode scanner built on ZXing embedded's DecoratedBarcodeView, driven by a
 * CaptureManager that receives every lifecycle, state-saving and permission callback of this
 * activity. A flashlight button turns the torch on or off, and the TorchListener callbacks keep
 * flashOn and the button's icon in step with the actual torch state.
 */
package com.calrerio.braneno.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.calrerio.braneno.R;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class CustomScannerActivity extends AppCompatActivity implements DecoratedBarcodeView.TorchListener {

    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;
    private Button flashlightButton;
    /**
     * Changed only in the torch callbacks, so it follows what the torch actually does rather than
     * the button presses.
     */
    private Boolean flashOn = false;

    /**
     * Devices without a camera flash get no flashlight button.
     */
    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public void onTorchOff() {
        // The icon shows the action the next tap will perform.
        flashlightButton.setBackgroundResource(R.drawable.ic_flash_on);
        flashOn = false;
    }

    @Override
    public void onTorchOn() {
        flashlightButton.setBackgroundResource(R.drawable.ic_flash_off);
        flashOn = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scanner);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        barcodeView.setTorchListener(this);

        flashlightButton = (Button)findViewById(R.id.switch_flashlight);
        if (!hasFlash()) {
            flashlightButton.setVisibility(View.GONE);
        }

        captureManager = new CaptureManager(this, barcodeView);
        // Reads the scan options from the intent and any saved state, then starts a single decode
        // whose result the manager returns to the caller.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys that the barcode view handles are consumed; all others fall through to the default
        // handling.
        if (barcodeView.onKeyDown(keyCode, event)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once CAMERA is granted, CaptureManager starts the preview.
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Chooses the action from flashOn; because the flag changes only after the torch callback
     * fires, repeated taps before that callback send the same command again.
     */
    public void switchFlashlight(View view) {
        if (!flashOn) {
            barcodeView.setTorchOn();
        } else {
            barcodeView.setTorchOff();
        }
    }
}
