/*
 * Runs a second phone's join request against the station that StationJobsTest starts. The app logs
 * in as admin; a separate TcsProtocol session on its own socket then sends a device init as the
 * other phone, and the app must post a notification for it. The test answers Yes through that
 * notification's broadcast, then checks that ActivityConnectedDevices lists the approved handset,
 * that switching it off reaches the station, and that tapping its row opens that handset's trains.
 */
package com.tcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Switch;

import app.core.Device;
import app.core.NetworkConfig;
import app.core.TcsProtocol;
import app.ui.AppState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.Socket;

/** A20: a second phone asks to join; the notification's answer reaches the station; the handset list. */
@RunWith(RobolectricTestRunner.class)
public class HandsetsTest {

    @After
    public void stop() throws Exception {
        // Reuses StationJobsTest's teardown, so the station started below is stopped.
        new StationJobsTest().stop();
    }

    @Test
    public void approvalNotificationAndHandsetList() throws Exception {
        // the owner's phone: the app logged in as admin, as A2 does
        StationJobsTest.startStation("0.4.16");
        ActivityDevices devices = StationJobsTest.listWithStandIn();
        StationListTest.click(devices, StationListTest.row(devices, "TCS Station"));
        Activity password = Robolectric.buildActivity(ActivityPassword.class, StationJobsTest.started(ActivityPassword.class)).setup().get();
        StationJobsTest.typePin(password, "1234");
        StationJobsTest.started(ActivityTabsFragment.class);
        // The tabs screen is only started as an intent and never built, so its admin-mode
        // registration is made by hand.
        AppState.getController().registerTrainCallbacks();    // as the tabs screen does in admin mode

        // another phone logs in as a user and waits for approval
        Device other = new Device() {
            @Override
            public byte[] getAuthKey() {
                return TcsProtocol.md5("USER_PASSWORD_PLACEHOLDER");
            }
        };
        other.setSecretKey("TCS-123456-654321".getBytes());
        other.setCipherIv("TCS2".getBytes());
        other.setHardwareVersion(new byte[]{0, 4, 16});
        // An independent session, not TcsManager's, so the two phones share no protocol state.
        TcsProtocol otherSession = new TcsProtocol(TcsProtocol.getVersionBytes(), "other-phone");
        otherSession.setDevice(other);
        Socket socket = new Socket("127.0.0.1", Integer.getInteger("station.port"));
        OutputStream out = socket.getOutputStream();
        // The writer lambda cannot throw IOException, so a write failure is rethrown unchecked.
        otherSession.setPacketWriter(frame -> {
            try {
                out.write(frame);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        otherSession.sendDeviceInit();

        // the owner gets the notification; its Yes answer goes to the station through the receiver
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id under which the test expects the join notification; the PendingIntent below
        // is looked up with the same request code.
        int id = 32768 + 2;
        StationJobsTest.await(() -> shadowOf(nm).getNotification(id) != null);
        // With FLAG_NO_CREATE, getBroadcast returns null instead of creating an intent, so the
        // send works only if the app registered this exact receiver, action and request code.
        PendingIntent yes = PendingIntent.getBroadcast(app, id, new Intent(app, AppNotificationReceiver.class)
                .setAction("NotificationDeviceYes"), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        yes.send();
        // The notification is withdrawn once the answer has been handled.
        StationJobsTest.await(() -> shadowOf(nm).getNotification(id) == null);

        // the handset list shows the approved phone; its switch denies it again
        Activity list = Robolectric.buildActivity(ActivityConnectedDevices.class).setup().get();
        ListView rows = list.findViewById(R.id.listDevices);
        // Two rows, with the approved handset at position 1.
        StationJobsTest.await(() -> rows.getAdapter().getCount() == 2);
        assertNull(shadowOf(nm).getNotification(id));      // a later list does not ask again
        NetworkConfig handset = (NetworkConfig) rows.getAdapter().getItem(1);
        assertEquals(2, handset.getId());
        assertTrue(handset.isAllowed());
        Switch allowed = rows.getAdapter().getView(1, null, rows).findViewById(R.id.device_sw);
        assertTrue(allowed.isChecked());
        allowed.setTag(null);
        allowed.setChecked(false);
        StationJobsTest.await(() -> !handset.isAllowed());     // the station's new list says so

        // a row opens the trains of that handset
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        // Tapping the row passes the handset's id 2 as DeviceShortId.
        Intent trains = StationJobsTest.started(ActivityAssignedTrains.class);
        assertEquals(2, trains.getIntExtra("DeviceShortId", -1));
        socket.close();
    }
}
