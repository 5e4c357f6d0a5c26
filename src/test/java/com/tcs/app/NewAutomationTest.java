/*
 * Builds an automation in ActivityNewAutoControl against a StandInLink seeded with one accessory,
 * one train and one automation, then edits it. Conditions are added through the buttons in
 * layoutConditions and their popups, commands through the last tile of layoutControls, and each
 * choice is read from the latest popup window, so the steps must run in the order the popups open.
 * After saving, the test reads the stored Macro from TcsManager's switch list by its
 * group-prefixed name and checks that the saved screen, a cancelled edit and a renamed edit each
 * leave the stored automation as expected.
 */
package com.tcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.core.Accessory;
import app.core.Locomotive;
import app.core.Macro;
import app.core.Sensor;
import app.core.TcsManager;
import app.ui.ToggleItemView;

/** A15: a new automation with conditions and commands, then an edit, saved on the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewAutomationTest {
    private StandInLink link;
    /**
     * The editor under test; popup() and addCommand() act on it, so it is reassigned before each
     * new editor is used.
     */
    private ActivityNewAutoControl editor;

    @After
    public void tearDown() throws Exception {
        link.close();
    }

    /**
     * Content of the most recently shown popup in the app, taken to be the one the last click
     * opened.
     */
    private View popup() {
        return shadowOf(editor.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Opens the command popup from the "add" tile, on the given kind. */
    private View addCommand(int kind) {
        LinearLayout commands = editor.findViewById(R.id.layoutControls);
        // The add tile is always the last child, after the commands added so far.
        commands.getChildAt(commands.getChildCount() - 1).performClick();
        ((RadioGroup) popup().findViewById(R.id.control_type)).check(kind);
        return popup();
    }

    /**
     * Finds an automation by its full name, group and name joined by a colon as in Yard:Night;
     * returns null until the save reply arrives.
     */
    private static Macro named(String name) {
        for (Macro m : TcsManager.getSwitches()) if (m.getName().equals(name)) return m;
        return null;
    }

    @Test
    public void conditionsCommandsSaveAndEdit() throws Exception {
        link = new StandInLink();
        Accessory gate = new Accessory(0, "Gate", 3, Accessory.Category.TURNOUT, 4, 8);
        // Eight outputs with setting codes alternating 1 and 2, which the command panel later
        // shows as four pairs.
        for (int i = 0; i < 8; i++) gate.configureOutput(i, i, i % 2 == 0 ? 1 : 2);
        TcsManager.getSession().sendAccSave(gate);
        TcsManager.getSession().sendTrainAdd(new Locomotive("Shunter", 3, 128, 1, 5, 0));
        TcsManager.getSession().sendAutomationAdd(new Macro(0, "Yard:Lights", true, 0));
        ActivityTabsFragment tabs = Robolectric.buildActivity(ActivityTabsFragment.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.view_pager)).setCurrentItem(2);
        // All three seeded items must be listed before the editor opens, since its pickers draw on
        // these lists.
        StandInLink.await(() -> TcsManager.getSwitches().size() == 1 && TcsManager.getTrains().size() == 1
                && TcsManager.getAccessories().size() == 1);
        tabs.findViewById(R.id.btnAdd).performClick();
        Intent open = shadowOf(tabs.getApplication()).getNextStartedActivity();
        // Skips any other activities the tab has started until the editor's intent comes up.
        while (!open.getComponent().getClassName().equals(ActivityNewAutoControl.class.getName())) {
            open = shadowOf(tabs.getApplication()).getNextStartedActivity();
        }
        editor = Robolectric.buildActivity(ActivityNewAutoControl.class, open).setup().get();

        EditText name = editor.findViewById(R.id.editName);
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals(editor.getString(R.string.errorNoName), name.getError());
        name.setText("Night");
        ((EditText) editor.findViewById(R.id.editGroup)).setText("Yard");
        Spinner type = editor.findViewById(R.id.spinConditionType);
        // Entry 3 is a condition type that needs a time, so this save stops with an error on
        // editTimer.
        type.setSelection(3);
        ShadowLooper.idleMainLooper();
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals(editor.getString(R.string.errorNoTime), ((EditText) editor.findViewById(R.id.editTimer)).getError());

        // a sensor condition picked from the station's S88 inputs, then one from a live event
        type.setSelection(1);
        ShadowLooper.idleMainLooper();
        LinearLayout conditions = editor.findViewById(R.id.layoutConditions);
        conditions.getChildAt(0).performClick();
        ((Switch) popup().findViewById(R.id.swConditionTrue)).setChecked(true);
        ListView sensors = popup().findViewById(R.id.listSensors);
        // Position 2 is the third S88 input, shown 1-based as #3, with the state set to true by
        // the switch above.
        sensors.performItemClick(null, 2, 2);
        assertEquals("S88 #3 == 1", ((Button) conditions.getChildAt(0)).getText().toString());
        link.station.command("sensor 1 9 1");
        // A live event for sensor 9 adds a second condition without a popup; it is saved as item
        // 1.
        StandInLink.await(() -> conditions.getChildCount() == 3);
        ((Switch) editor.findViewById(R.id.swControlRandom)).setChecked(true);

        // commands: an accessory output pair, a delay, another automation, a train's speed
        View pop = addCommand(R.id.control_type_acc);
        ((ViewGroup) pop.findViewById(R.id.listControls)).getChildAt(0).performClick();
        ViewGroup panel = pop.findViewById(R.id.layoutAccSwitches);
        StandInLink.await(() -> panel.getChildCount() == 4);
        // Child 1 of the four pairs covers outputs 2 and 3, the addresses of the saved command's
        // two slots.
        panel.getChildAt(1).performClick();
        pop = addCommand(R.id.control_type_delay);
        ViewGroup delay = (ViewGroup) ((ViewGroup) pop.findViewById(R.id.listControls)).getChildAt(0);
        ((EditText) delay.getChildAt(1)).setText("30");
        // The delay of 30 typed above is saved as that command's index.
        delay.getChildAt(2).performClick();
        pop = addCommand(R.id.control_type_autocontrol);
        ((ViewGroup) pop.findViewById(R.id.listControls)).getChildAt(0).performClick();
        pop = addCommand(R.id.control_type_train);
        ((ViewGroup) pop.findViewById(R.id.listControls)).getChildAt(0).performClick();
        ViewGroup throttle = pop.findViewById(R.id.layoutAccSwitches);
        StandInLink.await(() -> throttle.getChildCount() == 1);
        ((ToggleItemView) throttle.getChildAt(0)).setValue(50);
        // Four commands plus the add tile.
        assertEquals(5, ((LinearLayout) editor.findViewById(R.id.layoutControls)).getChildCount());

        editor.findViewById(R.id.btnSave).performClick();
        StandInLink.await(() -> named("Yard:Night") != null);
        Macro night = named("Yard:Night");
        assertEquals(1, night.getPriority());
        assertTrue(night.isActive());
        assertEquals(2, night.getItems().size());
        assertEquals(9, night.getItems().get(1).getAddress().getSensorId());
        assertEquals(4, night.getCommands().size());
        Macro.Command pair = night.getCommands().get(0);
        assertEquals(2, pair.getSlot(0).getAddress());
        assertEquals(3, pair.getSlot(1).getAddress());
        assertEquals(30, night.getCommands().get(1).getIndex());
        assertEquals(named("Yard:Lights").getKey(), night.getCommands().get(2).getAddress());
        assertTrue(night.getCommands().get(3).getValue() > 0);
        assertEquals(0, night.getRepeatCount());

        // the saved screen no longer takes sensor events into its automation
        Macro draft = editor.automation;
        int items = draft.getItems().size();
        link.station.command("sensor 1 40 1");
        StandInLink.await(() -> Sensor.findSensor(40, Sensor.SensorType.SENSOR_TYPE_S88) != null);
        assertEquals(items, draft.getItems().size());

        // cancel leaves the app's automation as it was
        editor = Robolectric.buildActivity(ActivityNewAutoControl.class,
                new Intent().putExtra("acId", night.getKey())).setup().get();
        ((LinearLayout) editor.findViewById(R.id.layoutConditions)).getChildAt(0).performClick();
        ((Switch) popup().findViewById(R.id.swConditionTrue)).setChecked(false);
        // The first condition was switched off in the popup, but after cancel the stored
        // automation still holds it as true, so the change never reached it.
        editor.findViewById(R.id.btnCanc).performClick();
        assertTrue(night.getItems().get(0).getState());

        // edit: the stored automation opens filled in, and the new name replaces the old one
        editor = Robolectric.buildActivity(ActivityNewAutoControl.class,
                new Intent().putExtra("acId", night.getKey())).setup().get();
        assertEquals("Night", ((EditText) editor.findViewById(R.id.editName)).getText().toString());
        ((EditText) editor.findViewById(R.id.editName)).setText("Late");
        editor.findViewById(R.id.btnSave).performClick();
        StandInLink.await(() -> named("Yard:Late") != null);
        // Still two automations, Lights and Late: the edit replaced Night instead of adding a new
        // one, and kept its four commands.
        assertEquals(2, TcsManager.getSwitches().size());
        assertEquals(4, named("Yard:Late").getCommands().size());
    }
}
