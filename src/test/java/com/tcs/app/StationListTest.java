/*
 * Checks the rules of the station list screen ActivityDevices in Robolectric: Wi-Fi scan results
 * with a built vendor element, mDNS services fed through ShadowNsdManager, stations remembered in
 * AppSettings, the DEMO entry and the drawer settings, help, and the permission and location
 * warnings. AsyncTask work is routed to a paused executor, so each test decides when the list's
 * background discovery runs. The static helpers row, click and grantAll are also used by
 * StationJobsTest. The static TcsManager device list is cleared through grantAll so that stations
 * from earlier tests don't show.
 */
package com.tcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.core.Device;
import app.core.TcsManager;
import app.ui.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScanResult;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A1 rules: access points of stations, remembered stations, DEMO, drawer settings, help, warnings. */
@RunWith(RobolectricTestRunner.class)
public class StationListTest {
    /** The background tasks that the list starts (mDNS discovery) run between the user's taps, as on Android, not in one. */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void backgroundBetweenTaps() {
        // Must run before any activity is built, so that the discovery task the list starts lands
        // in background.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    static void grantAll() {
        // Also grants the location and Wi-Fi permissions that the list checks, so that no
        // permission warning or request gets in the way.
        TcsManager.getDevices().clear();    // the list is static: stations of the tests before stay in it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.CHANGE_WIFI_STATE);
    }

