/*
 * Scans barcodes from the camera preview and, when the first item in a frame carries Wi-Fi data,
 * passes its SSID and password to ActivityWifiCfg.fillCredentialsAsync and closes. onCreate checks
 * the camera permission, and startScanning then builds the detector, the camera source and the
 * preview-surface callbacks. The camera starts in surfaceCreated, or in onResume when the surface
 * has stayed alive, and the surfaceReady flag shared by both decides which one applies. Pause,
 * cancel and surface destruction each stop and release the source and set the field to null, and
 * the next onResume builds a new one.
 */
package com.tcs.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class ActivityQrCode extends AppCompatActivity  {

    /**
     * Request code passed to requestPermissions, and matched again in onRequestPermissionsResult
     * to find this activity's request.
     */
    private static final int REQUEST_QR_CODE = 1;
    /**
     * Checked by ensurePermissions, and used as the reference list when grant results come back.
     */
    private static final String[] permissions = {Manifest.permission.CAMERA};
    private SurfaceView surfaceView;
    /**
     * Null after any stop-and-release path; startScanning replaces it with a fresh source.
     */
    private CameraSource cameraSource;
    // True between surfaceCreated and surfaceDestroyed.
    private boolean surfaceReady = false;

    /**
     * Releases the camera before finishing, so the activity does not hold it while it closes.
     */
    private void onCancelClick(View view){
        if (cameraSource != null) {
            cameraSource.stop();
            cameraSource.release();
            cameraSource = null;
        }
        finish();
    }

    /**
     * Builds a new detector and camera source. The camera is started in surfaceCreated, or in
     * onResume when the surface already exists, because CameraSource.start needs the preview
     * surface's holder.
     */
    private void startScanning() {
        // ALL_FORMATS lets every barcode type be decoded; receiveDetections acts only on Wi-Fi
        // payloads.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
        .setRequestedPreviewSize(1000,1000)
        .setAutoFocusEnabled(true)
        .build();
        // The callback reads the cameraSource field, not a local, so it starts whichever source
        // startScanning built last.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            @SuppressLint("MissingPermission")
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                surfaceReady = true;
                // If the permission is missing, ensurePermissions asks for it and the start is
                // skipped; after a grant, onRequestPermissionsResult calls startScanning again.
                if (ensurePermissions(permissions, REQUEST_QR_CODE)) {
                    try {
                        cameraSource.start(surfaceView.getHolder());
                    } catch (IOException e) { e.printStackTrace(); }
                }
            }
            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {}
            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                // Clearing the flag stops onResume from starting a camera on a surface that no
                // longer exists.
                surfaceReady = false;
                if (cameraSource != null) {
                    cameraSource.stop();
                    cameraSource.release();
                    cameraSource = null;
                }
            }
        });
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {}
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // A frame with no items, or whose first item holds no Wi-Fi data, does nothing and
                // scanning continues.
                if (barcodes.size() != 0 && barcodes.valueAt(0).wifi != null) {
                    // Credentials are handed to a static method of ActivityWifiCfg, not returned
                    // through an activity result.
                    ActivityWifiCfg.fillCredentialsAsync(
                            barcodes.valueAt(0).wifi.ssid,
                            barcodes.valueAt(0).wifi.password);
                    // Finishing leads to onPause, which stops and releases the camera source.
                    finish();
                }
            }
        });
    }

    /**
     * Returns true only when every entry in perms is already granted; otherwise it requests just
     * the missing ones and returns false. Example: perms = {CAMERA}, not granted, gives
     * neededCount = 1, a one-entry request, and false.
     */
    private boolean ensurePermissions(String[] perms, int requestCode) {
        String[] needed = new String[perms.length];
        boolean hasPermissions = true;
        int neededCount = 0;
        for (int i = 0; i < perms.length; i++) {
            if (checkSelfPermission(perms[i]) != PackageManager.PERMISSION_GRANTED) {
                needed[neededCount++] = perms[i];
                hasPermissions = false;
            }
        }
        // The copy drops the unused null tail of needed, so only the missing names are requested.
        String[] requestNeeded = new String[neededCount];
        for (int i = 0; i < neededCount; i++)
            requestNeeded[i] = needed[i];
        if (!hasPermissions)
            requestPermissions(requestNeeded, requestCode);
        return hasPermissions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        surfaceView = findViewById(R.id.surfaceView);
        Button buttonCancel = findViewById(R.id.btnCanc);
        buttonCancel.setOnClickListener(this::onCancelClick);
        // Without the permission, scanning waits for onRequestPermissionsResult.
        if (ensurePermissions(permissions, REQUEST_QR_CODE))
            startScanning();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Freeing the camera on pause lets other apps use it; onResume builds a new source.
        if (cameraSource != null) {
            cameraSource.stop();
            cameraSource.release();
            cameraSource = null;
         }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result counts only if its name is in this class's list and its grant value is
        // PERMISSION_GRANTED. An empty result array skips the loop and leaves the flag true.
        if (requestCode == REQUEST_QR_CODE) {
            boolean areAllPermissionsGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                boolean isPermissionGranted = false;
                for (int j = 0; j < ActivityQrCode.permissions.length; j++)
                    if (permissions[i].equals(ActivityQrCode.permissions[j]) &&
                            grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        isPermissionGranted = true;
                if (!isPermissionGranted)
                    areAllPermissionsGranted = false;
            }
            if (areAllPermissionsGranted)
                startScanning();
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    protected void onResume() {
        super.onResume();
        // Builds a new source each time, replacing the one released in onPause.
        startScanning();
        // A surface kept through the pause gets no new surfaceCreated, so the new camera starts here.
        if (surfaceReady && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraSource.start(surfaceView.getHolder());
            } catch (IOException e) { e.printStackTrace(); }
        }
    }


}
