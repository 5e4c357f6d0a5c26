/*
 * Checks UpdateChecker against a TemplateServer, whose update URL is given in the system property
 * tcs.updates and whose offered version in tcs.updates.version. check runs one lookup and polls
 * the checker's private checking flag, idling the main looper between sleeps so results posted to
 * it reach the listener. The second test goes through ActivityDevices, holding background tasks in
 * a paused executor so the failing first check and the Wi-Fi retry run at chosen points. It then
 * follows the update dialog to the store intent.
 */
package com.tcs.app;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.TcsManager;
import templates.TemplateServer;

/** A24: the app-update check against the update stand-in (stubs/templates), whose version is a setting. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private TemplateServer server;

    @Before
    public void startServer() throws Exception {
        server = new TemplateServer(new File("stubs/templates"), 0);
        System.setProperty("tcs.updates", server.getUpdatesUrl());
        TcsManager.setVerbose(false);
    }

    @After
    public void stopServer() throws Exception {
        StationAdminTest.noDialogLeft();
        server.stop();
        System.clearProperty("tcs.updates");
        // Both tests set tcs.updates.version, so it is cleared along with the URL.
        System.clearProperty("tcs.updates.version");
    }

    /** Runs one check and returns what reached the listener (the check has ended when checking is false). */
    private static List<String> check(int serverVersion) throws Exception {
        System.setProperty("tcs.updates.version", String.valueOf(serverVersion));
        List<String> found = new ArrayList<>();
        UpdateChecker checker = new UpdateChecker();
        checker.setUpdateListener((date, versionName) -> found.add(versionName));
        checker.checkUpdates(RuntimeEnvironment.getApplication(), "test");
        java.lang.reflect.Field checking = UpdateChecker.class.getDeclaredField("checking");
        checking.setAccessible(true);
        // At most 200 rounds of 50 ms, about ten seconds; if checking is still true after that the
        // assert below fails.
        for (int i = 0; i < 200 && (boolean) checking.get(checker); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse("the update server answered", (boolean) checking.get(checker));
        return found;
    }

    @Test
    public void onlyANewerVersionCodeIsAnUpdate() throws Exception {
        // The manifest's versionCode is 1.
        assertTrue(check(1).isEmpty());
        assertEquals(List.of("1.2"), check(2));
    }

    /** The first check fails (no such page); the one when Wi-Fi comes back finds the update. */
    @Test
    public void aNewerAppShowsTheStoreDialog() throws Exception {
        System.setProperty("tcs.updates.version", "2");
        // Replacing latest_app with none points the first check at a page that does not exist, so
        // it fails.
        System.setProperty("tcs.updates", server.getUpdatesUrl().replace("latest_app", "none"));
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network is given Wi-Fi transport so it reports being on Wi-Fi.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        StationListTest.grantAll();
        StationAdminTest.noDialogLeft();
        // the background tasks that the list starts (the check, mDNS discovery) have run by the time Wi-Fi comes back
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityDevices devices = Robolectric.buildActivity(ActivityDevices.class).setup().get();
        background.runAll();
        ShadowLooper.idleMainLooper();
        System.setProperty("tcs.updates", server.getUpdatesUrl());
        // With the right URL restored, the supplicant-connected broadcast leads to a new check,
        // whose task is then run and whose result is posted by idling the looper.
        devices.sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true));
        ShadowLooper.idleMainLooper();
        background.runAll();
        ShadowLooper.idleMainLooper();
        Intent dialog = null;
        // Started activities are drained until an ActivityWait with the new-update header is
        // found; other starts are skipped.
        for (Intent next; dialog == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (ActivityWait.class.getName().equals(next.getComponent().getClassName())
                    && RuntimeEnvironment.getApplication().getString(R.string.waitNewAppUpdate).equals(next.getStringExtra("header")))
                dialog = next;
        assertNotNull(dialog);
        // Pressing OK on the dialog must start an intent for the app's store page.
        Robolectric.buildActivity(ActivityWait.class, dialog).setup().get().findViewById(R.id.btnOk).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.tcs.app", store.getDataString());
    }
}
