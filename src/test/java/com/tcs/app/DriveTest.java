/*
 * Drives the trains tab of ActivityTabsFragment end to end against a StandInLink that holds two
 * trains: the tab builds one TrainItemView row per train in layoutTrains and one SpeedSeekBar per
 * taken train in layoutSeek. The test acts only through those views and checks the results in
 * TcsManager's shared train list, which each list reply refills. Because that list is shared, the
 * test clears it before every sendListTrains and waits for the reply to fill it again, so no
 * assertion reads a stale Locomotive.
 */
package com.tcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import app.core.Locomotive;
import app.core.TcsManager;

/**
 * A5: the trains tab against the station stand-in: list and filter, take a train, drive it,
 * release it.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {

    /**
     * Opened before every test and closed after it, so no connection outlives the test that made
     * it.
     */
    private StandInLink link;

    @Before
    public void connect() throws Exception {
        link = new StandInLink();
        StandInLink.addTwoTrains(28);
    }

    @After
    public void close() throws Exception {
        link.close();
    }

    /**
     * Linear search of TcsManager's current list by name; returns null when the train is absent,
     * as it is between a clear and the list reply, which is what the awaits poll for.
     */
    static Locomotive train(String name) {
        for (Locomotive t : TcsManager.getTrains()) if (t.getName().equals(name)) return t;
        return null;
    }

    /**
     * Returns the first row whose train has the name, skipping rows with no train; every child
     * must be a TrainItemView or the cast throws.
     */
    static TrainItemView row(LinearLayout rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TrainItemView row = (TrainItemView) rows.getChildAt(i);
            if (row.getTrain() != null && row.getTrain().getName().equals(name)) return row;
        }
        return null;
    }

    @Test
    public void listFilterTakeDriveRelease() throws Exception {
        ActivityTabsFragment tabs = Robolectric.buildActivity(ActivityTabsFragment.class).setup().get();
        LinearLayout rows = tabs.findViewById(R.id.layoutTrains);
        LinearLayout seeks = tabs.findViewById(R.id.layoutSeek);
        // Rows are built asynchronously from the station's list reply, so the test waits for both
        // before filtering.
        StandInLink.await(() -> rows.getChildCount() == 2);

        RadioGroup category = tabs.findViewById(R.id.train_category);
        category.check(R.id.train_category_steam);
        StandInLink.await(() -> rows.getChildCount() == 1 && row(rows, "Steam") != null);
        category.check(R.id.train_category_all);
        StandInLink.await(() -> rows.getChildCount() == 2);

        // a list reply changes the list that the tab shows on the main thread only, never under a filter tap
        TcsManager.getTrains().clear();
        TcsManager.getSession().sendListTrains(Locomotive.LocoType.NONE, 0);
        // The reply arrives during the sleep, but Robolectric runs the main looper only when the
        // test lets it, so the list must still be empty here and only the await afterwards sees
        // the two trains return.
        Thread.sleep(500);
        assertTrue(TcsManager.getTrains().isEmpty());
        StandInLink.await(() -> TcsManager.getTrains().size() == 2);

        // a long press opens the row's menu only: its release does not take the train (a list
        // asked after it comes back after any reply to a take)
        StandInLink.holdAndRelease(row(rows, "Steam"));
        // A popup window proves the long press opened the row's menu.
        assertNotNull(shadowOf(tabs.getApplication()).getLatestPopupWindow());
        TcsManager.getTrains().clear();
        TcsManager.getSession().sendListTrains(Locomotive.LocoType.NONE, 0);
        StandInLink.await(() -> TcsManager.getTrains().size() == 2);
        // No throttle after that round trip means the release that ended the hold took nothing.
        assertEquals(0, seeks.getChildCount());

        // a tap takes the train from the station, whose reply gives it a throttle
        row(rows, "Steam").performClick();
        // The take is confirmed only by the station's reply, which adds the throttle, marks the
        // train isInverted and checks its row.
        StandInLink.await(() -> seeks.getChildCount() == 1);
        Locomotive steam = train("Steam");
        assertTrue(steam.isInverted());
        assertTrue(row(rows, "Steam").isChecked());

        SpeedSeekBar throttle = (SpeedSeekBar) seeks.getChildAt(0);
        // Toggles direction; the final list shows it kept as isToggled.
        throttle.clickDirButton();
        // a speed set from code reads back the same once the bar has laid it out
        throttle.setValueInt(32);
        assertEquals(32, throttle.getValue());
        // a quick drag: its frames reach the station in the order in which they were sent
        for (int speed = 1; speed <= 127; speed++) throttle.setValueInt(speed);
        for (int speed = 126; speed >= 64; speed--) throttle.setValueInt(speed);
        // F1 is found by its label anywhere under the throttle, and clicking it sets function 1 on
        // the local train at once.
        ToggleButton f1 = find(throttle, "F1");
        f1.performClick();
        assertTrue(steam.isFunctionState(1));

        // a second tap releases it
        row(rows, "Steam").performClick();
        // Release is confirmed by the reply as well: throttle gone and flag cleared.
        StandInLink.await(() -> seeks.getChildCount() == 0 && !train("Steam").isInverted());
        assertFalse(row(rows, "Steam").isChecked());

        // the station kept speed, direction and function
        TcsManager.getTrains().clear();
        TcsManager.getSession().sendListTrains(Locomotive.LocoType.NONE, 0);
        StandInLink.await(() -> train("Steam") != null);
        steam = train("Steam");
        // 64 is the drag's last speed; Diesel was never driven and stays at 0.
        assertEquals(64, steam.getPosition());
        assertTrue(steam.isToggled());
        assertTrue(steam.isFunctionState(1));
        assertFalse(steam.isFunctionState(2));
        assertEquals(0, train("Diesel").getPosition());
    }

    /**
     * Depth-first search of the view tree for the first ToggleButton whose text equals the label;
     * returns null if none matches.
     */
    static ToggleButton find(View v, String text) {
        if (v instanceof ToggleButton && text.equals(((ToggleButton) v).getText().toString())) return (ToggleButton) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ToggleButton found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
