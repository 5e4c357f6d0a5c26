/*
 * Robolectric tests of the Wi-Fi settings screen, ActivityWifiCfg. The first follows a QR scan: it
 * starts ActivityQrCode from the settings screen, brings up its camera on a fake surface, and
 * reaches the barcode processor through the reflective find helpers. It then feeds that processor
 * hand-made detections until a Wi-Fi code closes the scanner and fills the settings. The second
 * checks that a station reply dispatched inside the send itself is reported, and that replies
 * arriving after the screen is destroyed are taken without failing. The third waits for the first
 * network scan and checks that the SSID spinner ends up empty.
 */
package com.tcs.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import app.core.TcsManager;
import app.core.TcsProtocol;

@RunWith(RobolectricTestRunner.class)
public class WifiCfgTest {

    /** The first field value of the given type in o or in the objects its fields hold (the camera stands apart). */
    private static Object find(Object o, Class<?> type, int depth) throws Exception {
        // Walks every declared field of o's class and its superclasses, private ones included
        // through setAccessible, and returns the first value that is an instance of type, in
        // declaration order. It descends only into values whose class name starts with
        // "com.google", and each step spends one unit of depth, so depth 0 checks o's own fields
        // alone. Null comes back when nothing matches. o itself must not be null, because
        // o.getClass() would throw.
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
        // The CameraSource is a field of the activity itself. Its Detector lies in the
        // CameraSource or in one com.google object below it, hence depth 1. The processor is a
        // direct field of that detector. A missing CameraSource makes the inner find return null,
        // and the outer find then throws NullPointerException.
        Object detector = find(find(qr, CameraSource.class, 0), Detector.class, 1);
        // The cast is unchecked because the processor is looked up by the raw Detector.Processor
        // class.
        return (Detector.Processor<Barcode>) find(detector, Detector.Processor.class, 0);
    }

    private static Detector.Detections<Barcode> detections(Barcode b) {
        // One barcode under key 0, no frame metadata, and the detector flagged as operational.
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, b);
        return new Detector.Detections<>(items, null, true);
    }

    @Test
    public void qrCodeFillsTheCredentials() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting CAMERA up front lets the QR screen open its camera without a permission prompt.
        // The added camera info makes id 0 a back-facing camera, since Robolectric reports no
        // cameras until some are added.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ActivityWifiCfg cfg = Robolectric.buildActivity(ActivityWifiCfg.class).setup().get();
        // Client mode is chosen before the QR button is pressed. The intent that the button starts
        // must name ActivityQrCode.
        cfg.findViewById(R.id.wifi_mode_client).performClick();
        cfg.findViewById(R.id.btnWiFiQr).performClick();
        Intent qrIntent = shadowOf(cfg).getNextStartedActivity();
        assertEquals(ActivityQrCode.class.getName(), qrIntent.getComponent().getClassName());
        // The QR screen is built from that same intent, so any extras ActivityWifiCfg put in it
        // reach the scanner.
        ActivityController<ActivityQrCode> screen = Robolectric.buildActivity(ActivityQrCode.class, qrIntent).setup();
        ActivityQrCode qr = screen.get();
        // the preview's surface comes up and starts the camera; a pause that keeps the surface starts it again on resume
        SurfaceView preview = qr.findViewById(R.id.surfaceView);
        // Robolectric's fake holder does not fire its callbacks on its own, so each registered
        // callback is called by hand with the view's holder.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(preview.getHolder());
        // Once started, the CameraSource holds a Camera in one of its own fields. Finding one
        // there is how the test sees the camera running, both before and after the pause and
        // resume.
        assertNotNull(find(find(qr, CameraSource.class, 0), Camera.class, 0));
        screen.pause().resume();
        assertNotNull(find(find(qr, CameraSource.class, 0), Camera.class, 0));
        Detector.Processor<Barcode> processor = processorOf(qr);

        // A code that carries only raw text and no Wi-Fi part must leave the scanner open.
        Barcode text = new Barcode();
        text.rawValue = "hello";
        processor.receiveDetections(detections(text));
        assertFalse(qr.isFinishing());

        Barcode wifi = new Barcode();
        wifi.wifi = new Barcode.WiFi();
        wifi.wifi.ssid = "Layout";
        wifi.wifi.password = "secret123";
        processor.receiveDetections(detections(wifi));
        // The checks come only after the main looper is drained, so any work the scanner posts
        // there has run first.
        ShadowLooper.idleMainLooper();
        assertTrue(qr.isFinishing());
        // The scanned values come back on the settings screen that started the scan: the password
        // as the field's text, the SSID as the spinner's selected item.
        assertEquals("secret123", ((EditText) cfg.findViewById(R.id.txtWifiPassword)).getText().toString());
        assertEquals("Layout", ((Spinner) cfg.findViewById(R.id.wifiSSID)).getSelectedItem());
    }

    @Test
    public void aSettingAnsweredBeforeItsSendReturnsIsReported() {
        // The manager is started first so that getSession has a session to take the packet writer.
        // The writer answers every frame inside the write call itself, with a WIFI reply from a
        // 16-byte zero device id whose one-byte payload is 0.
        TcsManager.start(TcsProtocol.getVersionBytes(), "test");
        // the station's OK, handled before the send returns
        TcsManager.getSession().setPacketWriter(frame ->
                TcsManager.getSession().dispatchPacket(TcsProtocol.Command.WIFI, new byte[16], new byte[]{0}, 1));
        ActivityController<ActivityWifiCfg> window = Robolectric.buildActivity(ActivityWifiCfg.class).setup();
        ActivityWifiCfg cfg = window.get();
        // AP mode, an eight-character password, then Set. The reply dispatched during that click
        // must still show wifiChangeDone once the main looper has been drained.
        cfg.findViewById(R.id.wifi_mode_ap).performClick();
        ((EditText) cfg.findViewById(R.id.txtWifiPassword)).setText("abcdefgh");
        cfg.findViewById(R.id.btnSet).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(cfg.getString(R.string.wifiChangeDone), ((TextView) cfg.findViewById(R.id.wifiError)).getText().toString());
        // answers that come after the window is closed are taken without it
        window.pause().stop().destroy();
        // With the window destroyed, an answer of 0 and then one of 5 arrive with nothing left to
        // show them. The test passes as long as neither they nor the work they post to the main
        // looper throws.
        TcsManager.getSession().dispatchPacket(TcsProtocol.Command.WIFI, new byte[16], new byte[]{0}, 1);
        TcsManager.getSession().dispatchPacket(TcsProtocol.Command.WIFI, new byte[16], new byte[]{5}, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theFirstScanEmptiesTheListOnScreen() throws Exception {
        // Changing the Wi-Fi state and both location permissions are granted before the screen
        // starts, so its scan can run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityWifiCfg cfg = Robolectric.buildActivity(ActivityWifiCfg.class).setup().get();
        Spinner ssids = cfg.findViewById(R.id.wifiSSID);
        // the scan a second after the start finds no network: the spinner drops the placeholder with its list
        for (int i = 0; i < 500 && ssids.getAdapter().getCount() > 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Both the adapter's count and the spinner's own count are checked.
        assertEquals(0, ssids.getAdapter().getCount());
        assertEquals(0, ssids.getCount());
    }
}
