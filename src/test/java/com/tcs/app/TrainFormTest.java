/*
 * Checks ActivityNewTrain and ActivityEditTrain against a Device held in memory, with no
 * connection. demoStation starts TcsManager before every test and gives its session and selection
 * a type-7 device at 2.0.13 with the version check disabled. It also empties the train list, so
 * every test starts on a demo station with no trains. Tests then change the device's type and
 * version and build fresh forms to cross the version gates. Finally they press Save to see which
 * field error, error row or finished state follows.
 */
package com.tcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.Device;
import app.core.Locomotive;
import app.core.TcsManager;
import app.core.TcsProtocol;

/**
 * Input checks and version gates of the train form (new and edit).
 */
@RunWith(RobolectricTestRunner.class)
public class TrainFormTest {

    /**
     * Kept so tests can lower the type and version after setup; forms built afterwards see the
     * change.
     */
    private Device device;

    @Before
    public void demoStation() {
        TcsManager.start(TcsProtocol.getVersionBytes(), "test");
        device = new Device();
        // With the version check disabled the device acts as the demo station, so Save puts trains
        // into TcsManager's list at once and the tests read it without waiting.
        device.setVersionCheckDisabled(true);
        device.setType((byte) 7);
        device.setHardwareVersion(new byte[]{2, 0, 13});
        TcsManager.getSession().setDevice(device);
        TcsManager.setSelectedDevice(device);
        // TcsManager.getTrains is reached statically, so trains from an earlier test would remain
        // without this clear.
        TcsManager.getTrains().clear();
    }

    @Test
    public void newTrainChecksCategoryNameAddressAndNumbers() {
        ActivityNewTrain form = Robolectric.buildActivity(ActivityNewTrain.class).setup().get();
        EditText name = form.findViewById(R.id.editName);
        EditText address = form.findViewById(R.id.editAddress);
        View save = form.findViewById(R.id.btnSave);
        View errorRow = form.findViewById(R.id.tableRowError);

        // With nothing filled in, the missing category is reported in the error row rather than on
        // a field.
        save.performClick();
        assertEquals(View.VISIBLE, errorRow.getVisibility());
        ((RadioGroup) form.findViewById(R.id.train_category)).check(R.id.train_category_diesel);
        save.performClick();
        // Once a category is chosen the error row hides and the empty name gets a field error, so
        // the checks run category, then name, then address.
        assertEquals(View.GONE, errorRow.getVisibility());
        assertNotNull(name.getError());
        name.setText("Taurus");
        save.performClick();
        assertNotNull(address.getError());
        // A non-numeric address such as x1 brings the error row back and adds no train.
        address.setText("x1");
        save.performClick();
        assertEquals(View.VISIBLE, errorRow.getVisibility());
        assertTrue(TcsManager.getTrains().isEmpty());
        address.setText("12");
        // With a numeric address the form saves and finishes.
        save.performClick();
        assertTrue(form.isFinishing());
        Locomotive added = TcsManager.getTrains().get(0);
        assertEquals(12, added.getNumber());
        assertEquals(Locomotive.LocoType.DIESEL, added.getLocoType());
        // Speed steps and function count were never set in the form: 128 and 29 are what it saves
        // by default on this 2.0.13 station.
        assertEquals(128, added.getSpeedSteps());
        assertEquals(29, added.getFunctionCount());
    }

