package com.tcs.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WifiCfgTest {

    /** The processor that ActivityQrCode gave its barcode detector, found through the camera source. */
    @SuppressWarnings("unchecked")
    private static Detector.Processor<Barcode> processorOf(ActivityQrCode qr) throws Exception {
        Field f = ActivityQrCode.class.getDeclaredField("cameraSource");
        f.setAccessible(true);
        Object source = f.get(qr);
        Object detector = null;
        for (Field d : CameraSource.class.getDeclaredFields()) {
            d.setAccessible(true);
            if (d.get(source) instanceof Detector) detector = d.get(source);
        }
        for (Field p : Detector.class.getDeclaredFields()) {
            p.setAccessible(true);
            if (p.get(detector) instanceof Detector.Processor) return (Detector.Processor<Barcode>) p.get(detector);
        }
        return null;
    }

    private static Detector.Detections<Barcode> detections(Barcode b) {
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, b);
        return new Detector.Detections<>(items, null, true);
    }

    @Test
    public void qrCodeFillsTheCredentials() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityWifiCfg cfg = Robolectric.buildActivity(ActivityWifiCfg.class).setup().get();
        cfg.findViewById(R.id.wifi_mode_client).performClick();
        cfg.findViewById(R.id.btnWiFiQr).performClick();
        Intent qrIntent = shadowOf(cfg).getNextStartedActivity();
        assertEquals(ActivityQrCode.class.getName(), qrIntent.getComponent().getClassName());
        ActivityQrCode qr = Robolectric.buildActivity(ActivityQrCode.class, qrIntent).setup().get();
        Detector.Processor<Barcode> processor = processorOf(qr);

        Barcode text = new Barcode();
        text.rawValue = "hello";
        processor.receiveDetections(detections(text));
        assertFalse(qr.isFinishing());

        Barcode wifi = new Barcode();
        wifi.wifi = new Barcode.WiFi();
        wifi.wifi.ssid = "Layout";
        wifi.wifi.password = "secret123";
        processor.receiveDetections(detections(wifi));
        ShadowLooper.idleMainLooper();
        assertTrue(qr.isFinishing());
        assertEquals("secret123", ((EditText) cfg.findViewById(R.id.txtWifiPassword)).getText().toString());
        assertEquals("Layout", ((Spinner) cfg.findViewById(R.id.wifiSSID)).getSelectedItem());
    }
}
