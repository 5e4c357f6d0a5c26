/*
 * Drives the app's station jobs end to end against a StationStandIn server that the tests start on
 * the loopback interface, on a random multicast port and with a given version. startStation sets
 * up shared static state: system properties, the TcsManager device list, the legacy-discovery
 * preference and the ConnectionService binding. The tests then go from the list screen to the
 * password, wait, error and tabs windows, and catch each window through the started-activity queue
 * in started. await idles the main looper between polls, so the answers that background threads
 * post to the main thread get delivered. stop undoes the static state after each test, because
 * TcsManager, ActivityPassword and ActivityWait keep it across tests in the same JVM.
 */
package com.tcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.core.Device;
import app.core.ErrorHandler;
import app.core.TcsManager;
import app.ui.AppSettings;

import com.tcs.app.connection.ConnectionService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import station.StationStandIn;

/** A1-A3 against the station stand-in: legacy discovery on loopback, PIN and session, station details. */
@RunWith(RobolectricTestRunner.class)
public class StationJobsTest {
    /**
     * Shared by startStation, the tests and stop; stop is the only place that ends it.
     */
    static StationStandIn station;
    static ConnectionService service;

    /** Starts the stand-in of the given version, answering DISCOVER on loopback, as the README's command does. */
    static void startStation(String version) throws Exception {
        System.setProperty("tcs.multicast.interface", "lo");
        // Gives a port from 20000 to 39999, so a socket left over from an earlier test is unlikely
        // to share the port.
        System.setProperty("tcs.multicast.port", String.valueOf(20000 + (int) (Math.random() * 20000)));
        System.setProperty("station.version", version);
        // TcsManager is started only while getLogger returns null, so later tests in the same JVM
        // reuse the running manager.
        if (TcsManager.getLogger() == null) TcsManager.start(app.core.TcsProtocol.getVersionBytes(), "station");
        TcsManager.getDevices().clear();     // the list is static: a station of the test before stays active
        station = new StationStandIn();
        // start(0) returns the port the server listens on, and that port is published as
        // station.port for the server and the app to read.
        System.setProperty("station.port", String.valueOf(station.start(0)));
        // answerDiscover runs on its own thread so that startStation can go on; the thread is a
        // daemon so that it never keeps the JVM alive after the tests.
        Thread discover = new Thread(() -> {
            try {
                station.answerDiscover();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        discover.setDaemon(true);
        discover.start();
        Application app = RuntimeEnvironment.getApplication();
        // Committed rather than applied, so the list screen built right after this reads legacy
        // discovery as on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settingsAppDiscoveryLegacy", true).commit();
        // Also clears the static device list a second time, after the server has started.
        StationListTest.grantAll();
        // the host's part: Android creates ConnectionService and binds it to whoever asks
        service = Robolectric.setupService(ConnectionService.class);
        // Makes the app's bindService for ConnectionService get this very instance's binder, so
        // the tests and the app share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionService.class), service.onBind(null));
    }

    /**
     * Polls at most 1500 times with 20 ms sleeps, about 30 s, and idles the main looper before
     * each check so that posted callbacks run; on timeout the test fails.
     */
    static void await(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("no answer from the stand-in");
    }

    /** Waits for the app to start the activity of that class and returns its intent. */
    static Intent started(Class<?> cls) throws InterruptedException {
        // A one-element array, because the lambda can only write to an effectively final variable.
        Intent[] found = new Intent[1];
        await(() -> {
            // Drains the whole started-activity queue, so intents of other classes are dropped
            // and, when several match, the last one wins; callers must ask for windows in the
            // order the app opens them.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Builds and resumes the list screen, then waits until the server's row "TCS Station" is
     * shown.
     */
    static ActivityDevices listWithStandIn() throws InterruptedException {
        ActivityDevices activity = Robolectric.buildActivity(ActivityDevices.class).setup().get();
        await(() -> StationListTest.row(activity, "TCS Station") >= 0);
        return activity;
    }

    /**
     * Needs a PIN of at least four characters, because each field gets pin.substring(i, i + 1); a
     * shorter PIN throws.
     */
    static void typePin(Activity password, String pin) {
        int[] ids = {R.id.txtPassword_1, R.id.txtPassword_2, R.id.txtPassword_3, R.id.txtPassword_4};
        for (int i = 0; i < 4; i++) {
            EditText field = password.findViewById(ids[i]);
            // the field the user types in (Robolectric's Activity reports focus only when told)
            shadowOf(password).setCurrentFocus(field);
            // Focus is set before the text so that the password screen's per-field handling sees
            // the field being typed in.
            field.setText(pin.substring(i, i + 1));
        }
    }

    /**
     * Destroys the service before stopping the server, then clears the properties so that the next
     * startStation sets them fresh.
     */
    @After
    public void stop() throws Exception {
        if (service != null) service.onDestroy();
        if (station != null) station.stop();
        for (String setting : new String[]{"station.version", "station.port", "tcs.multicast.port", "tcs.multicast.interface"})
            System.clearProperty(setting);      // the JVM's settings outlive the test
        // the closed session reaches the app's static state late; let it land before the next test
        for (int i = 0; i < 100 && TcsManager.getSelectedDevice() != null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // After at most 100 tries, about 2 s, the selected device is cleared anyway so that the
        // next test starts with none.
        TcsManager.setSelectedDevice(null);
        app.ui.AppState.setConnection(null);
        ActivityPassword.isActive = false;      // Robolectric does not destroy a finished activity
        closeWaitWindow();
    }

    /** A wait window whose intent a test only read was never created: ActivityWait still counts it as shown. */
    static void closeWaitWindow() throws Exception {
        // ActivityWait.waiting is a private static field, so it is reset through reflection.
        java.lang.reflect.Field waiting = ActivityWait.class.getDeclaredField("waiting");
        waiting.setAccessible(true);
        waiting.set(null, false);
    }

    @Test
    public void a1LegacyDiscoveryShowsTheStandIn() throws Exception {
        startStation("0.4.16");
        ActivityDevices activity = listWithStandIn();
        // a later answer reaches the list that the screen shows on the main thread only
        TcsManager.getDevices().clear();
        TcsManager.getSession().sendDiscover();
        // The answer arrives during this sleep, but its update is posted to the main thread, which
        // nothing idles here; the list therefore still reads empty.
        Thread.sleep(1000);
        assertTrue(TcsManager.getDevices().isEmpty());
        // await idles the main looper, which delivers the posted update and brings the row back.
        await(() -> StationListTest.row(activity, "TCS Station") >= 0);
        Device found = TcsManager.getDevices().get(StationListTest.row(activity, "TCS Station"));
        // The server answers on loopback, so the device's address is 127.0.0.1.
        assertEquals("127.0.0.1", found.getAddress());
        assertTrue(found.isInitialized());
    }

    @Test
    public void a2PinOpensTheSessionAndTheTabs() throws Exception {
        startStation("0.4.16");
        ActivityDevices activity = listWithStandIn();
        StationListTest.click(activity, StationListTest.row(activity, "TCS Station"));
        // The PIN screen is built from the very intent that the click started, so it gets the
        // extras the list put in it.
        Activity password = Robolectric.buildActivity(ActivityPassword.class, started(ActivityPassword.class)).setup().get();
        typePin(password, "1234");
        started(ActivityTabsFragment.class);
        Device device = TcsManager.getSelectedDevice();
        assertTrue(device.isActive());
        // the admin login remembers the station in the file "TCS"
        assertTrue(new AppSettings(activity).loadDevices().contains(device));
        // After a successful login the list screen finishes itself.
        assertTrue(activity.isFinishing());
    }

    /** The host's part when the app stops its connection: Android ends the stopped service that nothing binds. */
    static void hostEndsStoppedService() throws InterruptedException {
        // Waits until the app has called stopService, then plays the host by calling onDestroy,
        // which Robolectric would not do by itself.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
        service.onDestroy();
    }

    @Test
    public void a2WrongPinShowsTheErrorAndTheRightOneConnects() throws Exception {
        startStation("0.4.16");
        ActivityDevices activity = listWithStandIn();
        StationListTest.click(activity, StationListTest.row(activity, "TCS Station"));
        ActivityController<ActivityPassword> window = Robolectric.buildActivity(ActivityPassword.class, started(ActivityPassword.class)).setup();
        ActivityPassword password = window.get();
        // a digit in the fourth field alone asks for the whole PIN and leaves the fields open
        EditText last = password.findViewById(R.id.txtPassword_4);
        shadowOf(password).setCurrentFocus(last);
        last.setText("9");
        // Only the fourth field was filled, so the screen sets errorNoPassword on it instead of
        // sending a PIN.
        assertEquals(password.getString(R.string.errorNoPassword), last.getError().toString());
        // The first field stays enabled, which shows that nothing was sent.
        assertTrue(password.findViewById(R.id.txtPassword_1).isEnabled());
        last.setText("");
        // one delete in the empty third field clears the second only
        for (int id : new int[]{R.id.txtPassword_1, R.id.txtPassword_2}) {
            shadowOf(password).setCurrentFocus(password.findViewById(id));
            ((EditText) password.findViewById(id)).setText(id == R.id.txtPassword_1 ? "1" : "2");
        }
        EditText third = password.findViewById(R.id.txtPassword_3);
        shadowOf(password).setCurrentFocus(third);
        // Only the key-down goes to the empty third field; the screen may move focus in response,
        // so the key-up is sent to whatever field is focused afterwards.
        third.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // the key-up goes to the field that has the focus by then
        View focused = password.getWindow().getDecorView().findFocus();
        shadowOf(password).setCurrentFocus(focused);
        focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        // The delete removed "2" from the second field and kept "1" in the first, so one press
        // clears one field only.
        assertEquals("", ((EditText) password.findViewById(R.id.txtPassword_2)).getText().toString());
        assertEquals("1", ((EditText) password.findViewById(R.id.txtPassword_1)).getText().toString());

        typePin(password, "9999");
        // the station refuses the PIN in words the phone can read, and hangs up: the app remembers nothing
        assertEquals(28, started(ActivityError.class).getIntExtra("error", -1));
        // The refusal both clears the selected device and finishes the PIN screen; the test waits
        // for both.
        await(() -> TcsManager.getSelectedDevice() == null && password.isFinishing());
        // The finished PIN screen is taken through its lifecycle to destroy, so it releases
        // whatever it holds before the service is ended.
        window.pause().stop().destroy();
        hostEndsStoppedService();
        // loadDevices returns null here, as nothing was ever saved for this station.
        assertEquals(null, new AppSettings(activity).loadDevices());

        // the next tap asks for the PIN again, and the right one opens the tabs
        StationListTest.click(activity, StationListTest.row(activity, "TCS Station"));
        typePin(Robolectric.buildActivity(ActivityPassword.class, started(ActivityPassword.class)).setup().get(), "1234");
        started(ActivityTabsFragment.class);
    }

    static Intent longPress(ActivityDevices activity, int row) {
        ListView list = activity.findViewById(R.id.listTcs);
        // Calls the long-click listener directly with a freshly built row view, then returns the
        // intent of the window it opened, or null if none.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void a3DetailsForgetAndUserLogin() throws Exception {
        Device remembered = new Device();
        remembered.name = "Cellar";
        // The remembered station is saved before the list opens, so the list reads it from
        // AppSettings along with the discovered server.
        remembered.setSecretKey("TCS-111111-222222".getBytes());
        new AppSettings(RuntimeEnvironment.getApplication()).saveDevice(remembered);
        startStation("0.4.16");
        ActivityDevices activity = listWithStandIn();

        // a remembered station is forgotten
        ActivityDeviceInfo info = Robolectric.buildActivity(ActivityDeviceInfo.class, longPress(activity, StationListTest.row(activity, "Cellar"))).setup().get();
        // btnRemove is shown for a remembered station, and a click deletes it from the saved list
        // and from the screen.
        info.findViewById(R.id.btnRemove).performClick();
        assertTrue(new AppSettings(activity).loadDevices().isEmpty());
        assertTrue(StationListTest.row(activity, "Cellar") < 0);

        // the stand-in's details; below 1.3.0 a user logs in without a PIN and guests are refused
        info = Robolectric.buildActivity(ActivityDeviceInfo.class, longPress(activity, StationListTest.row(activity, "TCS Station"))).setup().get();
        assertTrue(((TextView) info.findViewById(R.id.txtInfo)).getText().toString().contains("TCS-123456-654321"));
        // The discovered server isn't remembered, so btnRemove is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.btnRemove).getVisibility());
        assertFalse(info.findViewById(R.id.btnLogAsGuest).isEnabled());
        info.findViewById(R.id.btnLogAsUser).performClick();
        // the station holds the phone until its owner approves it
        started(ActivityWait.class);
        // TcsManager.getMode is expected to be 2 while the window waits for approval.
        assertEquals(2, TcsManager.getMode());
        // Sends the server's console command; the app reaches the tabs only after this.
        station.command("allow 1");
        started(ActivityTabsFragment.class);
        // The tabs open while the selected device still reports isConnected false.
        assertFalse(TcsManager.getSelectedDevice().isConnected());
    }

    @Test
    public void a3RefusedOrCancelledUserLoginEndsAtTheList() throws Exception {
        startStation("0.4.16");
        // The controller is kept so that the list can be paused and resumed around each wait
        // window.
        ActivityController<ActivityDevices> list = Robolectric.buildActivity(ActivityDevices.class).setup();
        ActivityDevices activity = list.get();
        await(() -> StationListTest.row(activity, "TCS Station") >= 0);

        // the station's owner refuses the phone: its error, and the list without the wait window
        Robolectric.buildActivity(ActivityDeviceInfo.class, longPress(activity, StationListTest.row(activity, "TCS Station"))).setup().get()
                .findViewById(R.id.btnLogAsUser).performClick();
        // The wait window is built from its started intent so that isFinishing can be checked on
        // it later.
        ActivityWait wait = Robolectric.buildActivity(ActivityWait.class, started(ActivityWait.class)).setup().get();
        list.pause();       // the wait window covers the list
        station.command("deny 1");
        // The refusal arrives as an ActivityError whose "error" extra is TCS_ERR_NO_PERM's code.
        assertEquals(ErrorHandler.ErrorCode.TCS_ERR_NO_PERM.getCode(), started(ActivityError.class).getIntExtra("error", -1));
        await(() -> TcsManager.getSelectedDevice() == null && wait.isFinishing());
        hostEndsStoppedService();
        // Resuming the list after the service has ended leaves it ready for the next login.
        list.resume();

        // back on the wait window stops the connection, and an admin PIN then opens the tabs
        Robolectric.buildActivity(ActivityDeviceInfo.class, longPress(activity, StationListTest.row(activity, "TCS Station"))).setup().get()
                .findViewById(R.id.btnLogAsUser).performClick();
        ActivityWait cancelled = Robolectric.buildActivity(ActivityWait.class, started(ActivityWait.class)).setup().get();
        list.pause();
        // Back on the wait window is what stops the connection here; hostEndsStoppedService then
        // waits for the app's stopService.
        cancelled.onBackPressed();
        hostEndsStoppedService();
        await(() -> TcsManager.getSelectedDevice() == null && cancelled.isFinishing());
        list.resume();
        // The second attempt starts from a plain row tap, so the PIN path still works after a
        // cancelled user login.
        StationListTest.click(activity, StationListTest.row(activity, "TCS Station"));
        typePin(Robolectric.buildActivity(ActivityPassword.class, started(ActivityPassword.class)).setup().get(), "1234");
        started(ActivityTabsFragment.class);
    }
}
