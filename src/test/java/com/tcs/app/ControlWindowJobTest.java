/*
 * Drives the full tab window against a StandInLink station. Two trains are registered and the key
 * levels are set first. The test then opens ActivityTabsFragment, waits for a device list, and
 * flips the STOP/GO button through the station's status replies. It takes both trains and steers
 * them with media and volume keys, stops the station to raise the lost-connection error, and
 * finally leaves through the confirm dialog. Replies arrive asynchronously, so most steps poll
 * with StandInLink.await. The static next helper drains Robolectric's queue of started activities
 * to find a given screen.
 */
package com.tcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.core.Locomotive;
import app.core.NetworkConfig;
import app.core.TcsManager;
import app.ui.AppState;

/**
 * A4: the control window against the station stand-in, as the launcher opens it after connecting.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlWindowJobTest {

    private StandInLink link;

    @After
    public void close() throws Exception {
        link.close();
    }

    @Test
    public void stopGoKeysExitAndLostStation() throws Exception {
        link = new StandInLink();
        StandInLink.addTwoTrains(128);
        AppState.setVolumeForSpeed(true);
        // Every level is set to 1, so a single volume-up press moves a train from position 0 to
        // exactly 1, as asserted below.
        for (String level : new String[]{"LOW", "MID", "HIGH"}) AppState.setLevel(level, 1);

        ActivityController<ActivityTabsFragment> window = Robolectric.buildActivity(ActivityTabsFragment.class).setup();
        ActivityTabsFragment tabs = window.get();
        assertEquals(5, ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabCount());

        // updateActivity installed the device-list listener
        List<NetworkConfig> handsets = new ArrayList<>();
        // Replaces the listener the window installed; it only records the list so the test can
        // wait for the station's reply to sendDeviceList.
        AppState.getController().setListener(new TcsController.TcsListener() {
            public void onDeviceList(List<NetworkConfig> list) { handsets.addAll(list); }
            public void onDeviceAdded(int index, int mode, int code) { }
            public void onDeviceRemoved(int index, int mode, int code) { }
        });
        TcsManager.getSession().sendDeviceList((byte) 0);
        StandInLink.await(() -> !handsets.isEmpty());

        // STOP stops the station, whose status turns the button to GO, and back
        Button stop = tabs.findViewById(R.id.btnStopAll);
        stop.performClick();
        // The text changes only when the station's status reply comes back, not on the click
        // itself, hence the wait after each click.
        StandInLink.await(() -> tabs.getString(R.string.textGoAll).contentEquals(stop.getText()));
        stop.performClick();
        StandInLink.await(() -> tabs.getString(R.string.textStopAll).contentEquals(stop.getText()));

        // take both trains; the media keys select one, the volume keys drive the selected one
        LinearLayout rows = tabs.findViewById(R.id.layoutTrains);
        LinearLayout seeks = tabs.findViewById(R.id.layoutSeek);
        StandInLink.await(() -> rows.getChildCount() == 2);
        DriveTest.row(rows, "Steam").performClick();
        StandInLink.await(() -> seeks.getChildCount() == 1);
        DriveTest.row(rows, "Diesel").performClick();
        StandInLink.await(() -> seeks.getChildCount() == 2);
        Locomotive first = DriveTest.train("Steam"), second = DriveTest.train("Diesel");
        assertTrue(tabs.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(1, first.getPosition());
        // Media-next moves the selection from Steam to Diesel, so the volume-up after it must
        // change only Diesel and leave Steam at 1.
        assertTrue(tabs.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        tabs.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(second.getPosition() > 0);
        assertEquals(1, first.getPosition());
        // R flips Diesel's direction and, as the assertions show, brings its position back to 0.
        tabs.onKeyDown(KeyEvent.KEYCODE_R, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R));
        assertTrue(second.isToggled());
        assertEquals(0, second.getPosition());

        // a station that stops answering pings gives the lost-connection error
        link.station.stop();
        Intent error = null;
        // Polls for up to 2000 rounds of 20 ms, about 40 s, and idles the main looper each round
        // so the error screen's start, posted when pings go unanswered, actually runs.
        for (int i = 0; i < 2000 && error == null; i++) {
            ShadowLooper.idleMainLooper();
            error = next(tabs, ActivityError.class);
            Thread.sleep(20);
        }
        assertEquals(ActivityError.ErrorCode.APP_ERR_CONNECTION.getCode(), error.getIntExtra("error", 0));

        // leaving asks first; its button ends the session, and the pause that follows (System.exit comes at onStop)
        tabs.onBackPressed();
        Intent confirm = next(tabs, ActivityWait.class);
        assertTrue(confirm.getStringExtra("header").equals(tabs.getString(R.string.reallyClose)));
        assertTrue(!tabs.isFinishing());
        // Robolectric only records the confirm intent, so the screen is built from it here; its OK
        // button is what makes the tab window finish.
        Robolectric.buildActivity(ActivityWait.class, confirm).setup().get().findViewById(R.id.btnOk).performClick();
        assertTrue(tabs.isFinishing());
        window.pause();
        // Pausing the finishing window ends the session, which leaves no selected device.
        assertEquals(null, TcsManager.getSelectedDevice());
    }

    /**
     * Each getNextStartedActivity call removes an intent from the queue, so intents of other types
     * ahead of the match are discarded; returns null once the queue is empty.
     */
    static Intent next(ActivityTabsFragment tabs, Class<?> type) {
        Intent i;
        while ((i = shadowOf(tabs.getApplication()).getNextStartedActivity()) != null) {
            if (type.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }
}
