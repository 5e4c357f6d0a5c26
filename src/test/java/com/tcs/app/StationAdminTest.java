/*
 * Exercises the command station tab's admin screens (settings, info, logs, firmware update and
 * Wi-Fi) against a StationStandIn that each test starts on its own port. connect() builds an admin
 * device for loopback, connects through ConnectionService, waits until init reports nothing
 * pending, asks for preferences and eight config blocks, and hosts a SettingsFragment. Tests tap
 * its buttons, catch the started intent with nextStarted and build that screen themselves, then
 * check the outcome in the station's private fields through stationField. Flows that end in a
 * restart are caught by blocking System.exit, and disconnect() rebuilds the static state a restart
 * clears so later tests can still start.
 */
package com.tcs.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import app.core.Device;
import app.core.TcsManager;
import app.core.TcsProtocol;
import app.ui.SettingsFragment;
import com.tcs.app.connection.ConnectionService;
import station.StationStandIn;

/** A19, A21-A23 and A25: the command station tab's screens in admin mode against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StationAdminTest {
    /**
     * JUnit creates a new instance for every test, so every test gets a fresh station.
     */
    private final StationStandIn station = new StationStandIn();
    private ConnectionService service;
    private Device device;
    private FragmentActivity host;
    private SettingsFragment tab;

    /** Connects as ActivityPassword and ActivityDevices.connectDevice do, then opens the command station tab. */
    @Before
    public void connect() throws Exception {
        int port = station.start(0);
        TcsManager.start(TcsProtocol.getVersionBytes(), "test-phone");
        device = new Device();
        device.name = "TCS Station";
        device.setType((byte) 7);
        device.setSecretKey("TCS-123456-654321".getBytes());
        device.setCipherIv("TCS2".getBytes());
        // With 2.1.0 the JMRI protocol tab is shown; a19 checks that it goes away with 1.2.99.
        device.setHardwareVersion(new byte[]{2, 1, 0});
        device.setAddress("127.0.0.1", Device.IpKind.TCS_IPv4_ETH, false);
        TcsManager.setAdminMode();
        device.setAdminKey(TcsProtocol.md5("1234"));
        TcsManager.getSession().setDevice(device);
        TcsManager.setSelectedDevice(device);
        boolean[] ready = {false};
        // ready becomes true only when init reports nothing pending, unlike StandInLink, which
        // goes on at the first callback.
        TcsManager.getSession().setInitListener(pending -> ready[0] = !pending);
        service = Robolectric.setupService(ConnectionService.class);
        ConnectionService.setConnectionParams("127.0.0.1", port);
        service.setOnChangedStateListener(connected -> {
            if (connected) TcsManager.getSession().sendDeviceInit();
        });
        service.startConnection();
        waitFor(() -> ready[0]);
        device.requestPreferences();
        // Requests config blocks 0 through 7, one call each.
        for (byte config = 0; config < 8; config++) TcsManager.getSession().sendGetConfig(config);
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // ActivityWait gets a current screen, and its waiting flag is reset so a dialog left from
        // an earlier test does not hold up this one.
        ActivityWait.setCurrentActivity(host);
        noDialogLeft();
        tab = new SettingsFragment();
        // commitNow adds the tab synchronously, so its view exists before the first button is
        // tapped.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
    }

    @After
    public void disconnect() throws Exception {
        // service stays null if connect failed before creating it.
        if (service != null) service.onDestroy();
        station.stop();
        // A restart clears TcsManager before the process exits; the next tests get the lists a new process has.
        for (String list : new String[]{"devices", "trains", "accessories", "sensors", "nodes"}) {
            // Each static list a restart left null gets a new empty ArrayList, as a fresh process
            // would have.
            Field f = TcsManager.class.getDeclaredField(list);
            f.setAccessible(true);
            if (f.get(null) == null) f.set(null, new java.util.ArrayList<>());
        }
        // A restart may also drop the session, so a new one is started for the following tests.
        if (TcsManager.getSession() == null) TcsManager.start(TcsProtocol.getVersionBytes(), "test-phone");
        noDialogLeft();
    }

    /** A dialog asked for but never created (no system here creates it) would block the next ones, as in no new process. */
    static void noDialogLeft() throws ReflectiveOperationException {
        // The private static flag is cleared by reflection.
        Field waiting = ActivityWait.class.getDeclaredField("waiting");
        waiting.setAccessible(true);
        waiting.set(null, false);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks first, then sleeps and idles, for up to 500 rounds of 20 ms; the final assertion
        // fails if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Reads a private field of the station so tests can see what it stored; a missing field
     * becomes a test failure.
     */
    private static Object stationField(StationStandIn station, String name) {
        try {
            Field f = StationStandIn.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(station);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent nextStarted(Class<?> type) throws InterruptedException {
        return nextStarted(i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()));
    }

    /** Waits for the app to start it: a reply may start it from the connection thread. */
    private static Intent nextStarted(java.util.function.Predicate<Intent> wanted) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains started activities until one matches; intents that do not match are taken off
            // the queue and dropped.
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (wanted.test(i)) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps a button of the command station tab and starts the screen it opens. */
    private <T extends Activity> T open(int button, Class<T> type) throws InterruptedException {
        // The tab's button starts the screen through the app, and the test builds it from that
        // same intent, so its extras are the ones the app set.
        tab.getView().findViewById(button).performClick();
        return Robolectric.buildActivity(type, nextStarted(type)).setup().get();
    }

    /** A restart ends in AppSettings.restartToDevices, which opens the station list and exits the process. */
    private static void expectRestart(View button) throws InterruptedException {
        // A SecurityManager that allows everything except exit turns System.exit into an exception
        // carrying the status, so the test sees exit 0 instead of the JVM stopping.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            button.performClick();
            // 600 ms of main-looper time lets delayed restart steps run; reaching fail means exit
            // was never called.
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            fail("no restart");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // The manager is removed in every case, so no later test has its exit blocked.
            System.setSecurityManager(null);
        }
        // The station list must have been started before the exit.
        nextStarted(ActivityDevices.class);
    }

    private static PreferenceFragmentCompat shown(ActivityStationSettings settings) {
        // Idling first lets the fragment transaction from the protocol button run before the
        // fragment is looked up.
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void a19StationSettingsAreSentAndReadBack() throws Exception {
        // Waits until the sensor setting reads "-----", the same value the test later sets to mark
        // it as cleared.
        waitFor(() -> device.getXnetSensors().equals("-----"));
        ActivityStationSettings settings = open(R.id.btnSettings, ActivityStationSettings.class);
        ((EditTextPreference) shown(settings).findPreference("settingsTcsName")).setText("Layout");
        // Setting the preference sends the name, confirmed in the station's own name field.
        waitFor(() -> "Layout".equals(stationField(station, "name")));

        settings.findViewById(R.id.proto_dcc).performClick();
        ((ListPreference) shown(settings).findPreference("settingsTcsCutDelayMs")).setValue("100");
        // The cut delay counts as applied once device.getCurrent() reaches 100.
        waitFor(() -> device.getCurrent() == 100);
        ((ListPreference) shown(settings).findPreference("settingsTcsVoltage")).setValue("18");
        waitFor(() -> stationField(station, "dccVoltage").equals(18));

        // The sensor bus chosen in the list comes back from the station as the same list value.
        settings.findViewById(R.id.proto_xnet).performClick();
        ListPreference sensors = shown(settings).findPreference("settingsTcsXnetSensors");
        assertTrue(sensors.isEnabled() == device.isXnetEnabled());
        sensors.setValue("RS-BUS");
        // The station stores the choice under preference key 9; the local value is then blanked
        // and preferences requested again, so RS-BUS can only come from the station's reply.
        waitFor(() -> ((java.util.Map<?, ?>) stationField(station, "preferences")).containsKey(9));
        device.setXnetSensors("-----", false);
        device.requestPreferences();
        waitFor(() -> !device.getXnetSensors().equals("-----"));
        assertEquals("RS-BUS", device.getXnetSensors());
        // A reopened screen must show the stored values: RS-BUS as the list value and 100 as the
        // summary "100 ms".
        settings = open(R.id.btnSettings, ActivityStationSettings.class);
        settings.findViewById(R.id.proto_xnet).performClick();
        assertEquals("RS-BUS", ((ListPreference) shown(settings).findPreference("settingsTcsXnetSensors")).getValue());
        settings.findViewById(R.id.proto_dcc).performClick();
        assertEquals("100 ms", shown(settings).findPreference("settingsTcsCutDelayMs").getSummary().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.proto_jmri).getVisibility());
        device.setHardwareVersion(new byte[]{1, 2, 99});     // JMRI comes with 1.3.0
        settings = open(R.id.btnSettings, ActivityStationSettings.class);
        assertEquals(View.GONE, settings.findViewById(R.id.proto_jmri).getVisibility());
        // Restored to 2.1.0 so the PIN step runs with the version connect() set.
        device.setHardwareVersion(new byte[]{2, 1, 0});

        // A new admin PIN offers the restart, which returns to the station list.
        ((EditTextPreference) shown(settings).findPreference("settingsTcsPass")).setText("4321");
        // Once the station holds the new PIN, the app starts ActivityWait, whose OK button leads
        // to the restart.
        waitFor(() -> "4321".equals(stationField(station, "pin")));
        ActivityWait wait = Robolectric.buildActivity(ActivityWait.class, nextStarted(ActivityWait.class)).setup().get();
        expectRestart(wait.findViewById(R.id.btnOk));
    }

    /** Turns a protocol on in the settings and opens them again: its sensors and CV options follow the switch. */
    private void optionsFollowTheSwitch(int protocol, String on, String sensors, String allowCv) throws InterruptedException {
        // Opened twice: first to switch the protocol on, then anew so the enabled state is read
        // back from the stored setting rather than from the screen that changed it.
        ActivityStationSettings settings = open(R.id.btnSettings, ActivityStationSettings.class);
        settings.findViewById(protocol).performClick();
        ((SwitchPreferenceCompat) shown(settings).findPreference(on)).setChecked(true);
        settings = open(R.id.btnSettings, ActivityStationSettings.class);
        settings.findViewById(protocol).performClick();
        assertTrue(shown(settings).findPreference(sensors).isEnabled());
        assertTrue(shown(settings).findPreference(allowCv).isEnabled());
    }

    @Test
    public void a19JmriOptionsFollowTheSwitch() throws Exception {
        optionsFollowTheSwitch(R.id.proto_jmri, "settingsTcsJMRIEn", "settingsTcsJMRISensors", "settingsTcsJMRIAllowCV");
    }

    @Test
    public void a19LocoNetOptionsFollowTheSwitch() throws Exception {
        optionsFollowTheSwitch(R.id.proto_ln, "settingsTcsLnEn", "settingsTcsLnSensors", "settingsTcsLnAllowCV");
    }

    @Test
    public void a21InfoShowsTheStation() throws Exception {
        ActivityInfo info = open(R.id.btnAbout, ActivityInfo.class);
        String text = ((TextView) info.findViewById(R.id.txtAboutTcs)).getText().toString();
        // The info text must hold the device name, hardware version and loopback address that
        // connect() set, and 0V.
        for (String part : new String[]{"TCS Station", "2.1.0", "127.0.0.1", "TCS-123456-654321", "0V"})
            assertTrue(part + " in " + text, text.contains(part));
        assertTrue(((TextView) info.findViewById(R.id.textH1About)).getText().toString().endsWith("TCS-2"));
        // with no station selected the screen opens empty; with the lists a restart cleared, the details close
        TcsManager.setSelectedDevice(null);
        assertEquals("", ((TextView) Robolectric.buildActivity(ActivityInfo.class).setup().get().findViewById(R.id.txtAboutTcs)).getText().toString());
        TcsManager.clear();
        assertTrue(Robolectric.buildActivity(ActivityDeviceInfo.class, new Intent().putExtra("TCS_position", 0)).setup().get().isFinishing());
    }

    @Test
    public void a22LogsAreEnabledDownloadedZippedAndShared() throws Exception {
        ActivityLogFiles logs = open(R.id.btnLogFiles, ActivityLogFiles.class);
        assertEquals(View.VISIBLE, logs.findViewById(R.id.btnEnable).getVisibility());
        // Enabling logs marks preferences pending on the device and starts ActivityWait, which is
        // built so the flow can finish.
        logs.findViewById(R.id.btnEnable).performClick();
        waitFor(device::isPendingPreferences);
        Robolectric.buildActivity(ActivityWait.class, nextStarted(ActivityWait.class)).setup();

        logs = open(R.id.btnLogFiles, ActivityLogFiles.class);
        View download = logs.findViewById(R.id.btnDownload);
        // The download button is waited for rather than assumed visible, and after the click the
        // screen is expected to finish.
        waitFor(() -> download.getVisibility() == View.VISIBLE);
        download.performClick();
        ActivityLogFiles screen = logs;
        waitFor(screen::isFinishing);
        // Sharing goes through a chooser wrapping an ACTION_SEND of application/zip; exactly one
        // zip must exist in the Logs folder, holding Log_1.log with the station's start line.
        Intent chooser = nextStarted(i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        File[] zips = logs.getExternalFilesDir("Logs").listFiles((dir, name) -> name.endsWith(".zip"));
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            assertTrue(new String(zip.getInputStream(zip.getEntry("Log_1.log")).readAllBytes()).contains("TCS Station started"));
        }

        // an archive that cannot be written (here a folder holds its name) keeps the logs and shares nothing
        assertTrue(zips[0].delete() && zips[0].mkdir());
        ActivityLogFiles again = open(R.id.btnLogFiles, ActivityLogFiles.class);
        View retry = again.findViewById(R.id.btnDownload);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        retry.performClick();
        TextView error = again.findViewById(R.id.textError);
        // The error appears after the failed write, and the screen must stay open.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(again.getString(R.string.textErrorLogZip), error.getText().toString());
        assertFalse(again.isFinishing());
        // The logs remain in the folder named after the zip without its extension.
        assertTrue(new File(zips[0].getPath().replace(".zip", ""), "Log_1.log").exists());
    }

    @Test
    public void a23FirmwareIsUploadedCheckedAndRestarted() throws Exception {
        // In admin mode the tabs screen opens the update by itself when the assets hold a newer firmware.
        Robolectric.buildActivity(ActivityTabsFragment.class).setup();
        // Takes the update screen the tabs started off the queue, so the next nextStarted finds
        // the one the tab button opens.
        nextStarted(ActivityFwUpdate.class);
        ActivityFwUpdate update = open(R.id.btnUpdate, ActivityFwUpdate.class);
        // The screen must name the firmware version 99.0.0 and show the More button.
        assertTrue(((TextView) update.findViewById(R.id.txtCheckUpdate)).getText().toString().contains("99.0.0"));
        assertEquals(View.VISIBLE, update.findViewById(R.id.btnMore).getVisibility());
        update.findViewById(R.id.btnUpdate).performClick();
        View restart = update.findViewById(R.id.btnRestart);
        // Restart appears once the upload and check are done, with the error row left hidden.
        waitFor(() -> restart.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, update.findViewById(R.id.tableRowError).getVisibility());
        expectRestart(restart);

        // A demo station gets the demo refusal.
        device.setVersionCheckDisabled(true);
        // Selected again before an update screen is built with no intent.
        TcsManager.setSelectedDevice(device);
        update = Robolectric.buildActivity(ActivityFwUpdate.class).setup().get();
        assertEquals(update.getString(R.string.fwUpdDemo), ((TextView) update.findViewById(R.id.textError)).getText().toString());
    }

    @Test
    public void a25WifiModesAreSentAndKept() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE);
        // Location and Wi-Fi permissions are granted before the screen opens, so its scan is not
        // held up by a permission request.
        ActivityWifiCfg wifi = open(R.id.btnWiFiSettings, ActivityWifiCfg.class);
        EditText password = wifi.findViewById(R.id.txtWifiPassword);
        TextView status = wifi.findViewById(R.id.wifiError);
        View set = wifi.findViewById(R.id.btnSet);

        wifi.findViewById(R.id.wifi_mode_ap).performClick();
        password.setText("short");
        set.performClick();
        // "short" has 5 characters, under the minimum of 8, so the phone shows the error and the
        // station's wifiMode stays 3.
        assertEquals(wifi.getString(R.string.wifiErrorPassLess8), status.getText().toString());
        assertEquals(3, stationField(station, "wifiMode"));
        password.setText("abcdefgh");
        set.performClick();
        // Eight characters pass, and the station then holds the password.
        waitFor(() -> wifi.getString(R.string.wifiChangeDone).equals(status.getText().toString()));
        assertEquals("abcdefgh", stationField(station, "wifiPassword"));

        // Client mode takes its SSID from WifiController's scan.
        waitFor(() -> stationField(station, "wifiMode").equals(0) && scanRan(wifi));
        // One WPA2 network named Layout goes into the shadow WifiManager; the broadcast tells the
        // screen that results are ready.
        ScanResult network = new ScanResult();
        network.SSID = "Layout";
        network.BSSID = "02:00:00:00:00:01";
        network.capabilities = "[WPA2-PSK-CCMP]";
        network.informationElements = new ScanResult.InformationElement[0];
        WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        shadowOf(manager).setScanResults(List.of(network));
        wifi.findViewById(R.id.wifi_mode_client).performClick();
        wifi.findViewById(R.id.btnWifiRefresh).performClick();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();
        password.setText("layout123");
        set.performClick();
        waitFor(() -> "Layout".equals(stationField(station, "wifiSsid")));
        // Client mode shows on the station as mode 1.
        assertEquals(1, stationField(station, "wifiMode"));

        // Disable must set mode 2 and default mode 3, each waited for in turn before the restart.
        wifi.findViewById(R.id.wifi_mode_disable).performClick();
        set.performClick();
        waitFor(() -> stationField(station, "wifiMode").equals(2));
        wifi.findViewById(R.id.wifi_mode_default).performClick();
        set.performClick();
        waitFor(() -> stationField(station, "wifiMode").equals(3));
        expectRestart(wifi.findViewById(R.id.btnRestart));
    }

    /** The first scan runs 1 s after the screen starts, on a timer. */
    private static boolean scanRan(ActivityWifiCfg wifi) {
        try {
            Field timer = ActivityWifiCfg.class.getDeclaredField("scanTimer");
            timer.setAccessible(true);
            return timer.get(wifi) == null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
