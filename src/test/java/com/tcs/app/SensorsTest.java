/*
 * Opens the sensor monitor from the command station tab against a StationStandIn and checks that
 * its list follows the station: a sensor set on the station shows up, the type filter narrows the
 * list, and a later state change recolours the row. Each test owns one StandInLink, which tearDown
 * closes.
 */
package com.tcs.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A16: the sensor monitor, from the command station tab, against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    private StandInLink link;

    @After
    public void tearDown() throws Exception {
        link.close();
    }

    /**
     * Asks the adapter for a fresh row view each time, so a check always sees the adapter's
     * current data.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsFiltersAndFollowsTheStation() throws Exception {
        link = new StandInLink();
        // Sent before the tabs open, so the sensor must come from what the station reports after
        // connecting.
        link.station.command("sensor 2 7 0");
        ActivityTabsFragment tabs = Robolectric.buildActivity(ActivityTabsFragment.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.view_pager)).setCurrentItem(4);
        // Page 4 is expected to hold the command station tab; the wait lets its view create the
        // sensors button.
        StandInLink.await(() -> tabs.findViewById(R.id.btnSensors) != null);
        tabs.findViewById(R.id.btnSensors).performClick();
        // The button may start the screen only after a reply, so started intents are drained on
        // every poll until one for ActivitySensors appears; the one-slot array lets the lambda
        // keep it.
        Intent[] found = new Intent[1];
        StandInLink.await(() -> {
            Intent next = shadowOf(tabs.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(ActivitySensors.class.getName())) found[0] = next;
            return found[0] != null;
        });
        ActivitySensors sensors = Robolectric.buildActivity(ActivitySensors.class, found[0]).setup().get();
        ListView list = sensors.findViewById(R.id.listSensors);
        // The S88 filter alone shows 16 rows, so the full list must hold more than that.
        StandInLink.await(() -> list.getAdapter().getCount() > 16);

        ((RadioGroup) sensors.findViewById(R.id.sensor_type)).check(R.id.sensor_type_rsbus);
        // RS-BUS leaves just the one sensor set on the station.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("RS-BUS", ((TextView) row(list, 0).findViewById(R.id.sensor_type)).getText().toString());
        // the station sees the input go active, and the row turns green
        link.station.command("sensor 2 7 1");
        // The button's top drawable shows the state; the wait ends when it was created from
        // sensor_green.
        StandInLink.await(() -> shadowOf(((Button) row(list, 0).findViewById(R.id.sensor_sw)).getCompoundDrawables()[1])
                .getCreatedFromResId() == R.drawable.sensor_green);
        ((RadioGroup) sensors.findViewById(R.id.sensor_type)).check(R.id.sensor_type_s88);
        assertEquals(16, list.getAdapter().getCount());
    }
}
