package com.tcs.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import app.core.TcsManager;
import app.core.TcsProtocol;

@RunWith(RobolectricTestRunner.class)
public class WifiCfgTest {

    /** The first field value of the given type in o or in the objects its fields hold (the camera stands apart). */
    private static Object find(Object o, Class<?> type, int depth) throws Exception {
        for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                Object v = f.get(o);
                if (type.isInstance(v)) return v;
                if (depth > 0 && v != null && v.getClass().getName().startsWith("com.google")) {
                    Object inner = find(v, type, depth - 1);
                    if (inner != null) return inner;
                }
            }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Detector.Processor<Barcode> processorOf(ActivityQrCode qr) throws Exception {
        Object detector = find(find(qr, CameraSource.class, 0), Detector.class, 1);
        return (Detector.Processor<Barcode>) find(detector, Detector.Processor.class, 0);
    }

    private static Detector.Detections<Barcode> detections(Barcode b) {
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, b);
        return new Detector.Detections<>(items, null, true);
    }

    @Test
    public void qrCodeFillsTheCredentials() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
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

    @Test
    public void aSettingAnsweredBeforeItsSendReturnsIsReported() {
        TcsManager.start(TcsProtocol.getVersionBytes(), "test");
        // the station's OK, handled before the send returns
        TcsManager.getSession().setPacketWriter(frame ->
                TcsManager.getSession().dispatchPacket(TcsProtocol.Command.WIFI, new byte[16], new byte[]{0}, 1));
        ActivityWifiCfg cfg = Robolectric.buildActivity(ActivityWifiCfg.class).setup().get();
        cfg.findViewById(R.id.wifi_mode_ap).performClick();
        ((EditText) cfg.findViewById(R.id.txtWifiPassword)).setText("abcdefgh");
        cfg.findViewById(R.id.btnSet).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(cfg.getString(R.string.wifiChangeDone), ((TextView) cfg.findViewById(R.id.wifiError)).getText().toString());
    }
}
