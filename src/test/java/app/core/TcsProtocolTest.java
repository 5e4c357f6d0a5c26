/*
 * Tests the session protocol without a network. setUp restarts TcsManager, clears its shared lists
 * and routes every frame the session would send into the sent list. Replies are injected through
 * dispatchPacket, and the main looper is run so listeners fire before the assertions. Some tests
 * feed whole frames through PacketParser instead. TcsManager's state outlives each test, so tests
 * that add devices or nodes remove them again.
 */
package app.core;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Robolectric supplies the Android classes and the main looper that item replies are posted to.
 */
@RunWith(RobolectricTestRunner.class)
public class TcsProtocolTest {
    private TcsProtocol session;
    private final List<byte[]> sent = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final byte[] id = new byte[16];

    @Before
    public void setUp() {
        TcsManager.start(new byte[]{1, 2, 3}, "test-android-id");
        TcsManager.setAdminMode();
        // Trains, accessories, sensors and switches live in TcsManager across tests. Clearing them
        // keeps earlier tests' entries out of lookups.
        TcsManager.getTrains().clear();
        TcsManager.getAccessories().clear();
        TcsManager.getSensors().clear();
        TcsManager.getSwitches().clear();
        session = TcsManager.getSession();
        // Replaces the transport: each built frame is appended to sent.
        session.setPacketWriter(sent::add);
    }

    /**
     * Narrows each int to a byte, so 0xFF becomes -1 and 200 becomes -56.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** Hands a reply to the session; item replies are handled on the main looper, which this runs. */
    private void reply(TcsProtocol.Command command, byte[] payload) {
        session.dispatchPacket(command, id, payload, payload.length);
        ShadowLooper.idleMainLooper();
    }

    private static byte[] payloadOf(byte[] frame) {
        // Cuts the frame down to its payload: the 20 bytes in front and the 2-byte CRC at the end
        // are dropped.
        return Arrays.copyOfRange(frame, 20, frame.length - 2);
    }