    @Test
    public void versionGatesOnCategoriesAndFunctionCounts() {
        ActivityNewTrain form = Robolectric.buildActivity(ActivityNewTrain.class).setup().get();
        assertTrue(form.findViewById(R.id.train_category_wagon).isEnabled());
        assertTrue(form.findViewById(R.id.train_category_motor_unit).isEnabled());
        // At type 7 and 2.0.13 every category is enabled and the function spinner offers 69
        // counts.
        assertEquals(69, ((Spinner) form.findViewById(R.id.spinMaxFunc)).getCount());

        // a type-7 station below 2.0.13 has no unit categories
        device.setHardwareVersion(new byte[]{2, 0, 12});
        // A new form is built after each device change because the gates are applied when the form
        // is set up.
        form = Robolectric.buildActivity(ActivityNewTrain.class).setup().get();
        assertTrue(form.findViewById(R.id.train_category_wagon).isEnabled());
        assertFalse(form.findViewById(R.id.train_category_electric_unit).isEnabled());

        // an older station: no wagons below 418, 29 functions below 10300
        device.setType((byte) 1);
        // Type 1 at 0.4.17 falls under both gates named in the comment above.
        device.setHardwareVersion(new byte[]{0, 4, 17});
        form = Robolectric.buildActivity(ActivityNewTrain.class).setup().get();
        assertFalse(form.findViewById(R.id.train_category_wagon).isEnabled());
        assertFalse(form.findViewById(R.id.train_category_motor_unit).isEnabled());
        assertEquals(29, ((Spinner) form.findViewById(R.id.spinMaxFunc)).getCount());
        // The edit form applies the same gates; after the clear no train has id 0, and the name
        // field still opens without an error.
        ActivityEditTrain edit = Robolectric.buildActivity(ActivityEditTrain.class,
                new android.content.Intent().putExtra("train_id", 0)).setup().get();
        assertFalse(edit.findViewById(R.id.train_category_wagon).isEnabled());
        assertEquals(29, ((Spinner) edit.findViewById(R.id.spinMaxFunc)).getCount());
        assertNull(((EditText) edit.findViewById(R.id.editName)).getError());
    }

    /** Saves the new-train form for "Taurus" at 12 with the given max speed. */
    private static ActivityNewTrain newTaurus(String maxSpeed) {
        // Only name, address, max speed and category are filled in, so the outcome turns on
        // maxSpeed alone; the form is returned for the caller to check the error row or finishing.
        ActivityNewTrain form = Robolectric.buildActivity(ActivityNewTrain.class).setup().get();
        ((EditText) form.findViewById(R.id.editName)).setText("Taurus");
        ((EditText) form.findViewById(R.id.editAddress)).setText("12");
        ((EditText) form.findViewById(R.id.editMaxSpeed)).setText(maxSpeed);
        ((RadioGroup) form.findViewById(R.id.train_category)).check(R.id.train_category_diesel);
        form.findViewById(R.id.btnSave).performClick();
        return form;
    }

    @Test
    public void formsSaveATooLongMaxSpeedAnUnknownTrainAndNoStation() throws Exception {
        // a max speed beyond int range shows the error row, in both forms
        assertEquals(View.VISIBLE, newTaurus("99999999999").findViewById(R.id.tableRowError).getVisibility());
        device.setType((byte) 1);
        device.setHardwareVersion(new byte[]{0, 4, 17});   // 29 functions offered
        Locomotive big = new Locomotive("Big Boy", 40, 128, 1, 40, 0);
        // Id 7 is what the edit form's train_id below must match to load this train.
        big.setLocoId(7);
        TcsManager.getTrains().add(big);
        ActivityEditTrain edit = Robolectric.buildActivity(ActivityEditTrain.class,
                new android.content.Intent().putExtra("train_id", 7)).setup().get();
        ((EditText) edit.findViewById(R.id.editMaxSpeed)).setText("99999999999");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tableRowError).getVisibility());

        // 40 functions are not offered: the nearest count, 29, is saved
        ((EditText) edit.findViewById(R.id.editMaxSpeed)).setText("");
        edit.findViewById(R.id.btnSave).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(29, TcsManager.getTrains().get(0).getFunctionCount());

        // an id that matches no train leaves the form empty; filled in, it saves
        edit = Robolectric.buildActivity(ActivityEditTrain.class,
                new android.content.Intent().putExtra("train_id", 99)).setup().get();
        ((EditText) edit.findViewById(R.id.editName)).setText("Mogul");
        ((EditText) edit.findViewById(R.id.editAddress)).setText("5");
        ((RadioGroup) edit.findViewById(R.id.train_category)).check(R.id.train_category_steam);
        // Category, name and address are enough to pass the checks even though no train was
        // loaded.
        edit.findViewById(R.id.btnSave).performClick();
        assertTrue(edit.isFinishing());

        // no station and no session, as when the screen comes back after the app's process ended
        StandInLink.processRestarted();
        edit = Robolectric.buildActivity(ActivityEditTrain.class,
                new android.content.Intent().putExtra("train_id", 7)).setup().get();
        edit.findViewById(R.id.btnSave).performClick();
        // With no station and no session both forms still finish on Save rather than staying open.
        assertTrue(edit.isFinishing());
        assertTrue(newTaurus("").isFinishing());
    }
}