    /**
     * Builds each row's view and reads its tcs_name; when no row matches it returns -1 minus the
     * row count, e.g. -4 for three rows, so every miss is negative.
     */
    static int row(ActivityDevices activity, String name) {
        ListView list = activity.findViewById(R.id.listTcs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tcs_name)).getText().toString());
            if (names.get(i).equals(name)) return i;
        }
        return -1 - names.size();
    }

    static void click(ActivityDevices activity, int row) {
        ListView list = activity.findViewById(R.id.listTcs);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Idles the main looper so that whatever the click posted, such as a window start or a
        // Wi-Fi join, has happened on return.
        ShadowLooper.idleMainLooper();
    }

    /** Vendor element of a station's access point: prefix, version, protocol, type, secure, UID, name. */
    static ScanResult.InformationElement vendorElement(boolean secure, String name, int protocol) {
        // "TCS-123456-65432" plus a one-digit protocol is 17 ASCII bytes, e.g. TCS-123456-654321
        // for protocol 1; only the first 17 bytes are copied.
        byte[] uid = ("TCS-123456-65432" + protocol).getBytes(StandardCharsets.US_ASCII);
        // The fixed part takes 29 bytes: the UID sits at 11 to 27 and the name length at 28, then
        // the name follows from 29, e.g. 33 bytes for "Hall".
        byte[] b = new byte[29 + name.length()];
        b[3] = 1; b[4] = 1; b[5] = 3; b[6] = 0; b[7] = (byte) protocol; b[8] = 0; b[9] = 7; b[10] = (byte) (secure ? 1 : 0);
        System.arraycopy(uid, 0, b, 11, 17);
        b[28] = (byte) name.length();
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, b, 29, name.length());
        // Wrapped as a vendor-specific element with id 0, as attached to a scan result.
        return new ScanResult.InformationElement(ScanResult.InformationElement.EID_VSA, 0, b);
    }

    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void accessPointsOfStationsAreListedAndJoined() {
        grantAll();
        List<ScanResult> scan = new ArrayList<>();
        // Two APs carry a vendor element and two don't; the one without and outside the station
        // naming is expected to stay off the list.
        scan.add(ShadowScanResult.newInstance("TCS-2 Wi-Fi 7", "aa:bb:cc:dd:ee:01", "[WPA2]", -40, 2412, false,
                Collections.singletonList(vendorElement(true, "Hall", 1))));
        scan.add(ShadowScanResult.newInstance("TCS-2 Wi-Fi 9", "aa:bb:cc:dd:ee:04", "[WPA2]", -40, 2412, false,
                Collections.singletonList(vendorElement(true, "Newer", 9))));
        scan.add(ShadowScanResult.newInstance("TCS-2 Wi-Fi 8", "aa:bb:cc:dd:ee:02", "[WPA2]", -40, 2412, false, Collections.emptyList()));
        scan.add(ShadowScanResult.newInstance("Home", "aa:bb:cc:dd:ee:03", "[WPA2]", -40, 2412, false, Collections.emptyList()));
        shadowOf(wifi()).setScanResults(scan);

        ActivityController<ActivityDevices> screen = Robolectric.buildActivity(ActivityDevices.class).setup();
        ActivityDevices activity = screen.get();
        // Runs the queued discovery task once, before the rows are checked.
        background.runAll();    // the mDNS discovery that the list started has registered by the user's tap
        ShadowLooper.idleMainLooper();

        // The vendor element names the station and gives its version; a plain AP keeps its SSID.
        int hall = row(activity, "Hall");
        assertTrue(hall >= 0);
        ListView list = activity.findViewById(R.id.listTcs);
        // The version text of the row comes only from the vendor element.
        assertEquals("ver. 1.3.0  pv 1.0", ((TextView) list.getAdapter().getView(hall, null, list).findViewById(R.id.tcs_version)).getText().toString());
        assertTrue(row(activity, "TCS-2 Wi-Fi 8 (AP)") >= 0);
        assertTrue(row(activity, "Home (AP)") < 0);

        // A secure station's AP is joined with the default password, and the network is remembered.
        click(activity, hall);
        // The secure station's AP is the first network configured, with the SSID quoted as
        // WifiConfiguration expects.
        WifiConfiguration joined = wifi().getConfiguredNetworks().get(0);
        assertEquals("\"TCS-2 Wi-Fi 7\"", joined.SSID);
        assertEquals("\"" + TcsManager.wifiPassword + "\"", joined.preSharedKey);
        assertEquals("aa:bb:cc:dd:ee:01", new AppSettings(activity).loadWifiList().get(0).address);

        // A station that speaks a newer protocol than the app only gets a warning.
        click(activity, row(activity, "Newer"));
        assertEquals(ActivityWait.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Still one configured network, so the newer-protocol station was not joined.
        assertEquals(1, wifi().getConfiguredNetworks().size());

        // Any other station's AP asks for its password first.
        click(activity, row(activity, "TCS-2 Wi-Fi 8 (AP)"));
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityWifiPassword.class.getName(), asked.getComponent().getClassName());
        ActivityWifiPassword password = Robolectric.buildActivity(ActivityWifiPassword.class, asked).setup().get();
        ((EditText) password.findViewById(R.id.txtPassword)).setText("secret99");
        password.findViewById(R.id.btnConnect).performClick();
        // The AP without a vendor element is joined as the second network, with the typed
        // password.
        assertEquals("\"secret99\"", wifi().getConfiguredNetworks().get(1).preSharedKey);
        assertTrue(password.isFinishing());

        // After the join the list goes on scanning: back from a window over it, a new station's AP is listed.
        scan.add(ShadowScanResult.newInstance("TCS-2 Wi-Fi 5", "aa:bb:cc:dd:ee:05", "[WPA2]", -40, 2412, false, Collections.emptyList()));
        shadowOf(wifi()).setScanResults(scan);
        // Pausing and resuming the screen leads it to read the new scan results; the one-second
        // idle lets delayed work run.
        screen.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(row(activity, "TCS-2 Wi-Fi 5 (AP)") >= 0);
    }

    /**
     * Builds a resolved-looking service of the type the list discovers, on loopback, with the UID
     * in the "u" attribute.
     */
    private static NsdServiceInfo station(String name, String uid) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_tcs._tcp.");
        info.setHost(InetAddress.getLoopbackAddress());
        info.setPort(12345);
        info.setAttribute("u", uid);
        return info;
    }

    /** Two stations found while the first is still being resolved are both resolved, in turn, and listed. */
    @Test
    public void stationsFoundTogetherAreBothListed() throws Exception {
        grantAll();
        ActivityDevices activity = Robolectric.buildActivity(ActivityDevices.class).setup().get();
        background.runAll();    // the mDNS discovery has registered
        ShadowNsdManager nsd = shadowOf(activity.getSystemService(NsdManager.class));
        // The first listener registered for "_tcs._tcp." is the list's discovery listener.
        NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners("_tcs._tcp.").get(0);
        NsdServiceInfo hall = station("Hall", "TCS-123456-000001"), yard = station("Yard", "TCS-123456-000002");
        discovery.onServiceFound(hall);
        // Both services are found before either is resolved, so the list has to handle a second
        // find during the first resolve.
        discovery.onServiceFound(yard);
        // removeResolveListener is private in ShadowNsdManager, so reflection reaches it.
        Method done = ShadowNsdManager.class.getDeclaredMethod("removeResolveListener", NsdManager.ResolveListener.class);
        done.setAccessible(true);
        for (NsdServiceInfo found : new NsdServiceInfo[]{hall, yard}) {
            // Yard is checked only after Hall's answer, so a resolve the list had queued has been
            // started by then; each service must have exactly one resolve listener.
            List<NsdManager.ResolveListener> asked = nsd.getResolveListeners(found);
            assertTrue(found.getServiceName() + " is resolved", asked != null && asked.size() == 1);
            done.invoke(nsd, asked.get(0));     // as the framework does before it answers
            // The service is passed back as its own resolved info.
            asked.get(0).onServiceResolved(found);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(row(activity, "Hall") >= 0);
        assertTrue(row(activity, "Yard") >= 0);
    }

    @Test
    public void rememberedStationDemoEntryHelpAndDrawer() {
        grantAll();
        Application app = RuntimeEnvironment.getApplication();
        Device remembered = new Device();
        remembered.name = "Cellar";
        remembered.setSecretKey("TCS-111111-222222".getBytes(StandardCharsets.US_ASCII));
        new AppSettings(app).saveDevice(remembered);

        ActivityDevices activity = Robolectric.buildActivity(ActivityDevices.class).setup().get();
        // Lets the list's posted loading of remembered stations finish before the rows are read.
        ShadowLooper.idleMainLooper();
        assertTrue(row(activity, "Cellar") >= 0);
        assertTrue(row(activity, "DEMO") >= 0);

        // The settings in the drawer: switching the DEMO entry off rebuilds the list without it.
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.AppToolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // After the idle, computeScroll settles the drawer's slide so that its visibility can be
        // read.
        drawer.computeScroll();
        // 3 is Gravity.LEFT, the side the drawer is expected to open from.
        assertTrue(drawer.isDrawerVisible(3));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frame_container) instanceof AppPreferencesFragment);
        // The preference is changed directly, and the list is expected to rebuild once the main
        // looper idles.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settingsAppAllowDemo", false).commit();
        ShadowLooper.idleMainLooper();
        assertTrue(row(activity, "DEMO") < 0);
        assertTrue(row(activity, "Cellar") >= 0);

        activity.findViewById(R.id.btnHelp).performClick();
        // Help is shown as a popup window, and with the permissions granted the warning stays
        // hidden.
        assertNotNull(shadowOf(app).getLatestPopupWindow());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutPermissionWarning).getVisibility());
    }

    @Test
    public void missingPermissionsAndLocationOffAreShown() throws Exception {
        // Without the reset, a wait window counted as shown by an earlier test would stop this
        // test's wait window from being started.
        StationJobsTest.closeWaitWindow();
        Application app = RuntimeEnvironment.getApplication();
        // Location mode 0 is LOCATION_MODE_OFF; together with grantAll never being called here,
        // both warnings are expected.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
        ActivityDevices activity = Robolectric.buildActivity(ActivityDevices.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutPermissionWarning).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutPositionOffWarning).getVisibility());
        // The list is also expected to start ActivityWait here.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityWait.class.getName(), asked.getComponent().getClassName());
    }
}