    @Test
    public void framesReachDispatchWhateverTheirCrc() {
        List<Byte> results = new ArrayList<>();
        session.setProgramListener(results::add);
        PacketParser parser = new PacketParser(session, PacketParser.TransportType.TCP);
        boolean highCrc = false;
        for (int r = 0; r < 256; r++) {
            byte[] frame = session.buildFrame(TcsProtocol.Command.CV_WRITE, bytes(r));
            // The last byte is the CRC's high byte, matching the low-byte-first write in the
            // encryption test.
            highCrc |= (frame[frame.length - 1] & 0x80) != 0;
            parser.parse(frame, frame.length);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(highCrc);
        assertEquals(256, results.size());
        // Results arrive in order, so entry 200 carries the byte 200, which is -56 when signed.
        assertEquals((byte) 200, (byte) results.get(200));
    }

    @Test
    public void encryptedPayloadRoundTripsAndDamageRaisesSec() {
        Device device = new Device();
        device.setHardwareVersion(bytes(0, 3, 4));
        device.setSecretKey("TCS-123456-654321".getBytes());
        device.setCipherIv("bus1".getBytes());
        device.setAdminKey(TcsProtocol.md5("1234"));
        session.setDevice(device);
        List<String> got = new ArrayList<>();
        session.setCvListener((error, cv, value) -> got.add(error + "/" + cv + "/" + value));
        session.setErrorListener((code, status) -> got.add("err " + code + " " + (status & 0xFF)));

        byte[] frame = session.buildFrame(TcsProtocol.Command.CV_READ, bytes(0, 29, 0, 0x86, 0));
        assertEquals(32, frame[18]);
        // The session parses its own encrypted frame. The round trip must give error 0, CV 29 and
        // 0x86, which is 134.
        new PacketParser(session, PacketParser.TransportType.TCP).parse(frame, frame.length);
        ShadowLooper.idleMainLooper();

        // Flips one bit, then recomputes the CRC and writes it low byte first, so the frame passes
        // the CRC check and only the decryption check can fail. The expected outcome is error 112
        // with status 253.
        frame[25] ^= 0x40;
        short crc = TcsProtocol.crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        // No looper run follows this parse, yet the error is in the list, so the error listener
        // fires within parse.
        new PacketParser(session, PacketParser.TransportType.TCP).parse(frame, frame.length);

        assertEquals(Arrays.asList("0/29/134", "err 112 253"), got);
    }

    @Test
    public void sessionRepliesReachTheirListeners() {
        Device device = new Device();
        session.setDevice(device);
        session.setInitListener(pending -> events.add("init " + pending));
        session.setStatusListener(status -> events.add(status.name()));
        session.setErrorListener((code, status) -> events.add("error " + code + " " + status));
        session.setDiscoveryListener(found -> events.add(found.getName() + " " + found.getHardwareVersion()
                + " " + found.getAddress() + " " + found.getCipherIvText()));
        // Each reply reaches its own listener in order. The empty DISCOVER and the GET_CONFIG and
        // GET_PREFERENCE replies add no event, so the list holds four entries.
        reply(TcsProtocol.Command.DEVICE_INIT, bytes(1));
        reply(TcsProtocol.Command.STATUS, bytes(6));
        reply(TcsProtocol.Command.ERROR, bytes(0x21, 34));
        reply(TcsProtocol.Command.DISCOVER, new byte[0]);
        reply(TcsProtocol.Command.DISCOVER, concat(bytes(0, 4, 5, 1, 0, 7, 0), "TCS-000000-000001".getBytes(),
                bytes(2), "S1".getBytes(), bytes(9), "127.0.0.1".getBytes(), bytes(2), "b7".getBytes()));
        reply(TcsProtocol.Command.GET_CONFIG, bytes(3, 0xC4, 0x09, 0, 0));
        reply(TcsProtocol.Command.GET_PREFERENCE, bytes(0x01, 1));
        assertEquals(Arrays.asList("init true", "TCS_STATUS_FWUPDATE", "error 33 34", "S1 405 127.0.0.1 b7"), events);
        // GET_CONFIG and GET_PREFERENCE update the device set on the session instead of raising
        // events.
        assertEquals(2.5, device.getVoltage(), 0.0);
        assertTrue(device.isXnetEnabled());
    }

    @Test
    public void trainListIsDecodedIntoTheTrains() {
        // The proxy records only method names, so the list shows which TrainListener callbacks
        // fired.
        session.setTrainListener((TcsProtocol.TrainListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{TcsProtocol.TrainListener.class},
                (proxy, method, args) -> events.add(method.getName())));
        Locomotive record = new Locomotive("BR 01", 3, 28, 1, 2, 0);
        record.setLocoId(7);
        record.setMaxSpeedAndUnit(120, 1);
        // The bytes after record.toBytes() are checked only through the getters below.
        reply(TcsProtocol.Command.TRAIN_LIST, concat(bytes(1, 0), record.toBytes(),
                bytes(5, 0, 1, 14, 0, 0x10, 1, 0x03, 0x11, 0, 0x04)));

        // The train is found by its locoId 7, not by its number 3.
        Locomotive train = TcsManager.getTrainByAddress(7);
        assertEquals(Arrays.asList("onTrainsListed"), events);
        assertEquals("BR 01", train.getName());
        assertEquals(3, train.getNumber());
        assertEquals(120, train.getMaxSpeed());
        assertEquals(5, train.getFlags());
        assertTrue(train.isToggled());
        assertEquals(14, train.getPosition());
        assertEquals(0x10, train.getFunctionKindCode(0));
        assertEquals(1, train.getFunctionOrder(0));
        assertTrue(train.isFunctionState(0) && train.isFunctionOn(0) && !train.isFunctionMomentary(0));
        assertTrue(train.isFunctionMomentary(1));
    }

    @Test
    public void accessoryAndSensorRepliesAreDecoded() {
        List<Accessory> inited = new ArrayList<>();
        // Every callback stores args[0] as an Accessory. A callback with no arguments, or with an
        // int or byte argument, would therefore fail.
        session.setAccessoryListener((TcsProtocol.AccessoryListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{TcsProtocol.AccessoryListener.class},
                (proxy, method, args) -> inited.add((Accessory) args[0])));
        List<Sensor> sensors = new ArrayList<>();
        session.setSensorEventListener(new TcsProtocol.SensorEventListener() {
            public void onSensorsListed() { }
            public void onSensorEvent(Sensor sensor, boolean state) { sensors.add(sensor); }
        });
        Accessory record = new Accessory(9, "Gate", 12, Accessory.Category.TURNOUT, 4, 2);
        record.configureOutput(0, 0, 1);
        record.configureOutput(1, 1, 2);
        // The encoded accessory is followed by two more bytes. Afterwards, address 1 is expected
        // on and address 0 off.
        reply(TcsProtocol.Command.ACC_INIT_ON, concat(record.encode(), bytes(0, 1)));
        reply(TcsProtocol.Command.SENSOR_EVENT, bytes(3, 5, 0, 1, 42, 0));

        Accessory acc = inited.get(0);
        // The decoded accessory is the same object that TcsManager holds under key 9.
        assertSame(acc, TcsManager.getAccessory(9));
        assertEquals("Gate 12 TURNOUT 2", acc.getName() + " " + acc.getNumber() + " " + acc.getCategory() + " "
                + acc.getSettingCodeAt(1));
        assertTrue(acc.getStateForAddress(1) && !acc.getStateForAddress(0));
        Sensor sensor = sensors.get(0);
        // The event's sensor is found again in Sensor's registry by number 5 and RailCom type,
        // with its address extra 42.
        assertSame(sensor, Sensor.findSensor(5, Sensor.SensorType.SENSOR_TYPE_RAILCOM));
        assertTrue(sensor.getActive());
        assertEquals(42, sensor.findExtra(Sensor.SensorExtra.SensorExtraType.SENSOR_XTRA_TYPE_ADDR).getValue());
    }

    @Test
    public void automationSentByTheAppIsReadBack() {
        session.setAutomationListener(new TcsProtocol.AutomationListener() {
            public void onAutomationsListed() { events.add("listed"); }
            public void onAutomationEnabled(int key, boolean enable) { events.add(key + " " + enable); }
            public void onAutomationAdded(int key) { }
            public void onAutomationRemoved(int key) { }
        });
        // The read-back splits "Yard:S1" at the colon into group Yard and short name S1.
        Macro macro = new Macro(4, "Yard:S1", true, 1);
        macro.setInterval(60);
        macro.addSpeedCommand(7, 20, true);
        // The slot-1 address 255 must come back as 255.
        macro.addPairCommand(9, 0, true, 255, false);
        macro.addWaitCommand(30);
        session.sendAutomationAdd(macro);
        // The list reply reuses the payload the app just sent, behind the two bytes 1 and 0, so
        // decoding must invert encoding.
        reply(TcsProtocol.Command.AUTOMATION_LIST, concat(bytes(1, 0), payloadOf(sent.get(0))));
        // The enable reply for key 4 is reported as "4 false".
        reply(TcsProtocol.Command.AUTOMATION_EN, bytes(4, 0, 0));

        Macro read = TcsManager.getSwitch(4);
        assertEquals(Arrays.asList("listed", "4 false"), events);
        assertEquals("Yard S1 60", read.getGroup() + " " + read.getShortName() + " " + read.getInterval());
        List<Macro.Command> commands = read.getCommands();
        assertEquals(3, commands.size());
        // Speed 20 comes back as the value with the forward flag, and the wait of 30 comes back
        // through getIndex.
        assertEquals(20, commands.get(0).getValue());
        assertTrue(commands.get(0).isFlag());
        assertEquals(255, commands.get(1).getSlot(1).getAddress());
        assertEquals(30, commands.get(2).getIndex());
    }

    @Test
    public void transferRepliesReachTheirListeners() {
        Locomotive train = new Locomotive("A", 3, 28, 1, 0, 0);
        train.setLocoId(7);
        // The image listener receives this train, named A, for the reply that starts with id 7.
        TcsManager.getTrains().add(train);
        session.setImageListener(new TcsProtocol.ImageListener() {
            public void onTrainImage(Locomotive t, byte[] data, int offset, int length) {
                // The last payload byte 0xD8, read as a signed byte, prints as -40.
                events.add(t.getName() + " " + offset + " " + length + " " + data[1]);
            }
            public void onAccessoryImage(Accessory a, byte[] data, int offset, int length) { }
        });
        session.setLoggingListener((TcsProtocol.LoggingListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{TcsProtocol.LoggingListener.class},
                (proxy, method, args) -> events.add(method.getName() + (args != null ? Arrays.deepToString(args) : ""))));
        session.setFwUpdateListener(status -> events.add("fw " + status));
        reply(TcsProtocol.Command.TRAIN_IMAGE_GET, bytes(7, 0, 0x10, 0x27, 0, 0, 0xFF, 0xD8));
        reply(TcsProtocol.Command.LOGGING, bytes(3, 2, 0));
        reply(TcsProtocol.Command.LOGGING, bytes(2, 'o', 'k'));
        // A one-byte LOGGING reply is expected to end the transfer with onLoggingDone.
        reply(TcsProtocol.Command.LOGGING, bytes(2));
        reply(TcsProtocol.Command.FW_UPDATE, bytes(59));
        assertEquals(Arrays.asList("A 10000 2 -40", "onLoggingLevel[2]", "onLoggingData[[111, 107]]",
                "onLoggingDone", "fw 59"), events);
    }

    @Test
    public void handsetListIsDecoded() {
        List<NetworkConfig> list = new ArrayList<>();
        // list::addAll collects every handset the reply carries.
        session.setDeviceListListener(list::addAll);
        reply(TcsProtocol.Command.DEVICE_LIST, concat(bytes(1, 0, 3, 0, 2, 1, 1, 4), new byte[16],
                bytes(5), "Phone".getBytes()));
        NetworkConfig handset = list.get(0);
        assertEquals("Phone 3 WIFI", handset.getName() + " " + handset.getId() + " " + handset.getTypeName());
        // All three flags are expected to be true from this single reply.
        assertTrue(handset.isAdmin() && handset.isAllowed() && handset.isPending());
    }

    @Test
    public void managerLooksUpByTheirKeys() {
        Locomotive train = new Locomotive("A", 3, 28, 1, 0, 0);
        train.setLocoId(7);
        TcsManager.getTrains().add(train);
        Device device = new Device();
        device.setSecretKey("TCS-1".getBytes());
        TcsManager.getDevices().add(device);
        TcsManager.getAccessories().add(new Accessory(9, "Gate", 12, Accessory.Category.TURNOUT, 4, 2));
        TcsManager.getSwitches().add(new Macro(4, "M", true, 1));

        assertSame(train, TcsManager.getTrainByAddress(7));
        // getTrain looks up by number and getTrainByAddress by locoId, so 3 finds the train only
        // through getTrain.
        assertSame(train, TcsManager.getTrain(3));
        assertNull(TcsManager.getTrainByAddress(3));
        assertEquals(12, TcsManager.getAccessory(9).getNumber());
        assertEquals("M", TcsManager.getSwitch(4).getName());
        // findDevice matches the full 40-byte key. The same text padded with zero bytes to 40 is
        // found, but the bare 5 bytes are not.
        assertSame(device, TcsManager.findDevice(Arrays.copyOf("TCS-1".getBytes(), 40)));
        assertNull(TcsManager.findDevice("TCS-1".getBytes()));
        // Removed again so the shared device list is unchanged for later tests.
        TcsManager.getDevices().remove(device);
    }

    @Test
    public void trainsAccessoriesAutomationsAndSensorsSerialize() throws Exception {
        Locomotive train = new Locomotive("A", 3, 28, 1, 5, 0);
        Accessory gate = new Accessory(9, "Gate", 12, Accessory.Category.TURNOUT, 4, 2);
        gate.configureOutput(1, 1, 2);
        TcsManager.getAccessories().add(gate);
        Sensor sensor = new Sensor(3, Sensor.SensorType.SENSOR_TYPE_RAILCOM.getCode(), 1);
        sensor.setExtra(1, 42);
        // With the sensor registered first, the macro item for RailCom sensor 3 carries its extra
        // 42 through serialisation.
        Sensor.addSensor(sensor);
        Macro macro = new Macro(4, "Yard:S1", true, 1);
        macro.addItemWithType(Sensor.SensorType.SENSOR_TYPE_RAILCOM, 3, true);
        macro.addPairCommand(9, 0, true, 1, false);

        // Each object goes through AppSettings.serialize and deserialize. The assertions check
        // fields that must survive the round trip.
        assertEquals(5, ((Locomotive) app.ui.AppSettings.deserialize(app.ui.AppSettings.serialize(train))).getFunctionCount());
        assertEquals(2, ((Accessory) app.ui.AppSettings.deserialize(app.ui.AppSettings.serialize(gate))).getSettingCodeAt(1));
        Macro read = (Macro) app.ui.AppSettings.deserialize(app.ui.AppSettings.serialize(macro));
        assertEquals(42, read.getItems().get(0).getAddress().findExtra(Sensor.SensorExtra.SensorExtraType.SENSOR_XTRA_TYPE_ADDR).getValue());
        assertEquals(1, read.getCommands().get(0).getSlot(1).getAddress());
    }

    @Test
    public void aTransferFromOffsetZeroReplacesTheStoredImage() {
        Locomotive train = new Locomotive("A", 3, 28, 1, 0, 0);
        // An append at offset 0 replaces the stored bytes, and a later offset extends them. So
        // 1,2,3 and then 4,5 at 0 give 4,5, and then 6 at 2 gives 4,5,6.
        train.appendImage(bytes(1, 2, 3), 0, 3);
        train.appendImage(bytes(4, 5), 0, 2);
        train.appendImage(bytes(6), 2, 1);
        assertArrayEquals(bytes(4, 5, 6), train.getImage());
        Accessory lamp = new Accessory(9, "Lamp", 9, Accessory.Category.LIGHT, 1, 8);
        // Accessory data follows the same rule through appendData.
        lamp.appendData(bytes(1, 2, 3), 0, 3);
        lamp.appendData(bytes(4, 5), 0, 2);
        lamp.appendData(bytes(6), 2, 1);
        assertArrayEquals(bytes(4, 5, 6), lamp.getData());
    }

    @Test
    public void managerRemovesStationsAndNetworksAndSortsNewestFirst() {
        TcsManager.getDevices().clear();
        Device keyless = new Device();
        keyless.secretKey = null;
        Device cellar = new Device();
        cellar.setSecretKey("TCS-1".getBytes());
        cellar.setTimestamp(1_000L);
        TcsManager.getDevices().add(keyless);
        TcsManager.getDevices().add(cellar);
        // Only the device with the matching key is removed; a stored null key does not stop the
        // search.
        TcsManager.removeDevice(cellar.secretKey);
        assertEquals(1, TcsManager.getDevices().size());
        assertSame(keyless, TcsManager.getDevices().get(0));
        TcsManager.getDevices().clear();

        TcsManager.NetworkNode hidden = new TcsManager.NetworkNode();
        TcsManager.NetworkNode home = new TcsManager.NetworkNode();
        home.address = "aa:bb";
        // A node with no address can be added and removed just like one with an address.
        TcsManager.addOrUpdateNode(hidden);
        TcsManager.addOrUpdateNode(home);
        TcsManager.removeNode(home);
        assertTrue(TcsManager.getNodes().contains(hidden) && !TcsManager.getNodes().contains(home));
        TcsManager.removeNode(hidden);
        assertFalse(TcsManager.getNodes().contains(hidden));

        // 30 days apart: the newer station comes first
        Device newer = new Device();
        // 30 days is 2,592,000,000 ms, which is beyond int range, so the L suffix on 30L keeps the
        // product exact.
        newer.setTimestamp(1_000L + 30L * 24 * 3600 * 1000);
        List<Device> stations = new ArrayList<>(Arrays.asList(cellar, newer));
        // Device's natural order puts the later timestamp first.
        java.util.Collections.sort(stations);
        assertEquals(Arrays.asList(newer, cellar), stations);
    }
}
