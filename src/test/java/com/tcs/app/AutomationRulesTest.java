/*
 * Robolectric tests of sensor lookup, automation (Macro) coding and AutoControlAdapter grouping,
 * with no station connected. setUp starts TcsManager, empties its sensor and automation lists, and
 * routes every outgoing frame into sent, so tests inspect the frames the session would have
 * written. Two sensors share address 3 but differ in type (S88 inactive, RS-bus active), which
 * shows that the finders match on type as well as address. Replies are fed back with
 * dispatchPacket, and the main looper is run so they are applied.
 */
package com.tcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.Device;
import app.core.Macro;
import app.core.Sensor;
import app.core.TcsManager;
import app.core.TcsProtocol;
import app.ui.AutoControlAdapter;

/** Rules under A14-A16: sensor finders and labels, the coding of conditions, grouping by name. */
@RunWith(RobolectricTestRunner.class)
public class AutomationRulesTest {
    /**
     * Frames written by the session, in order; setPacketWriter in setUp appends to it.
     */
    private final List<byte[]> sent = new ArrayList<>();

    @Before
    public void setUp() {
        TcsManager.start(new byte[]{1, 2, 3}, "test");
        // TcsManager keeps these lists beyond a single test, so leftovers are removed before the
        // two sensors are added.
        TcsManager.getSensors().clear();
        TcsManager.getSwitches().clear();
        TcsManager.getSession().setPacketWriter(sent::add);
        Sensor.addSensor(new Sensor(3, Sensor.SensorType.SENSOR_TYPE_S88.getCode(), 0));
        Sensor.addSensor(new Sensor(3, Sensor.SensorType.SENSOR_TYPE_RSBUS.getCode(), 1));
    }

    private static byte[] payloadOf(byte[] frame) {
        // Drops the 20-byte frame header and the 2-byte tail, leaving only the payload.
        return Arrays.copyOfRange(frame, 20, frame.length - 2);
    }

    @Test
    public void sensorFindersTellTypesApartAndAddNoTwin() {
        Sensor rs = Sensor.findSensor(3, Sensor.SensorType.SENSOR_TYPE_RSBUS);
        assertTrue(rs.getActive());
        assertSame(rs, Sensor.findSensorByCode(3, Sensor.SensorType.SENSOR_TYPE_RSBUS.getCode()));
        assertNull(Sensor.findSensorByCode(3, Sensor.SensorType.SENSOR_TYPE_RAILCOM.getCode()));
        // a twin only updates the stored sensor
        assertFalse(Sensor.addSensor(new Sensor(3, Sensor.SensorType.SENSOR_TYPE_RSBUS.getCode(), 0)));
        // The twin's inactive flag was copied onto the stored sensor instead of a second entry
        // being added.
        assertFalse(rs.getActive());
        assertEquals(2, TcsManager.getSensors().size());
    }

    @Test
    public void sensorLabelsAreTheNamesTheStationSettingsCompare() {
        Device device = new Device();
        for (Sensor.SensorType type : Sensor.SensorType.values()) {
            if (type == Sensor.SensorType.SENSOR_TYPE_ALL) continue;
            sent.clear();
            // Each type's label is sent as the XNet sensor setting, and that type's code must come
            // out as the last payload byte.
            device.setXnetSensors(type.getLabel(), true);
            byte[] payload = payloadOf(sent.get(0));
            assertEquals(type.getLabel(), type.getCode(), payload[payload.length - 1]);
        }
    }

    @Test
    public void conditionsAreCodedWithTheirSensorTypeAndReadBack() {
        // Automation 7, with priority 2, whose two conditions use address 3 under different sensor
        // types.
        Macro macro = new Macro(7, "Yard:Gate", true, 2);
        macro.addItemWithType(Sensor.SensorType.SENSOR_TYPE_RSBUS, 3, true);
        macro.addItemWithType(Sensor.SensorType.SENSOR_TYPE_S88, 3, false);
        TcsManager.getSession().sendAutomationAdd(macro);
        byte[] record = payloadOf(sent.get(0));
        // Wraps the sent record as a one-entry AUTOMATION_LIST reply: the count 1, a zero byte,
        // then the record, dispatched with a blank 16-byte header.
        byte[] list = new byte[record.length + 2];
        list[0] = 1;
        System.arraycopy(record, 0, list, 2, record.length);
        TcsManager.getSession().dispatchPacket(TcsProtocol.Command.AUTOMATION_LIST, new byte[16], list, list.length);
        ShadowLooper.idleMainLooper();     // item replies are handled on the main thread

        Macro read = TcsManager.getSwitch(7);
        assertEquals(2, read.getPriority());
        // Each condition resolves back to the stored sensor of its own type, so the RS-bus and S88
        // sensors at address 3 stay distinct.
        assertSame(Sensor.findSensor(3, Sensor.SensorType.SENSOR_TYPE_RSBUS), read.getItems().get(0).getAddress());
        assertTrue(read.getItems().get(0).getState());
        assertSame(Sensor.findSensor(3, Sensor.SensorType.SENSOR_TYPE_S88), read.getItems().get(1).getAddress());
        assertFalse(read.getItems().get(1).getState());
    }

    @Test
    public void automationsAreGroupedByTheGroupPartOfTheirName() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The names cover two entries in one group, a name with no group part, and a group that
        // sorts first.
        List<Macro> macros = new ArrayList<>(Arrays.asList(new Macro(1, "Yard:B", true, 0),
                new Macro(2, "Loose", true, 0), new Macro(3, "Depot:C", true, 0), new Macro(4, "Yard:A", true, 0)));
        AutoControlAdapter adapter = new AutoControlAdapter(activity, macros);

        assertEquals(3, adapter.getGroupCount());
        // Groups are sorted by name, and the group for names with no group part comes last,
        // labelled with the unknown-category string.
        assertEquals("Depot", adapter.getGroup(0));
        assertEquals("Yard", adapter.getGroup(1));
        assertEquals(activity.getString(R.string.autocontrol_unknown_category), adapter.getGroup(2));
        // Children are sorted by short name, so A comes before B even though B was listed first.
        assertEquals("A", adapter.getChild(1, 0).getShortName());
        assertEquals("B", adapter.getChild(1, 1).getShortName());
        assertEquals(2, adapter.getChild(2, 0).getKey());

        // each automation goes into its own group, also when another group was opened after it
        macros.add(new Macro(5, ":Spare", true, 0));
        // refresh rebuilds the groups from the grown list.
        adapter.refresh();
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals(2, adapter.getChildrenCount(2));
    }

    @Test
    public void anEditARemovalAndTheRunButtonSendTheirOwnCommands() {
        Macro macro = new Macro(7, "Yard:Gate", true, 0);
        // Modifying, deleting and running each write one frame, and the byte at index 1 of each
        // frame gives its command.
        macro.notifyModified();
        macro.notifyDeleted();
        AutoControlAdapter adapter = new AutoControlAdapter(Robolectric.setupActivity(Activity.class), Arrays.asList(macro));
        // A row built with no convertView or parent still has a working Run button.
        adapter.getChildView(0, 0, false, null, null).findViewById(R.id.btnRun).performClick();
        assertEquals(Arrays.asList(TcsProtocol.Command.AUTOMATION_ADD_FLAG, TcsProtocol.Command.AUTOMATION_DEL,
                TcsProtocol.Command.AUTOMATION_RUN), Arrays.asList(TcsManager.getSession().commandOf(sent.get(0)[1]),
                TcsManager.getSession().commandOf(sent.get(1)[1]), TcsManager.getSession().commandOf(sent.get(2)[1])));
    }
}
