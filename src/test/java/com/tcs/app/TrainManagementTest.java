/*
 * Drives the trains tab of ActivityTabsFragment against the station reached through StandInLink.
 * connect starts the link, has two trains added, builds the tab and waits for its two rows. Tests
 * then long-press rows, press popup buttons and use started to build whatever activity the action
 * launched. Changes come back as rows appearing or vanishing, so each step waits on row counts or
 * named rows. refresh reloads TcsManager's list when flags or links must be read, and secondPhone
 * logs a second client onto the same station for the handset assignment.
 */
package com.tcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import app.core.Device;
import app.core.Locomotive;
import app.core.TcsManager;
import app.core.TcsProtocol;
import station.StationStandIn;

/**
 * A7 new train, A6 the long-press actions of a train and A10 train sets, against the station
 * stand-in from the trains tab.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainManagementTest {

    private StandInLink link;
    private ActivityTabsFragment tabs;
    private LinearLayout rows;

    @Before
    public void connect() throws Exception {
        link = new StandInLink();
        StandInLink.addTwoTrains(28);
        tabs = Robolectric.buildActivity(ActivityTabsFragment.class).setup().get();
        rows = tabs.findViewById(R.id.layoutTrains);
        StandInLink.await(() -> rows.getChildCount() == 2);
    }

    @After
    public void close() throws Exception {
        link.close();
    }

    /**
     * Reads the latest popup window from the application's shadow, so it must be called right
     * after the click that opened the popup.
     */
    private static View popup(int id) {
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private <T extends Activity> T started(Class<T> type) throws InterruptedException {
        Intent[] i = new Intent[1];
        // ControlWindowJobTest.next returns the next started intent of that type or null; the
        // one-element array carries the intent out of the lambda, which cannot assign a local
        // variable.
        StandInLink.await(() -> (i[0] = ControlWindowJobTest.next(tabs, type)) != null);
        return Robolectric.buildActivity(type, i[0]).setup().get();
    }

    private void refresh() throws InterruptedException {
        // Emptying the list first means the wait ends only when the station's answer to
        // sendListTrains has refilled it, so values read afterwards are fresh.
        TcsManager.getTrains().clear();
        TcsManager.getSession().sendListTrains(Locomotive.LocoType.NONE, 0);
        StandInLink.await(() -> !TcsManager.getTrains().isEmpty());
    }

    @Test
    public void newTrainFromTheAddPopup() throws Exception {
        tabs.findViewById(R.id.addTrain).performClick();
        popup(R.id.btnAddTrainFast).performClick();
        ActivityNewTrain form = started(ActivityNewTrain.class);
        ((EditText) form.findViewById(R.id.editName)).setText("Taurus");
        ((EditText) form.findViewById(R.id.editAddress)).setText("12");
        ((EditText) form.findViewById(R.id.editMaxSpeed)).setText("230");
        ((RadioGroup) form.findViewById(R.id.train_category)).check(R.id.train_category_electric);
        form.findViewById(R.id.btnSave).performClick();
        StandInLink.await(() -> rows.getChildCount() == 3);
        Locomotive added = DriveTest.train("Taurus");
        assertEquals(12, added.getNumber());
        assertEquals(Locomotive.LocoType.ELECTRIC, added.getLocoType());
        assertEquals(230, added.getMaxSpeed());
    }

    @Test
    public void editRemoveDuplicateAssign() throws Exception {
        // edit: the station's answer opens the editor for the train that was pressed
        DriveTest.row(rows, "Diesel").performLongClick();
        popup(R.id.btnEdit).performClick();
        ActivityEditTrain edit = started(ActivityEditTrain.class);
        EditText name = edit.findViewById(R.id.editName);
        assertEquals("Diesel", name.getText().toString());
        name.setText("V 200");
        edit.findViewById(R.id.btnSave).performClick();
        // A row named V 200 only appears once the station has taken the rename.
        StandInLink.await(() -> DriveTest.row(rows, "V 200") != null);

        // duplicate, then remove the copy after the question
        DriveTest.row(rows, "Steam").performLongClick();
        popup(R.id.btnDuplicate).performClick();
        StandInLink.await(() -> rows.getChildCount() == 3);
        // The duplicate shares the name Steam, so the copy is told apart by a loco id different
        // from the original's; the loop assumes exactly three rows.
        int steamId = DriveTest.train("Steam").getLocoId();
        TrainItemView copy = null;
        for (int i = 0; i < 3; i++) {
            TrainItemView r = (TrainItemView) rows.getChildAt(i);
            if (r.getTrain().getName().equals("Steam") && r.getTrain().getLocoId() != steamId) copy = r;
        }
        copy.performLongClick();
        popup(R.id.btnRemove).performClick();
        // Removal asks first through ActivityWait, and btnYes confirms it.
        ActivityWait ask = started(ActivityWait.class);
        ask.findViewById(R.id.btnYes).performClick();
        StandInLink.await(() -> rows.getChildCount() == 2);

        // assign to a handset, then take it back
        DriveTest.row(rows, "Steam").performLongClick();
        popup(R.id.btnAssignToUser).performClick();
        ActivityConnectedDevices handsets = started(ActivityConnectedDevices.class);
        ListView list = handsets.findViewById(R.id.listDevices);
        Socket phone = secondPhone();
        // The new client's id is unknown, so every poll approves ids 1 to 9 on the station's
        // console until the handsets list shows an entry.
        StandInLink.await(() -> {
            for (int id = 1; id < 10; id++) link.station.command("allow " + id);
            return list.getAdapter().getCount() > 0;
        });
        shadowOf(list).performItemClick(0);
        // Assignment shows as nonzero flags on Steam, visible only after refresh.
        refresh();
        assertTrue(DriveTest.train("Steam").getFlags() != 0);
        // Closing the socket drops the second client; the test waits for the Steam row before
        // pressing it again.
        phone.close();
        StandInLink.await(() -> DriveTest.row(rows, "Steam") != null);
        DriveTest.row(rows, "Steam").performLongClick();
        popup(R.id.btnDeAssignToUser).performClick();
        refresh();
        assertEquals(0, DriveTest.train("Steam").getFlags());
    }

    @Test
    public void aTakenTrainThatIsRemovedLosesItsThrottle() throws Exception {
        LinearLayout seeks = tabs.findViewById(R.id.layoutSeek);
        DriveTest.row(rows, "Steam").performClick();
        StandInLink.await(() -> seeks.getChildCount() == 1);
        remove("Steam");
        StandInLink.await(() -> rows.getChildCount() == 1);
        // The throttle of the removed train must leave layoutSeek along with its row.
        assertEquals(0, seeks.getChildCount());

        // the demo station takes it out of its own list at once
        DriveTest.row(rows, "Diesel").performClick();
        StandInLink.await(() -> seeks.getChildCount() == 1);
        // From here the device acts as the demo, which drops the train from its own list.
        TcsManager.getSelectedDevice().setVersionCheckDisabled(true);
        remove("Diesel");
        StandInLink.await(() -> rows.getChildCount() == 0);
        assertEquals(0, seeks.getChildCount());
    }

    private void remove(String name) throws InterruptedException {
        DriveTest.row(rows, name).performLongClick();
        popup(R.id.btnRemove).performClick();
        started(ActivityWait.class).findViewById(R.id.btnYes).performClick();
    }

    /** A second phone that logs in as user; the station's console approves it. */
    private Socket secondPhone() throws Exception {
        // The station's listening port is read from its non-public server field, so the second
        // phone connects to the same station as the app.
        Field server = StationStandIn.class.getDeclaredField("server");
        server.setAccessible(true);
        Socket socket = new Socket("127.0.0.1", ((ServerSocket) server.get(link.station)).getLocalPort());
        TcsProtocol phone = new TcsProtocol(TcsProtocol.getVersionBytes(), "second-phone");
        Device device = new Device();
        device.setSecretKey("TCS-123456-654321".getBytes());
        device.setCipherIv("TCS2".getBytes());
        device.setHardwareVersion(new byte[]{2, 3, 0});
        // The user key is the MD5 digest of the password string, as the login expects a digest
        // rather than the plain text.
        device.setUserKey(TcsProtocol.md5("0000"));
        phone.setDevice(device);
        // Each frame the protocol produces is written straight to the socket; an IOException is
        // wrapped in a RuntimeException so it reaches the test.
        phone.setPacketWriter(frame -> {
            try {
                socket.getOutputStream().write(frame);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // TcsManager is switched to user mode only around sendDeviceInit, and admin mode is set
        // again before returning, so the rest of the test runs as admin.
        TcsManager.setUserMode();
        phone.sendDeviceInit();
        TcsManager.setAdminMode();
        return socket;
    }

    @Test
    public void duplicateNeedsVersion437() {
        // 0.4.36 is one step below the 437 of the method name, so duplicate starts ActivityError
        // with the too-low-version code instead.
        TcsManager.getSelectedDevice().setHardwareVersion(new byte[]{0, 4, 36});
        DriveTest.row(rows, "Steam").performLongClick();
        popup(R.id.btnDuplicate).performClick();
        Intent error = ControlWindowJobTest.next(tabs, ActivityError.class);
        assertEquals(ActivityError.ErrorCode.APP_ERR_TOO_LOW_TCS_VERSION.getCode(), error.getIntExtra("error", 0));
    }

    @Test
    public void trainSetsLinkAndUnlink() throws Exception {
        DriveTest.row(rows, "Steam").performLongClick();
        popup(R.id.btnTrainSet).performClick();
        ActivityTrainSet set = started(ActivityTrainSet.class);
        LinearLayout inSet = set.findViewById(R.id.layoutTrainSet);
        LinearLayout all = set.findViewById(R.id.layoutAllTrains);
        Locomotive steam = DriveTest.train("Steam");
        DriveTest.row(all, "Diesel").performClick();
        StandInLink.await(() -> DriveTest.row(inSet, "Diesel") != null);
        assertEquals(5, inSet.getChildCount());
        assertEquals(1, steam.getLinkedLocos().size());
        // Tapping a train in the set unlinks it, so Steam's link list must empty.
        DriveTest.row(inSet, "Diesel").performClick();
        StandInLink.await(() -> steam.getLinkedLocos().isEmpty());
        set.findViewById(R.id.btnCanc).performClick();

        // opened for a train with no id (one made on the demo has 0): a tap and Cancel do no harm
        ActivityTrainSet none = Robolectric.buildActivity(ActivityTrainSet.class,
                new Intent("TrainSet").putExtra("TrainID", 0)).setup().get();
        DriveTest.row(none.findViewById(R.id.layoutAllTrains), "Diesel").performClick();
        none.findViewById(R.id.btnCanc).performClick();
        assertTrue(none.isFinishing());

        // the list of trains links a loco to the train it is opened for
        TcsManager.getTrains().add(0, new Locomotive("Shunter", 0, 28, 1, 5, 0));  // first, as the tab sorts them
        Intent pick = new Intent(tabs, ActivityTrainList.class).setAction("trainToSet").putExtra("Train", 3);
        ActivityTrainList list = Robolectric.buildActivity(ActivityTrainList.class, pick).setup().get();
        ListView trains = list.findViewById(R.id.listDevices);
        // a row that showed the train numbered 0 shows its address line again for another train
        View reused = trains.getAdapter().getView(0, null, trains);
        reused = trains.getAdapter().getView(1, reused, trains);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.train_prop).getVisibility());
        // Diesel is found by name because the list's order is not fixed by this test.
        for (int i = 0; i < trains.getAdapter().getCount(); i++) {
            if ("Diesel".equals(((Locomotive) trains.getAdapter().getItem(i)).getName())) shadowOf(trains).performItemClick(i);
        }
        refresh();
        // The link is one way: Steam lists Diesel while Diesel lists nothing.
        assertEquals("Diesel", DriveTest.train("Steam").getLinkedLocos().get(0).getName());
        assertTrue(DriveTest.train("Diesel").getLinkedLocos().isEmpty());
    }
}
