/*
 * Joins the app's TcsManager session to a StationStandIn on a loopback port, with the app's lists
 * emptied and an admin device selected, and offers the polling and UI helpers the tests share. The
 * constructor blocks until the session's init listener fires, so tests may send commands as soon
 * as it returns. close() destroys the ConnectionService and stops the station, so each instance
 * serves exactly one test.
 */
package com.tcs.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.tcs.app.connection.ConnectionService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.core.Device;
import app.core.Locomotive;
import app.core.TcsManager;
import app.core.TcsProtocol;
import app.ui.AppState;
import station.StationStandIn;

/**
 * Test helper: starts the station stand-in and joins the app's session to it as ActivityPassword,
 * connectDevice and ConnectionService do, logged in as admin with the stand-in's default PIN.
 */
final class StandInLink {
    /**
     * Tests send commands to it directly, as SensorsTest does to change sensor states.
     */
    final StationStandIn station = new StationStandIn();
    private final ConnectionService service;

    StandInLink() throws Exception {
        // Port 0 lets the station pick a free port, which is then handed to ConnectionService.
        int port = station.start(0);
        TcsManager.start(TcsProtocol.getVersionBytes(), "test-phone");
        // TcsManager's lists are static and outlive a test, so they are emptied before connecting.
        TcsManager.getAccessories().clear();
        TcsManager.getSensors().clear();
        TcsManager.getSwitches().clear();
        TcsManager.getTrains().clear();
        Device device = new Device();
        device.name = "TCS Station";
        device.setType((byte) 7);
        device.setSecretKey("TCS-123456-654321".getBytes());
        device.setCipherIv("TCS2".getBytes());
        device.setHardwareVersion(new byte[]{2, 3, 0});
        device.setAdminKey(TcsProtocol.md5("1234"));
        TcsManager.setAdminMode();
        TcsManager.getSession().setDevice(device);
        TcsManager.setSelectedDevice(device);
        // as ActivityDevices does before it connects and opens the tabs: the station's first status reaches the controller
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity plays the launcher, giving TcsController a context and ActivityWait a
        // current screen.
        ActivityWait.setCurrentActivity(launcher);
        TcsController controller = new TcsController(launcher);
        controller.registerStatusCallback();
        AppState.setController(controller);
        CountDownLatch ready = new CountDownLatch(1);
        // The latch opens on the first init callback, whatever its pending flag says; the
        // constructor fails if that takes longer than 10 s.
        TcsManager.getSession().setInitListener(pending -> ready.countDown());
        service = Robolectric.setupService(ConnectionService.class);
        ConnectionService.setConnectionParams("127.0.0.1", port);
        // Init is sent only once the connection reports that it is up.
        service.setOnChangedStateListener(connected -> {
            if (connected) TcsManager.getSession().sendDeviceInit();
        });
        service.startConnection();
        assertTrue(ready.await(10, TimeUnit.SECONDS));
    }

    /** Runs the main looper until the replies have made cond true. */
    static void await(BooleanSupplier cond) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s, before failing; the looper is idled before each
        // check so main-thread callbacks posted by replies have already run.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("no reply from the stand-in");
    }

    /** Holds a finger on the view past the long-press time, then lifts it, as a user's long press does. */
    static void holdAndRelease(View v) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the main looper by the long-press plus tap timeout lets the pending long-press
        // callback fire before the finger lifts.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout(), TimeUnit.MILLISECONDS);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Empties the trains tab's list and stores two trains on the stand-in: Steam (3) and Diesel (4). */
    static void addTwoTrains(int dieselSpeedSteps) throws Exception {
        // The trains list is a static field of TrainsFragment, reached by reflection and emptied
        // so no trains from an earlier test remain in it.
        Field f = TrainsFragment.class.getDeclaredField("trains");
        f.setAccessible(true);
        ((List<?>) f.get(null)).clear();
        TcsManager.getSession().sendTrainAdd(new Locomotive("Steam", 3, 128, 1, 5, 0));
        TcsManager.getSession().sendTrainAdd(new Locomotive("Diesel", 4, dieselSpeedSteps, 2, 5, 0));
    }

    /** As when Android brings a screen back in a new process: no session and no station selected. */
    static void processRestarted() throws Exception {
        // Nulls the static session field, so the screen under test must cope without one.
        Field session = TcsManager.class.getDeclaredField("session");
        session.setAccessible(true);
        session.set(null, null);
        TcsManager.setSelectedDevice(null);
    }

    void close() throws Exception {
        service.onDestroy();
        station.stop();
    }
}
