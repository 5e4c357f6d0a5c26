/*
 * Checks the tab window's rules on a local demo Device with no network link. It covers the tab
 * count per login mode, the STOP/GO button's text and enabled state per station status, function
 * and speed keys with modifiers, the train limit, and a ping answered synchronously. demoStation
 * resets TcsManager, AppState and TrainsFragment's static train state before each test, because
 * that state outlives a single activity. Station replies are injected with dispatchPacket, and the
 * main looper is then idled so the UI work they post has run before the assertions.
 */
package com.tcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.Device;
import app.core.Locomotive;
import app.core.TcsManager;
import app.core.TcsProtocol;
import app.ui.AppState;

/**
 * Rules of the control window on the demo station: tabs by login mode, station status to the
 * STOP/GO button, the function keys with Shift/Alt/Ctrl and the train limit.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlWindowTest {

    @Before
    public void demoStation() throws Exception {
        TcsManager.start(TcsProtocol.getVersionBytes(), "test");
        Device demo = new Device();
        demo.name = "DEMO";
        demo.setType((byte) 7);
        // The ping test turns the version check back on for its own run; the other tests keep it
        // off.
        demo.setVersionCheckDisabled(true);
        TcsManager.getSession().setDevice(demo);
        TcsManager.setSelectedDevice(demo);
        TcsManager.getTrains().clear();
        TcsManager.setAdminMode();
        // Three trains by default; the train-limit test lowers this to 1.
        TcsManager.setMaxTrains(3);
        // No controller by default; the station-status test installs its own.
        AppState.setController(null);
        AppState.setVolumeForSpeed(false);
        // The fields are static, as the null target of get and set shows, so trains and a
        // selection from one test would otherwise carry into the next.
        for (String name : new String[]{"trains"}) {
            Field f = TrainsFragment.class.getDeclaredField(name);
            f.setAccessible(true);
            ((List<?>) f.get(null)).clear();
        }
        Field selected = TrainsFragment.class.getDeclaredField("selectedTrain");
        selected.setAccessible(true);
        selected.set(null, null);
    }

    /**
     * setup takes the activity to resumed; idling the looper afterwards lets rows posted during
     * start-up appear before tests index them.
     */
    private static ActivityTabsFragment open() {
        ActivityTabsFragment tabs = Robolectric.buildActivity(ActivityTabsFragment.class).setup().get();
        ShadowLooper.idleMainLooper();
        return tabs;
    }

    @Test
    public void tabsFollowTheLoginMode() {
        // Expected tab counts for admin, user and guest in that order; mode runs from 1, hence the
        // mode - 1 index.
        int[] expected = {5, 4, 2};
        for (int mode = 1; mode <= 3; mode++) {
            if (mode == 1) TcsManager.setAdminMode();
            if (mode == 2) TcsManager.setUserMode();
            if (mode == 3) TcsManager.setGuestMode();
            ActivityController<ActivityTabsFragment> c = Robolectric.buildActivity(ActivityTabsFragment.class).setup();
            TabLayout tabs = c.get().findViewById(R.id.tab_layout);
            assertEquals("mode " + mode, expected[mode - 1], tabs.getTabCount());
            // Each window is torn down before the next mode is set, so only one is live at a time.
            c.pause().stop().destroy();
        }
    }

    @Test
    public void stationStatusDrivesTheStopButton() {
        // ActivityWait opens its windows from the current activity, and the programming status
        // below opens one, so a launcher is set first.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityWait.setCurrentActivity(launcher);
        AppState.setController(new TcsController(launcher));
        ActivityTabsFragment tabs = open();
        Button stop = tabs.findViewById(R.id.btnStopAll);

        // Status 1 shows STOP and enables the button; 5 and 6 disable it with their own texts, and
        // 1 again restores STOP.
        status(1);
        assertEquals(tabs.getString(R.string.textStopAll), stop.getText().toString());
        assertTrue(stop.isEnabled());
        // a stopped station offers GO
        status(3);
        assertEquals(tabs.getString(R.string.textGoAll), stop.getText().toString());
        assertTrue(stop.isEnabled());
        status(5);
        assertEquals(tabs.getString(R.string.textProgramming), stop.getText().toString());
        assertFalse(stop.isEnabled());
        // a firmware update shows updating
        status(6);
        assertEquals(tabs.getString(R.string.textUpdating), stop.getText().toString());
        assertFalse(stop.isEnabled());
        status(1);
        assertEquals(tabs.getString(R.string.textStopAll), stop.getText().toString());
        // the programming wait opens as Android would, and closes again
        Robolectric.buildActivity(ActivityWait.class, ControlWindowJobTest.next(tabs, ActivityWait.class)).setup();
        ActivityWait.reset();
    }

    /**
     * Sends a STATUS packet whose single payload byte is the code, then idles the looper so the
     * button update posted by the session has run.
     */
    private static void status(int code) {
        TcsManager.getSession().dispatchPacket(TcsProtocol.Command.STATUS, new byte[16], new byte[]{(byte) code}, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Rows are children of layoutTrains in list order; an index past the end gives null.
     */
    private static TrainItemView row(ActivityTabsFragment tabs, int index) {
        LinearLayout rows = tabs.findViewById(R.id.layoutTrains);
        return (TrainItemView) rows.getChildAt(index);
    }

    @Test
    public void functionKeysWithShiftAltCtrl() {
        // Volume keys drive the speed only with this set; demoStation leaves it off.
        AppState.setVolumeForSpeed(true);
        ActivityTabsFragment tabs = open();
        int i = 0;
        while (row(tabs, i).getTrain().getFunctionCount() < 40) i++;
        row(tabs, i).performClick();
        ShadowLooper.idleMainLooper();
        Locomotive loco = row(tabs, i).getTrain();
        // A taken train reports isInverted; the train-limit test checks that a refused one does
        // not.
        assertTrue(loco.isInverted());

        key(tabs, KeyEvent.KEYCODE_F3);
        assertTrue(loco.isFunctionState(3));
        // F10 maps to function 0, not 10.
        key(tabs, KeyEvent.KEYCODE_F10);
        assertTrue(loco.isFunctionState(0));
        // Modifiers add a tens digit: Shift+F3 is 10+3=13, Alt+F1 is 20+1=21, Ctrl+F9 is 30+9=39.
        // Each modifier is held by its own key down and released before the assertion.
        tabs.onKeyDown(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
        key(tabs, KeyEvent.KEYCODE_F3);
        tabs.onKeyUp(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
        assertTrue(loco.isFunctionState(13));
        tabs.onKeyDown(KeyEvent.KEYCODE_ALT_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT));
        key(tabs, KeyEvent.KEYCODE_F1);
        tabs.onKeyUp(KeyEvent.KEYCODE_ALT_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT));
        assertTrue(loco.isFunctionState(21));
        tabs.onKeyDown(KeyEvent.KEYCODE_CTRL_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT));
        key(tabs, KeyEvent.KEYCODE_F9);
        tabs.onKeyUp(KeyEvent.KEYCODE_CTRL_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT));
        assertTrue(loco.isFunctionState(39));
        // the modifier is released: F1 is F1 again
        key(tabs, KeyEvent.KEYCODE_F1);
        assertTrue(loco.isFunctionState(1));

        // volume keys step the speed, M stops
        key(tabs, KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(loco.getPosition() > 0);
        // The mute key sets the speed position back to 0.
        key(tabs, KeyEvent.KEYCODE_MUTE);
        assertEquals(0, loco.getPosition());
    }

    /**
     * Asserts the window consumed the key down, then sends the matching key up so no held-key
     * state carries over to the next key.
     */
    private static void key(ActivityTabsFragment tabs, int code) {
        assertTrue(tabs.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        tabs.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void moreTrainsThanTheSettingGivesTrainMax() {
        // With a limit of 1 the first train can be taken and the second must be refused.
        TcsManager.setMaxTrains(1);
        ActivityTabsFragment tabs = open();
        row(tabs, 0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(row(tabs, 0).isChecked());

        row(tabs, 1).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(row(tabs, 1).isChecked());
        assertFalse(row(tabs, 1).getTrain().isInverted());
        // Other screens may have been started first, so the loop skips ahead to the first
        // ActivityError intent.
        Intent error = shadowOf(tabs.getApplication()).getNextStartedActivity();
        while (error != null && !ActivityError.class.getName().equals(error.getComponent().getClassName())) {
            error = shadowOf(tabs.getApplication()).getNextStartedActivity();
        }
        assertEquals(ActivityError.ErrorCode.APP_ERR_TRAIN_MAX.getCode(), error.getIntExtra("error", 0));
    }

    @Test
    public void aPingAnsweredBeforeItsSendReturnsArmsNoTimeout() throws Exception {
        TcsManager.getSelectedDevice().setVersionCheckDisabled(false);
        AtomicInteger pings = new AtomicInteger();
        // The writer answers each ping inline, so the reply is dispatched before the send returns;
        // the counter records how many pings were written.
        TcsManager.getSession().setPacketWriter(packet -> {
            pings.incrementAndGet();
            // the station's reply, handled before the send returns
            TcsManager.getSession().dispatchPacket(TcsProtocol.Command.PING, new byte[16], new byte[0], 0);
        });
        PingManager ping = new PingManager();
        ping.startPing();
        Thread.sleep(6000);     // past the 5 s timeout; the next ping is due 10 s after the reply
        ping.stopPing();
        // A count of one means nothing was sent again during the 6 s, so the early reply left no
        // pending timeout behind.
        assertEquals(1, pings.get());
    }
}
