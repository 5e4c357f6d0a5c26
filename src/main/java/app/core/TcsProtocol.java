/*
 * Turns session actions into framed, optionally encrypted requests and turns station replies back
 * into model updates and listener calls. Each send method builds its payload with the Out writer,
 * buildFrame adds the header and CRC, and send routes DISCOVER to the discoverySender and every
 * other command to the packetWriter. Replies come in through dispatchPacket, which reads them with
 * the In cursor. Session replies are handled on the caller's thread. Item replies are posted to
 * the main looper, where dispatchItem updates the shared lists in TcsManager and the Locomotive,
 * Accessory, Sensor and Macro objects. The session device must be set with setDevice before
 * encrypted traffic and before preference or config replies can be applied; disconnect drops both
 * the writer and the device.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/*
 * TCS protocol session: builds request frames, decodes replies and hands them to the listeners.
 *
 * FRAME (as PacketParser reads it)
 *   0x88 | command code | 16-byte id | LE16 payload length | payload | LE16 CRC
 *   CRC: CRC-16/CCITT (poly 0x1021, register starts at 0xFFFF, no final xor), over every byte
 *   from 0x88 through the last payload byte (crc16Update per byte; crc16 does a whole buffer).
 *   Id: app -> station: md5 of the ANDROID_ID given to the constructor (the handset's identity).
 *       station -> app: the station's 16-byte guid (the app keeps it in Device.guid on DISCOVER,
 *       and ignores it otherwise).
 *   Encryption: every payload except DISCOVER's, in both directions, is Device.encrypt(plain)
 *   when the session device isVersionSupported() (hardware >= 0.3.4) and the payload is not empty.
 *   The key comes from the station UID, its "b" value and the auth key of the login mode
 *   (admin md5(PIN), user md5(user PIN), guest md5("GUEST_PASSWORD")); a station learns the
 *   mode by trying its keys on the first payload (the MD5 tag only matches with the right one).
 *   Protocol version (getVersionBytes/getVersion): 1.0 = 100; a station advertising a higher "pv"
 *   is refused by the app.
 *   All numbers are little-endian; LE16/LE32 = 2/4 bytes, low byte first. Strings are UTF-8.
 *
 * RECORDS
 *   TR (train)   = Locomotive.toBytes(): LE16 locoId, LE16 DCC address (number), type, function
 *                  count, speed steps, LE16 max speed, unit, name length, name, LE16 crc16 over
 *                  the bytes before it, 0x00.
 *   TS (train state) = TR, LE16 owner id (Locomotive flags, 0 = nobody), direction (0/1 =
 *                  isToggled), speed (0..steps), linked count, LE16 linked locoId each, then per
 *                  function 0..count-1: kind code, order, flags (bit0 state, bit1 on/off type,
 *                  bit2 visible = "momentary").
 *   AR (accessory) = Accessory.encode(): LE16 address (station id, 0 = new), LE16 number (DCC),
 *                  category, mode, output count n, n x ((setting << 4) | (output address & 0xF)),
 *                  name length, name, LE16 crc16, 0x00.
 *   AS (accessory state) = AR, then n bytes: state of each output (0/1).
 *   SR (sensor)  = type (1 S88, 2 RS-BUS, 3 RailCom), LE16 id, active (0/1), LE16 address extra
 *                  (0 = none; for RailCom the loco address read).
 *   MR (automation) = LE16 key, flags (bit0 enabled, bit1 active), priority (1 AND, else OR),
 *                  LE16 interval s, LE16 offset, LE16 repeat count, name length, name ("group:short"),
 *                  item count, items [sensor type, LE16 sensor id, state], command count, commands
 *                  [type, ...]: 1 loco value: LE16 locoId, LE16 value, flag;
 *                  2 loco function: LE16 locoId, LE16 function, inverted;
 *                  3 accessory pair: LE16 accessory address, addr0, state0, addr1 (255 unused), state1;
 *                  4 automation: LE16 key, hold; 5 wait: LE16 seconds.
 *   NR (handset) = LE16 id, protocol (1 IP, 2 WIFI, 3 XNET, 4 LOCONET, 5 UART, 6 BLE, 7 USB, 8 Z21),
 *                  flags (1 admin), mode (1 allowed), options (1 connected, 2 disconnected,
 *                  4 pending, 8 disconnecting), 16 data bytes (the handset's header id), name
 *                  length, name.
 *
 * COMMANDS  (A = app -> station, S = station -> app; "-" = no reply)
 *  code name                  A payload                              S payload -> callback
 *  0x01 DISCOVER (UDP, never encrypted; multicast group/port of TcsManager)
 *                             empty                                  hw version[3], protocol version[2], type,
 *                                                                    secure, UID[17], name len, name,
 *                                                                    IPv4 text len, IPv4 text, b len, b
 *                                                                    -> DiscoveryListener.onDiscovered(Device)
 *  0x02 DEVICE_INIT           login mode (1..3), version len, app     status: 0 ready, 1 waiting for approval
 *                             version bytes, name len, phone name    -> InitListener.onInit(status != 0); the
 *                                                                    station sends [0] again once approved
 *  0x03 PING                  empty                                  empty -> PingReceivedListener
 *  0x04 PING_REQUEST          -                                      empty (station asks) -> PingRequestListener
 *  0x05 STATUS                -                                      status code (Device.StationStatus)
 *                                                                    -> StatusListener.onStatus
 *  0x06 ERROR                 -                                      failed command code, ErrorHandler.ErrorCode
 *                                                                    -> ErrorListener.onError(code, error)
 *  0x07 DATETIME              LE16 year, month 1..12, day, hour,     -
 *                             minute, second
 *  0x08 RESTART               empty                                  -
 *  0x09 EMERGENCY_STOP        0 stop all / 1 go (the STOP button     - (the station sends STATUS)
 *                             sends 0, GO and a call's end send 1)
 *  0x0A DCC_VOLTAGE           LE16 volts                             -
 *  0x0B CHANGE_NAME           name                                   -
 *  0x0C CHANGE_PASSWORD       0 admin / 1 user, PIN text             -
 *  0x0D SET_PREFERENCE        code, value bytes                      same -> Device.applyPreference
 *  0x0E GET_PREFERENCE        code                                   code, value bytes -> Device.applyPreference
 *  0x0F SET_CONFIG            code, LE32 value                       same -> config of the selected Device
 *  0x10 GET_CONFIG            code                                   code, LE32 value -> config: 0 current,
 *                                                                    1 power on, 2 extended, 3 voltage mV,
 *                                                                    4 fw update, 5 test, 6 proxy, 7 flags
 *  0x11 LOGGING               op: 0 off, 1 next log file,            op 0: 0, result, class -> onLoggingResult
 *                             2 first log file, 3 log count          op 3: 3, LE16 count -> onLoggingLevel
 *                                                                    op 1/2: op, file bytes -> onLoggingData,
 *                                                                    then op alone -> onLoggingDone
 *  0x12 SET_LOGGING           0/1                                    enabled, restart needed -> onLoggingEnabled
 *  0x13 DEVICE_LIST           filter (0 all)                         LE16 count, NR... -> onDeviceList
 *  0x14 DEVICE_EVENT          -                                      0 added / 1 removed, LE16 id, mode
 *                                                                    (protocol), code (options)
 *                                                                    -> onDeviceAdded / onDeviceRemoved
 *  0x15 ALLOW_DEVICE          LE16 id, allow 0/1                     - (the station sends DEVICE_EVENT)
 *  0x16 WIFI                  op (0 AP with new password, 1 client,  error code -> WifiListener.onWifi
 *                             2 off, 3 default AP), ssid len, ssid,
 *                             password len, password
 *  0x17 FW_UPDATE             state (1 start, 2 write, 3 end,        status (0 ok) -> FwUpdateListener
 *                             4 restart), LE32 offset, data (start:
 *                             LE32 size, write: chunk, end: LE16 crc16)
 *  0x20 TRAIN_LIST            type filter (0 all), LE16 start        LE16 count, TS... -> onTrainsListed
 *  0x21 TRAIN_INIT (add)      TR (locoId 0)                          LE16 new locoId -> onTrainAdded
 *  0x22 TRAIN_INIT_FULL (save) TR                                    TS -> onTrainChanged
 *  0x23 TRAIN_INIT_NAME (take) LE16 locoId                           TS (owner = this handset) -> onTrainInited
 *  0x24 TRAIN_INIT_BASIC (duplicate) LE16 locoId                     TS of the copy -> onTrainsListed
 *  0x25 TRAIN_INIT_ACCESSORY (state) LE16 locoId                     TS -> onTrainAccessory
 *  0x26 TRAIN_DEINIT (remove) LE16 locoId                            LE16 locoId -> onTrainRemoved, onDeinit
 *  0x27 TRAIN_RELEASE         LE16 locoId                            LE16 locoId -> onRelease
 *  0x28 TRAIN_CONTROL         LE16 locoId, speed, direction          -
 *  0x29 TRAIN_FUNCTION        LE16 locoId, function, state 0/1       -
 *  0x2A TRAIN_FUNCTION_TYPE   LE16 DCC address, LE16 locoId,         -
 *                             function, kind code, on/off type 0/1
 *  0x2B TRAIN_FUNCTION_ORDER  LE16 locoId, count, per function:      -
 *                             order, visible 0/1
 *  0x2C TRAIN_ADD_SET         LE16 locoId, LE16 member locoId        same -> onAddSet
 *  0x2D TRAIN_REMOVE_SET      LE16 locoId, LE16 member locoId        same -> onRemoveSet
 *  0x2E TRAIN_ASSIGN          LE16 locoId, LE16 handset id (0 none), LE16 locoId, LE16 owner -> onTrainUpdated
 *                             assign 0/1
 *  0x2F TRAIN_IMAGE_ADD       LE16 locoId, LE32 offset, LE32 total,  after the last chunk: status, LE16 locoId
 *                             JPEG chunk (<= 10000 bytes; the         -> onImageAdded
 *                             session sends all chunks itself)
 *  0x30 TRAIN_IMAGE_GET       LE16 locoId, LE32 offset, LE16 max     LE16 locoId, LE32 offset, data (empty =
 *                                                                    end) -> ImageListener.onTrainImage
 *  0x31 TRAIN_IMAGE_DEL       LE16 locoId                            status, LE16 locoId -> onImageDeleted,
 *                                                                    onTrainImageUpdated
 *      (sendTrainImage, after an upload, takes the train with TRAIN_INIT_NAME)
 *  0x40 ACC_LIST              category (0 all)                       LE16 count, AS... -> onAccessoriesListed
 *  0x41 ACC_INIT (add)        AR                                     AS -> onAccessoryAdded
 *  0x42 ACC_INIT_DETAILS (save; address 0 = new) AR                  AS -> onAccessoryUpdated
 *  0x43 ACC_INIT_ON (query)   LE16 address                           AS -> onAccessoryInit
 *  0x44 ACC_INIT_FLAGS (duplicate) LE16 address                      AS of the copy -> onAccessoryAdded
 *  0x45 ACC_DEINIT (remove)   LE16 address                           LE16 address -> onAccessoryRemoved,
 *                                                                    onAccessoryEvent
 *  0x46 ACC_CONTROL           LE16 address, output address, state    same (to every handset) -> onAccessoryChanged
 *  0x47 ACC_IMAGE_ADD         as TRAIN_IMAGE_ADD with LE16 address   status, LE16 address -> onAccessoryAdd
 *  0x48 ACC_IMAGE_GET         as TRAIN_IMAGE_GET with LE16 address   as TRAIN_IMAGE_GET -> onAccessoryImage
 *  0x49 ACC_IMAGE_DEL         LE16 address                           status, LE16 address -> onAccessoryDel
 *  0x50 SENSOR_LIST           type (0 all), flag                     LE16 count, SR... -> onSensorsListed
 *  0x51 SENSOR_READ           type, LE16 id                          SR -> onSensorEvent
 *  0x52 SENSOR_CONFIG         type, LE16 id, state                   -
 *  0x53 SENSOR_EVENT          -                                      SR (a sensor changed) -> onSensorEvent
 *  0x60 AUTOMATION_LIST       empty                                  LE16 count, MR... -> onAutomationsListed
 *  0x61 AUTOMATION_ADD        MR (key ignored: new)                  LE16 key -> onAutomationAdded
 *  0x62 AUTOMATION_ADD_FLAG   MR (replaces the same key)             LE16 key -> onAutomationAdded
 *  0x63 AUTOMATION_DEL        LE16 key                               LE16 key -> onAutomationRemoved
 *  0x64 AUTOMATION_EN         LE16 key, enable 0/1                   same -> onAutomationEnabled
 *  0x65 AUTOMATION_RUN        LE16 key                               -
 *  0x70 CV_READ               LE16 DCC address (0 = programming      error (0 ok), LE16 cv, LE16 value
 *                             track), LE16 cv                        -> CvListener.onCvRead
 *  0x71 CV_WRITE              LE16 DCC address (0 = programming      result (0 ok) -> ProgramListener.onProgram
 *                             track), LE16 cv, LE16 value
 */
public class TcsProtocol {

    /**
     * Each constant carries its wire code; commandOf maps a received code back to a constant by
     * scanning values().
     */
    public enum Command {
        DISCOVER(0x01), DEVICE_INIT(0x02), PING(0x03), PING_REQUEST(0x04), STATUS(0x05), ERROR(0x06),
        DATETIME(0x07), RESTART(0x08), EMERGENCY_STOP(0x09), DCC_VOLTAGE(0x0A), CHANGE_NAME(0x0B),
        CHANGE_PASSWORD(0x0C), SET_PREFERENCE(0x0D), GET_PREFERENCE(0x0E), SET_CONFIG(0x0F), GET_CONFIG(0x10),
        LOGGING(0x11), SET_LOGGING(0x12), DEVICE_LIST(0x13), DEVICE_EVENT(0x14), ALLOW_DEVICE(0x15),
        WIFI(0x16), FW_UPDATE(0x17),
        TRAIN_LIST(0x20), TRAIN_INIT(0x21), TRAIN_INIT_FULL(0x22), TRAIN_INIT_NAME(0x23), TRAIN_INIT_BASIC(0x24),
        TRAIN_INIT_ACCESSORY(0x25), TRAIN_DEINIT(0x26), TRAIN_RELEASE(0x27), TRAIN_CONTROL(0x28),
        TRAIN_FUNCTION(0x29), TRAIN_FUNCTION_TYPE(0x2A), TRAIN_FUNCTION_ORDER(0x2B), TRAIN_ADD_SET(0x2C),
        TRAIN_REMOVE_SET(0x2D), TRAIN_ASSIGN(0x2E), TRAIN_IMAGE_ADD(0x2F), TRAIN_IMAGE_GET(0x30),
        TRAIN_IMAGE_DEL(0x31),
        ACC_LIST(0x40), ACC_INIT(0x41), ACC_INIT_DETAILS(0x42), ACC_INIT_ON(0x43), ACC_INIT_FLAGS(0x44),
        ACC_DEINIT(0x45), ACC_CONTROL(0x46), ACC_IMAGE_ADD(0x47), ACC_IMAGE_GET(0x48), ACC_IMAGE_DEL(0x49),
        SENSOR_LIST(0x50), SENSOR_READ(0x51), SENSOR_CONFIG(0x52), SENSOR_EVENT(0x53),
        AUTOMATION_LIST(0x60), AUTOMATION_ADD(0x61), AUTOMATION_ADD_FLAG(0x62), AUTOMATION_DEL(0x63),
        AUTOMATION_EN(0x64), AUTOMATION_RUN(0x65),
        CV_READ(0x70), CV_WRITE(0x71);

        /**
         * Every code is below 0x80, so the byte cast in getCode keeps the same positive value that
         * the constant was declared with.
         */
        private final int code;

        Command(int code) {
            this.code = code;
        }

        /**
         * Used both to fill byte 1 of every frame and to match incoming codes in commandOf, so the
         * two sides always compare signed bytes with signed bytes.
         */
        public byte getCode() {
            return (byte) code;
        }
    }

    /**
     * Receives finished frames for every command except DISCOVER; while it is null, such frames
     * are built and then dropped.
     */
    public interface PacketWriter {
        void write(byte[] packet);
    }

    /**
     * Receives only DISCOVER frames, which are never encrypted, so discovery keeps working after
     * disconnect clears the packetWriter.
     */
    public interface DiscoverySender {
        void send(byte[] data);
    }

    public interface DiscoveryListener {
        void onDiscovered(Device info);
    }

    /**
     * pendingMode is true when the DEVICE_INIT status byte is non-zero, so 0 gives false and 1
     * gives true.
     */
    public interface InitListener {
        void onInit(boolean pendingMode);
    }

    public interface PingReceivedListener {
        void onPingReceived();
    }

    public interface PingRequestListener {
        void onPingRequest();
    }

    public interface StatusListener {
        void onStatus(Device.StationStatus status);
    }

    /**
     * Fed by ERROR replies, with the raw first two payload bytes, and by notifyError, with a
     * command code and an ErrorHandler code, so both sources reach the same listener.
     */
    public interface ErrorListener {
        void onError(byte errCode, byte deviceStatus);
    }

    public interface DeviceListListener {
        void onDeviceList(List<NetworkConfig> list);
    }

    public interface DeviceEventListener {
        void onDeviceAdded(int index, int mode, int code);

        void onDeviceRemoved(int index, int mode, int code);
    }

    public interface TrainListener {
        void onTrainsListed();

        void onTrainInited(Locomotive train);

        void onTrainChanged(Locomotive train);

        void onTrainUpdated(Locomotive train);

        void onTrainImageUpdated(Locomotive train);

        void onTrainAccessory(Locomotive train);

        void onTrainAdded(int locoId);

        void onTrainRemoved(int locoId);

        void onImageAdded(byte status);

        void onImageDeleted(byte status);

        void onAddSet();

        void onRemoveSet();

        void onRelease();

        void onDeinit();
    }

    public interface AccessoryListener {
        void onAccessoriesListed();

        void onAccessoryInit(Accessory accessory);

        void onAccessoryAdded(Accessory accessory);

        void onAccessoryChanged(Accessory accessory);

        void onAccessoryUpdated(Accessory accessory);

        void onAccessoryRemoved(int address);

        void onAccessoryEvent(int address);

        void onAccessoryAdd(byte status);

        void onAccessoryDel(byte status);
    }

    /**
     * The train or accessory is passed exactly as the shared list lookup returns it, with no null
     * check, together with the received chunk, its LE32 offset and the chunk length.
     */
    public interface ImageListener {
        void onTrainImage(Locomotive train, byte[] data, int offset, int length);

        void onAccessoryImage(Accessory accessory, byte[] data, int offset, int length);
    }

    public interface SensorEventListener {
        void onSensorsListed();

        void onSensorEvent(Sensor sensor, boolean state);
    }

    public interface AutomationListener {
        void onAutomationsListed();

        void onAutomationEnabled(int id, boolean enable);

        void onAutomationAdded(int id);

        void onAutomationRemoved(int id);
    }

    public interface CvListener {
        void onCvRead(byte error, short cv, int value);
    }

    public interface ProgramListener {
        void onProgram(byte result);
    }

    public interface LoggingListener {
        void onLoggingData(byte[] data);

        void onLoggingDone();

        void onLoggingEnabled(boolean restart);

        void onLoggingLevel(int total);

        void onLoggingResult(byte result, byte classType);
    }

    public interface FwUpdateListener {
        void onFwUpdate(byte status);
    }

    public interface WifiListener {
        void onWifi(byte errCode);
    }

    /**
     * getVersion combines these two bytes as major * 100 + minor, so {1, 0} gives 100.
     */
    private static final byte[] VERSION = {1, 0};   // protocol version 1.0
    /**
     * Upper bound on image bytes per frame; a 25000-byte image from offset 0 goes out as three
     * frames at offsets 0, 10000 and 20000, carrying 10000, 10000 and 5000 bytes.
     */
    private static final int IMAGE_CHUNK = 10000;

    /**
     * Never null: the constructor replaces null with an empty array, so sendDeviceInit can always
     * read its length.
     */
    private final byte[] appVersion;
    /**
     * The 16-byte md5 digest that buildFrame copies into frame bytes 2..17 of every request.
     */
    private final byte[] clientId;
    /**
     * The session device; it decides whether payloads are encrypted and receives preference,
     * config and logging replies. It is null before setDevice and after disconnect, and those
     * replies are then ignored.
     */
    private Device device = null;

    private PacketWriter packetWriter = null;
    private DiscoverySender discoverySender = null;
    private DiscoveryListener discoveryListener = null;
    private InitListener initListener = null;
    private PingReceivedListener pingReceivedListener = null;
    private PingRequestListener pingRequestListener = null;
    private StatusListener statusListener = null;
    private ErrorListener errorListener = null;
    private DeviceListListener deviceListListener = null;
    private DeviceEventListener deviceEventListener = null;
    private TrainListener trainListener = null;
    private AccessoryListener accessoryListener = null;
    private ImageListener imageListener = null;
    private SensorEventListener sensorEventListener = null;
    private AutomationListener automationListener = null;
    private CvListener cvListener = null;
    private ProgramListener programListener = null;
    private LoggingListener loggingListener = null;
    private FwUpdateListener fwUpdateListener = null;
    private WifiListener wifiListener = null;

    /**
     * @param appVersion version bytes of the app, sent with DEVICE_INIT
     * @param androidId  handset identity; its md5 is the id in the header of every request
     */
    public TcsProtocol(byte[] appVersion, String androidId) {
        // A null version falls back to an empty array, which sendDeviceInit sends as a length byte
        // of 0 and no version bytes.
        this.appVersion = appVersion != null ? appVersion : new byte[0];
        // A null id is hashed as an empty string, so every handset without an id ends up with the
        // same header id.
        this.clientId = md5(androidId != null ? androidId : "");
    }

    //region static helpers
    public static int crc16Update(int crc, byte value) {
        // The mask stops sign extension: the marker byte 0x88 is -120 as a Java byte and would
        // otherwise set every high bit of the register.
        crc ^= (value & 0xFF) << 8;
        for (int i = 0; i < 8; i++) {
            // The shift can carry bits above bit 15, but only bit 15 is ever tested and the final
            // mask removes the rest, so the result stays within 0..0xFFFF.
            crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    /**
     * Only the first length bytes are covered. The result is returned as a short, so a register of
     * 0xFFFF comes back as -1; buildFrame splits it into low and high bytes, so the sign has no
     * effect.
     */
    public static short crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc = crc16Update(crc, data[i]);
        }
        return (short) crc;
    }

    /**
     * Returns null if the digest cannot be computed; otherwise it returns the 16 bytes of the
     * UTF-8 text's MD5.
     */
    public static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a copy so that callers cannot change the constant that getVersion reads.
     */
    public static byte[] getVersionBytes() {
        return VERSION.clone();
    }

    /**
     * Used as a single comparable number, so a higher advertised protocol version compares as
     * larger: 1.0 gives 100 and 1.2 would give 102.
     */
    public static long getVersion() {
        return VERSION[0] * 100 + VERSION[1];
    }

    /**
     * Linear scan over the enum; an unknown code returns null, so a caller has to check for null
     * before using the result with dispatchPacket's switch.
     */
    public Command commandOf(byte code) {
        for (Command c : Command.values()) {
            if (c.getCode() == code) return c;
        }
        return null;
    }
    //endregion

    //region framing
    /** Builds the frame of a request; the payload is encrypted for a device that needs it. */
    protected byte[] buildFrame(Command command, byte[] payload) {
        // DISCOVER and empty payloads are never encrypted; without a device, or with a device that
        // is not version-supported, the payload goes out as plain bytes.
        if (command != Command.DISCOVER && payload.length > 0 && device != null && device.isVersionSupported()) {
            // Encryption can change the payload size, so the length and the frame size are taken
            // only after this step.
            payload = device.encrypt(payload);
            // A failed encryption returns null, and send then drops the request without a frame
            // and without reporting an error.
            if (payload == null) return null;
        }
        int n = payload.length;
        byte[] frame = new byte[22 + n];
        frame[0] = (byte) 0x88;
        frame[1] = command.getCode();
        System.arraycopy(clientId, 0, frame, 2, 16);
        // The length field is written low byte first, so a 300-byte payload gives 0x2C then 0x01.
        frame[18] = (byte) n;
        frame[19] = (byte) (n >> 8);
        System.arraycopy(payload, 0, frame, 20, n);
        // The CRC covers the header and the payload as sent, after encryption, but not the two CRC
        // bytes themselves.
        short crc = crc16(frame, 20 + n);
        frame[20 + n] = (byte) crc;
        frame[21 + n] = (byte) (crc >> 8);
        return frame;
    }

    /**
     * The only place that hands frames on: DISCOVER goes to the discoverySender and everything
     * else to the packetWriter, and a null target drops the frame.
     */
    private void send(Command command, byte[] payload) {
        byte[] frame = buildFrame(command, payload);
        if (frame == null) return;
        if (command == Command.DISCOVER) {
            if (discoverySender != null) discoverySender.send(frame);
        } else if (packetWriter != null) {
            packetWriter.write(frame);
        }
    }

    private void send(Command command, Out out) {
        send(command, out.toByteArray());
    }

    /**
     * Each request starts a new writer, so no payload bytes carry over between requests.
     */
    private static Out out() {
        return new Out();
    }

    /** Payload writer, little-endian. */
    private static class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        /**
         * Writes 0x1234 as 0x34 then 0x12.
         */
        Out u16(int v) {
            write(v);
            write(v >> 8);
            return this;
        }

        /**
         * Two u16 calls, low half first; -1 comes out as four 0xFF bytes because write keeps only
         * the low 8 bits of each shifted value.
         */
        Out u32(int v) {
            u16(v);
            return u16(v >> 16);
        }

        /**
         * A one-byte length and then the UTF-8 bytes; a null string is written like an empty one,
         * as a single 0.
         */
        Out str(String s) {
            byte[] b = (s != null ? s : "").getBytes(StandardCharsets.UTF_8);
            u8(b.length);
            write(b, 0, b.length);
            return this;
        }

        /**
         * A null array or a length of zero or less writes nothing, so optional data can be passed
         * without checks.
         */
        Out bytes(byte[] b, int offset, int length) {
            if (b != null && length > 0) write(b, offset, length);
            return this;
        }
    }

    /** Payload reader, little-endian. */
    private static class In {
        final byte[] d;
        final int end;
        int pos = 0;

        In(byte[] data, int length) {
            d = data;
            // Caps the end at the array size, so a length larger than the buffer still gives
            // rest() a valid range.
            end = Math.min(length, data.length);
        }

        /**
         * Returns the byte unsigned, in 0..255.
         */
        int u8() {
            return d[pos++] & 0xFF;
        }

        /**
         * Java evaluates the left operand first, so the first byte read is the low one: 0x34, 0x12
         * gives 0x1234.
         */
        int u16() {
            return u8() | (u8() << 8);
        }

        /**
         * A value whose top bit is set comes out negative, because the high u16 shifted left by 16
         * fills the int's sign bit.
         */
        int u32() {
            return u16() | (u16() << 16);
        }

        /**
         * Copies n bytes and moves the cursor past them; n = 0 returns an empty array and leaves
         * the cursor unchanged.
         */
        byte[] bytes(int n) {
            byte[] b = new byte[n];
            System.arraycopy(d, pos, b, 0, n);
            pos += n;
            return b;
        }

        /**
         * Reads the one-byte length, then exactly that many bytes as UTF-8, mirroring Out.str.
         */
        String str() {
            return new String(bytes(u8()), StandardCharsets.UTF_8);
        }

        /**
         * Everything from the cursor to the end; at the end it returns an empty array, which image
         * and logging replies use to mark completion.
         */
        byte[] rest() {
            return bytes(end - pos);
        }
    }
    //endregion

    //region decoding
    /**
     * Decodes one reply (already decrypted) and calls its listener. Called by PacketParser.
     */
    public void dispatchPacket(Command command, byte[] deviceId, byte[] data, int length) {
        In in = new In(data, length);
        switch (command) {
            case DISCOVER:
                // an empty DISCOVER is a request, e.g. the app's own one heard back
                if (length == 0) return;
                Device found = readDiscovered(in);
                // The header id of a station's reply is kept only here, as the found device's
                // guid.
                found.guid = deviceId;
                if (discoveryListener != null) discoveryListener.onDiscovered(found);
                break;
            case DEVICE_INIT:
                // Reads a single status byte; a later DEVICE_INIT with 0 arrives as a second
                // onInit call with false.
                if (initListener != null) initListener.onInit(in.u8() != 0);
                break;
            case PING:
                if (pingReceivedListener != null) pingReceivedListener.onPingReceived();
                break;
            case PING_REQUEST:
                if (pingRequestListener != null) pingRequestListener.onPingRequest();
                break;
            case STATUS:
                // Only the first payload byte is read; Device.statusOf maps it to a StationStatus.
                if (statusListener != null) statusListener.onStatus(Device.statusOf(in.u8()));
                break;
            case ERROR:
                // Reads the array directly rather than through the cursor, because both bytes are
                // needed and nothing else follows them.
                if (errorListener != null) errorListener.onError(data[0], data[1]);
                break;
            case SET_PREFERENCE:
            case GET_PREFERENCE:
                // One code byte, then every remaining byte as the value, so the value length comes
                // from the payload length rather than from a length field.
                if (device != null) device.applyPreference((byte) in.u8(), in.rest());
                break;
            case SET_CONFIG:
            case GET_CONFIG:
                // Both SET and GET replies carry a code byte and a LE32 value and are applied in
                // the same way through applyConfig.
                applyConfig(in.u8(), in.u32());
                break;
            case LOGGING:
                readLogging(in);
                break;
            case SET_LOGGING: {
                // The enabled flag goes to the device and the second byte, the restart flag, to
                // the listener; the order of reads follows the payload order.
                boolean enabled = in.u8() != 0;
                if (device != null) device.setPendingPreferences(enabled, false);
                if (loggingListener != null) loggingListener.onLoggingEnabled(in.u8() != 0);
                break;
            }
            case DEVICE_LIST: {
                List<NetworkConfig> list = new ArrayList<>();
                // The count is LE16, and each entry is id, protocol, flags, mode, options, 16
                // handset bytes and a length-prefixed name; the name is read last but passed first
                // to NetworkConfig.
                for (int n = in.u16(); n > 0; n--) {
                    int id = in.u16(), protocol = in.u8(), flags = in.u8(), mode = in.u8(), options = in.u8();
                    byte[] handset = in.bytes(16);
                    list.add(new NetworkConfig(in.str(), handset, id, protocol, (byte) flags, mode, options));
                }
                if (deviceListListener != null) deviceListListener.onDeviceList(list);
                break;
            }
            case DEVICE_EVENT: {
                // All four fields are read before the listener check; the first byte selects
                // removed (non-zero) or added (0).
                boolean removed = in.u8() != 0;
                int index = in.u16(), mode = in.u8(), code = in.u8();
                if (deviceEventListener == null) break;
                if (removed) deviceEventListener.onDeviceRemoved(index, mode, code);
                else deviceEventListener.onDeviceAdded(index, mode, code);
                break;
            }
            case WIFI:
                // Passes the first payload byte as the error code; FW_UPDATE below does the same
                // with its status byte.
                if (wifiListener != null) wifiListener.onWifi(data[0]);
                break;
            case FW_UPDATE:
                if (fwUpdateListener != null) fwUpdateListener.onFwUpdate(data[0]);
                break;
            default:
                // the item lists are shown by the screens: they change on the main thread only
                new Handler(Looper.getMainLooper()).post(() -> dispatchItem(command, in));
        }
    }

    /**
     * The listeners are copied into locals once, so one reply reaches one listener even if a
     * setter replaces the field while the reply is being dispatched.
     */
    private void dispatchItem(Command command, In in) {
        TrainListener tl = trainListener;
        AccessoryListener al = accessoryListener;
        switch (command) {
            // All trains are decoded first and then replace the shared list in one step. Links are
            // collected and applied afterwards, because a link can name a train that comes later
            // in the same reply.
            case TRAIN_LIST: {
                List<Locomotive> trains = new ArrayList<>();
                List<int[]> links = new ArrayList<>();
                for (int n = in.u16(); n > 0; n--) {
                    trains.add(readTrain(in, links));
                }
                // The shared train list may not exist yet; the trains are still decoded, and
                // linkTrains then resolves only trains that are already known.
                if (TcsManager.getTrains() != null) {
                    TcsManager.getTrains().clear();
                    TcsManager.getTrains().addAll(trains);
                }
                linkTrains(links);
                if (tl != null) tl.onTrainsListed();
                break;
            }
            case TRAIN_INIT:
                if (tl != null) tl.onTrainAdded(in.u16());
                break;
            case TRAIN_INIT_FULL:
            case TRAIN_INIT_NAME:
            case TRAIN_INIT_BASIC:
            // One TS record. readTrain reuses the known object for that locoId, so contains
            // normally finds it and only a train not seen before is appended.
            case TRAIN_INIT_ACCESSORY: {
                List<int[]> links = new ArrayList<>();
                Locomotive train = readTrain(in, links);
                if (TcsManager.getTrains() != null && !TcsManager.getTrains().contains(train)) {
                    TcsManager.getTrains().add(train);
                }
                linkTrains(links);
                if (tl == null) break;
                // TRAIN_INIT_FULL maps to onTrainChanged, TRAIN_INIT_NAME to onTrainInited,
                // TRAIN_INIT_BASIC to onTrainsListed and TRAIN_INIT_ACCESSORY to onTrainAccessory.
                if (command == Command.TRAIN_INIT_FULL) tl.onTrainChanged(train);
                else if (command == Command.TRAIN_INIT_NAME) tl.onTrainInited(train);
                else if (command == Command.TRAIN_INIT_BASIC) tl.onTrainsListed();
                else tl.onTrainAccessory(train);
                break;
            }
            case TRAIN_DEINIT: {
                // The shared list is not changed here; removing the train is left to the listener,
                // which receives the id.
                int id = in.u16();
                if (tl != null) {
                    tl.onTrainRemoved(id);
                    tl.onDeinit();
                }
                break;
            }
            case TRAIN_RELEASE: {
                Locomotive train = TcsManager.getTrainByAddress(in.u16());
                // An owner of 0 means nobody owns the train, so a released train is shown as free.
                if (train != null) train.setFlags(0);
                if (tl != null) tl.onRelease();
                break;
            }
            case TRAIN_ADD_SET:
            case TRAIN_REMOVE_SET: {
                // Reply bytes are the set's locoId and then the member's locoId; an unknown set
                // train skips the model change but the listener is still called.
                Locomotive train = TcsManager.getTrainByAddress(in.u16());
                short member = (short) in.u16();
                if (train != null && command == Command.TRAIN_ADD_SET) train.linkLoco(member);
                else if (train != null) train.unlinkLoco(member);
                if (tl == null) break;
                if (command == Command.TRAIN_ADD_SET) tl.onAddSet();
                else tl.onRemoveSet();
                break;
            }
            case TRAIN_ASSIGN: {
                Locomotive train = TcsManager.getTrainByAddress(in.u16());
                // The second LE16 is the new owner id and is stored as the train's flags; an
                // unknown train is ignored without any listener call.
                int owner = in.u16();
                if (train == null) break;
                train.setFlags(owner);
                if (tl != null) tl.onTrainUpdated(train);
                break;
            }
            case TRAIN_IMAGE_ADD:
            case TRAIN_IMAGE_DEL: {
                // The status comes before the id in both replies; the train is looked up only to
                // tell the listener which train to redraw.
                byte status = (byte) in.u8();
                Locomotive train = TcsManager.getTrainByAddress(in.u16());
                if (tl == null) break;
                if (command == Command.TRAIN_IMAGE_ADD) {
                    tl.onImageAdded(status);
                    if (train != null) tl.onTrainUpdated(train);
                } else {
                    tl.onImageDeleted(status);
                    if (train != null) tl.onTrainImageUpdated(train);
                }
                break;
            }
            case TRAIN_IMAGE_GET: {
                Locomotive train = TcsManager.getTrainByAddress(in.u16());
                // The offset is LE32; everything after it is the chunk, and an empty chunk marks
                // the end of the image.
                int offset = in.u32();
                byte[] chunk = in.rest();
                if (imageListener != null) imageListener.onTrainImage(train, chunk, offset, chunk.length);
                break;
            }
            // Same replace-all pattern as TRAIN_LIST: the accessories are decoded, then the shared
            // list is cleared and refilled in one step.
            case ACC_LIST: {
                List<Accessory> accessories = new ArrayList<>();
                for (int n = in.u16(); n > 0; n--) {
                    accessories.add(readAccessory(in));
                }
                if (TcsManager.getAccessories() != null) {
                    TcsManager.getAccessories().clear();
                    TcsManager.getAccessories().addAll(accessories);
                }
                if (al != null) al.onAccessoriesListed();
                break;
            }
            case ACC_INIT:
            case ACC_INIT_DETAILS:
            case ACC_INIT_ON:
            case ACC_INIT_FLAGS: {
                Accessory acc = readAccessory(in);
                // readAccessory reuses the known object for that address, so only a new address is
                // appended to the list.
                if (TcsManager.getAccessories() != null && !TcsManager.getAccessories().contains(acc)) {
                    TcsManager.getAccessories().add(acc);
                }
                if (al == null) break;
                // ACC_INIT_DETAILS maps to onAccessoryUpdated and ACC_INIT_ON to onAccessoryInit;
                // ACC_INIT and ACC_INIT_FLAGS both map to onAccessoryAdded.
                if (command == Command.ACC_INIT_DETAILS) al.onAccessoryUpdated(acc);
                else if (command == Command.ACC_INIT_ON) al.onAccessoryInit(acc);
                else al.onAccessoryAdded(acc);
                break;
            }
            case ACC_DEINIT: {
                int address = in.u16();
                if (al != null) {
                    al.onAccessoryRemoved(address);
                    al.onAccessoryEvent(address);
                }
                break;
            }
            case ACC_CONTROL: {
                // The output and state bytes are read before the null check; a reply for an
                // unknown address changes nothing and calls no listener.
                Accessory acc = TcsManager.getAccessory(in.u16());
                int output = in.u8();
                boolean state = in.u8() != 0;
                if (acc == null) break;
                // The state is stored by output address rather than by output index, the same key
                // that readAccessory and sendAccControl use.
                acc.setStateForAddress(output, state);
                if (al != null) al.onAccessoryChanged(acc);
                break;
            }
            case ACC_IMAGE_ADD:
            case ACC_IMAGE_DEL: {
                // Only the status byte is read; the address that follows it is not used.
                byte status = (byte) in.u8();
                if (al == null) break;
                if (command == Command.ACC_IMAGE_ADD) al.onAccessoryAdd(status);
                else al.onAccessoryDel(status);
                break;
            }
            case ACC_IMAGE_GET: {
                Accessory acc = TcsManager.getAccessory(in.u16());
                int offset = in.u32();
                byte[] chunk = in.rest();
                if (imageListener != null) imageListener.onAccessoryImage(acc, chunk, offset, chunk.length);
                break;
            }
            // No list is kept here: readSensor registers or updates each sensor through the Sensor
            // registry, and the listener then reads from there.
            case SENSOR_LIST:
                for (int n = in.u16(); n > 0; n--) {
                    readSensor(in);
                }
                if (sensorEventListener != null) sensorEventListener.onSensorsListed();
                break;
            case SENSOR_READ:
            case SENSOR_EVENT: {
                Sensor sensor = readSensor(in);
                // The state passed to the listener is the active flag of the sensor that
                // readSensor returns, which may be an already registered instance.
                if (sensorEventListener != null) sensorEventListener.onSensorEvent(sensor, sensor.getActive());
                break;
            }
            // Automations replace the TcsManager switches list in one step, the same way trains
            // and accessories are replaced.
            case AUTOMATION_LIST: {
                List<Macro> macros = new ArrayList<>();
                for (int n = in.u16(); n > 0; n--) {
                    macros.add(readMacro(in));
                }
                if (TcsManager.getSwitches() != null) {
                    TcsManager.getSwitches().clear();
                    TcsManager.getSwitches().addAll(macros);
                }
                if (automationListener != null) automationListener.onAutomationsListed();
                break;
            }
            case AUTOMATION_ADD:
            case AUTOMATION_ADD_FLAG:
                if (automationListener != null) automationListener.onAutomationAdded(in.u16());
                break;
            case AUTOMATION_DEL:
                if (automationListener != null) automationListener.onAutomationRemoved(in.u16());
                break;
            case AUTOMATION_EN: {
                int key = in.u16();
                boolean enable = in.u8() != 0;
                if (automationListener != null) automationListener.onAutomationEnabled(key, enable);
                break;
            }
            case CV_READ: {
                byte error = (byte) in.u8();
                // The CV number is kept as a signed short and the value is passed as an unsigned
                // int in 0..65535; the reads follow the reply order of error, cv and value.
                short cv = (short) in.u16();
                if (cvListener != null) cvListener.onCvRead(error, cv, in.u16());
                break;
            }
            case CV_WRITE:
                if (programListener != null) programListener.onProgram((byte) in.u8());
                break;
            default:
                break;
        }
    }

    /**
     * The reads must follow the DISCOVER reply field order exactly: 3 bytes, 2 bytes, type, secure
     * flag, 17 bytes, name, address text, then a length-prefixed byte block.
     */
    private Device readDiscovered(In in) {
        Device found = new Device();
        found.setHardwareVersion(in.bytes(3));
        found.setFirmwareVersion(in.bytes(2));
        found.setType((byte) in.u8());
        found.setSecure(in.u8() != 0);
        found.setSecretKey(in.bytes(17));
        found.setName(in.str());
        // The address text is read as a length-prefixed string and stored with TCS_IPv4_ETH as its
        // kind.
        found.setAddress(in.str(), Device.IpKind.TCS_IPv4_ETH, false);
        found.setCipherIv(in.bytes(in.u8()));
        return found;
    }

    /** Config codes as Device names them. */
    private void applyConfig(int code, int value) {
        if (device == null) return;
        switch (code) {
            case 0: device.setCurrent(value, false); break;
            case 1: device.setPowerOn(value != 0, false); break;
            case 2: device.setExtended(value != 0, false); break;
            case 3: device.setVoltage(value / 1000.0, false); break;
            case 4: device.setFirmwareUpdate(value != 0, false); break;
            case 5: device.setTestMode(value != 0, false); break;
            case 6: device.setProxyMode(value != 0, false); break;
            case 7: device.setFlags((byte) value, false); break;
            default: break;
        }
    }

    private void readLogging(In in) {
        LoggingListener ll = loggingListener;
        // The op byte is read before the listener check; op 0 carries a result and a class, op 3 a
        // LE16 count, and any other op carries file bytes.
        int op = in.u8();
        if (ll == null) return;
        if (op == 0) {
            byte result = (byte) in.u8();
            ll.onLoggingResult(result, (byte) in.u8());
        } else if (op == 3) {
            ll.onLoggingLevel(in.u16());
        } else {
            // Non-empty data is a piece of a log file; the same op with nothing after it signals
            // that the file is complete.
            byte[] file = in.rest();
            if (file.length > 0) ll.onLoggingData(file);
            else ll.onLoggingDone();
        }
    }

    /** Reads a TS record into the known train of that id, or a new one. */
    private Locomotive readTrain(In in, List<int[]> links) {
        int locoId = in.u16(), number = in.u16(), type = in.u8(), fnCount = in.u8(), steps = in.u8();
        int maxSpeed = in.u16(), unit = in.u8();
        String name = in.str();
        in.bytes(3);    // crc16 and 0x00 of the record
        int owner = in.u16();
        // Reusing the known object keeps references held by screens and by other trains' links
        // valid; only an unknown locoId creates a new Locomotive.
        Locomotive train = TcsManager.getTrainByAddress(locoId);
        if (train == null) {
            train = new Locomotive(name, number, steps, type, fnCount, owner);
            train.setLocoId(locoId);
        } else {
            train.setNumber(number);
            // The functions are reset before update on an existing train, and each function is
            // then filled again from the records below.
            train.resetFunctions(0);
            train.update(name, steps, type, fnCount, owner);
        }
        train.setMaxSpeedAndUnit(maxSpeed, unit);
        train.setToggled(in.u8() != 0);
        // The speed byte is stored as the train's position, the same value sendTrainControl sends
        // back.
        train.setPosition(in.u8());
        // Links are only recorded here and applied by linkTrains once the whole reply has been
        // read.
        for (int n = in.u8(); n > 0; n--) {
            links.add(new int[]{locoId, in.u16()});
        }
        // Exactly fnCount triples follow, one per function: kind code, order, then flags, where
        // bit 0 is the state, bit 1 on/off and bit 2 momentary. Flags 0x05 gives state on, not
        // on/off and momentary.
        for (int f = 0; f < fnCount; f++) {
            train.setFunctionKindCode(f, (byte) in.u8());
            train.setFunctionOrder(f, in.u8());
            int flags = in.u8();
            train.setFunctionState(f, (flags & 1) != 0);
            train.setFunctionOn(f, (flags & 2) != 0);
            train.setFunctionMomentary(f, (flags & 4) != 0);
        }
        // Sorted only after every order has been set, using the natural ordering of the function
        // objects.
        java.util.Collections.sort(train.getFunctions());
        return train;
    }

    /**
     * Two passes: the first clears the links of every train that has links in the reply, and the
     * second adds them. A train listed with two links is therefore cleared once, not once before
     * each link, so it keeps both.
     */
    private static void linkTrains(List<int[]> links) {
        for (int[] link : links) {
            Locomotive train = TcsManager.getTrainByAddress(link[0]);
            if (train != null) train.unlinkAll();
        }
        for (int[] link : links) {
            Locomotive train = TcsManager.getTrainByAddress(link[0]);
            if (train != null) train.linkLoco((short) link[1]);
        }
    }

    /** Reads an AS record into the known accessory of that address, or a new one. */
    private Accessory readAccessory(In in) {
        int address = in.u16(), number = in.u16(), category = in.u8(), mode = in.u8(), count = in.u8();
        byte[] outputs = in.bytes(count);
        String name = in.str();
        in.bytes(3);    // crc16 and 0x00 of the record
        Accessory acc = TcsManager.getAccessory(address);
        if (acc == null) {
            acc = new Accessory(address, name, number, null, mode, count);
        } else {
            // An existing accessory keeps its object and only has its mode and output count
            // changed before initialize sets the name, number and category.
            acc.setModeByCode(mode);
            acc.setOutputCount(count);
        }
        acc.initialize(name, number, (byte) category);
        for (int i = 0; i < count; i++) {
            // Each packed byte holds the output address in its low nibble and the setting in its
            // high nibble, so 0x21 gives address 1 with setting 2. The mask handles sign
            // extension: 0xF1 is -15 as a byte and shifts to -1, and masking gives 15.
            acc.configureOutput(i, outputs[i] & 0x0F, (outputs[i] >> 4) & 0x0F);
        }
        for (int i = 0; i < count; i++) {
            // The state bytes follow the name and CRC in output order, but each is stored under
            // that output's address taken from its packed byte.
            acc.setStateForAddress(outputs[i] & 0x0F, in.u8() != 0);
        }
        return acc;
    }

    /**
     * A new Sensor is offered to the registry; when addSensor returns false, the registered sensor
     * with the same id and type is used instead.
     */
    private Sensor readSensor(In in) {
        int type = in.u8(), id = in.u16();
        boolean active = in.u8() != 0;
        int address = in.u16();
        Sensor sensor = new Sensor(id, type, active ? 1 : 0);
        if (!Sensor.addSensor(sensor)) {
            sensor = Sensor.findSensorByCode(id, type);
        }
        // An address extra of 0 means none and leaves the sensor's extra untouched.
        if (address != 0) sensor.setExtra(Sensor.SensorExtra.SensorExtraType.SENSOR_XTRA_TYPE_ADDR.getCode(), address);
        return sensor;
    }

    /**
     * Reads an MR record. Every command starts with a type and a LE16, which is the loco,
     * accessory or automation key, or the seconds of a wait, and the type then decides how many
     * bytes follow.
     */
    private Macro readMacro(In in) {
        int key = in.u16(), flags = in.u8(), priority = in.u8();
        int interval = in.u16(), offset = in.u16(), repeat = in.u16();
        // Flags bit 0 gives the enabled argument here and bit 1 the active state just below, so
        // flags 3 means enabled and active.
        Macro macro = new Macro(key, in.str(), (flags & 1) != 0, priority);
        macro.setActive((flags & 2) != 0);
        macro.setInterval(interval);
        macro.setOffset(offset);
        macro.setRepeatCount(repeat);
        for (int n = in.u8(); n > 0; n--) {
            int type = in.u8(), id = in.u16();
            macro.addItemFromCode(id, type, in.u8() != 0);
        }
        for (int n = in.u8(); n > 0; n--) {
            int type = in.u8();
            int address = in.u16();
            switch (type) {
                case Macro.Command.Type_Speed: {
                    int value = in.u16();
                    macro.addSpeedCommand(address, value, in.u8() != 0);
                    break;
                }
                case Macro.Command.Type_Function: {
                    int function = in.u16();
                    macro.addFunctionCommand(address, function, in.u8() != 0);
                    break;
                }
                case Macro.Command.Type_Accessory: {
                    int addr0 = in.u8();
                    boolean state0 = in.u8() != 0;
                    int addr1 = in.u8();
                    // The second output address is passed through as received; 255 marks an unused
                    // second output.
                    macro.addPairCommand(address, addr0, state0, addr1, in.u8() != 0);
                    break;
                }
                case Macro.Command.Type_Macro:
                    macro.addMacroCommand(address, in.u8() != 0);
                    break;
                default:
                    // Any type that is not speed, function, accessory or automation is read as a
                    // wait, with the LE16 as its seconds.
                    macro.addWaitCommand(address);
                    break;
            }
        }
        return macro;
    }

    /**
     * Writes the MR layout that readMacro reads, in the same field order. The key is always
     * written; the station ignores it for AUTOMATION_ADD.
     */
    private static Out writeMacro(Macro macro) {
        Out o = out().u16(macro.getKey()).u8((macro.isEnabled() ? 1 : 0) | (macro.isActive() ? 2 : 0))
                .u8(macro.getPriority()).u16(macro.getInterval()).u16(macro.getOffset()).u16(macro.getRepeatCount())
                .str(macro.getName());
        o.u8(macro.getItems().size());
        for (Macro.Item item : macro.getItems()) {
            Sensor sensor = item.getAddress();
            // An item without a sensor is written as type 0 and id 0 so that the item count still
            // matches.
            o.u8(sensor != null ? sensor.getType().getCode() : 0).u16(sensor != null ? sensor.getSensorId() : 0)
                    .u8(item.getState() ? 1 : 0);
        }
        o.u8(macro.getCommands().size());
        for (Macro.Command c : macro.getCommands()) {
            o.u8(c.getType());
            switch (c.getType()) {
                case Macro.Command.Type_Speed:
                    o.u16(c.address).u16(c.value).u8(c.flag ? 1 : 0);
                    break;
                case Macro.Command.Type_Function:
                    o.u16(c.address).u16(c.amount).u8(c.inverted ? 1 : 0);
                    break;
                case Macro.Command.Type_Accessory:
                    o.u16(c.address);
                    // Each slot writes its output address and state; an empty slot writes 255 with
                    // state 0.
                    for (Accessory.OutputSlot slot : c.slots) {
                        o.u8(slot != null ? slot.getAddress() : 255).u8(slot != null && slot.getState() ? 1 : 0);
                    }
                    break;
                case Macro.Command.Type_Macro:
                    o.u16(c.address).u8(c.held ? 1 : 0);
                    break;
                default:
                    // A wait writes its index field as the LE16 seconds value.
                    o.u16(c.index);
                    break;
            }
        }
        return o;
    }
    //endregion

    //region session
    public void notifyError(Command command, ErrorHandler.ErrorCode code) {
        if (errorListener != null) errorListener.onError(command.getCode(), code.getCode());
    }

    /** Stops handing requests to the connection and forgets the device. */
    public void disconnect() {
        packetWriter = null;
        device = null;
    }

    /**
     * The empty payload skips encryption and routes the frame to the discoverySender.
     */
    public void sendDiscover() {
        send(Command.DISCOVER, new byte[0]);
    }

    /**
     * Sends the login mode from TcsManager, the version length and its bytes, then the phone name
     * as a length-prefixed string.
     */
    public void sendDeviceInit() {
        send(Command.DEVICE_INIT, out().u8(TcsManager.getMode()).u8(appVersion.length)
                .bytes(appVersion, 0, appVersion.length).str(TcsManager.getPhoneName()));
    }

    public void sendPing() {
        send(Command.PING, new byte[0]);
    }

    /**
     * Calendar months count from 0, so January is sent as 1; the year is LE16 and every other
     * field is one byte.
     */
    public void sendDateTime(Calendar time) {
        send(Command.DATETIME, out().u16(time.get(Calendar.YEAR)).u8(time.get(Calendar.MONTH) + 1)
                .u8(time.get(Calendar.DAY_OF_MONTH)).u8(time.get(Calendar.HOUR_OF_DAY))
                .u8(time.get(Calendar.MINUTE)).u8(time.get(Calendar.SECOND)));
    }

    public void sendRestart() {
        send(Command.RESTART, new byte[0]);
    }

    /**
     * The caller picks the byte; 0 stops and 1 goes.
     */
    public void sendEmergencyStop(int stop) {
        send(Command.EMERGENCY_STOP, out().u8(stop));
    }

    public void sendDccVoltage(int volts) {
        send(Command.DCC_VOLTAGE, out().u16(volts));
    }

    /**
     * The name is sent as raw UTF-8 filling the whole payload, with no length byte, unlike the
     * Out.str strings.
     */
    public void sendChangeName(String name) {
        send(Command.CHANGE_NAME, name.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One selector byte, 1 for the user PIN and 0 for the admin PIN, then the PIN as raw UTF-8
     * with no length byte.
     */
    public void sendChangePassword(String pin, boolean userPassword) {
        byte[] text = pin.getBytes(StandardCharsets.UTF_8);
        send(Command.CHANGE_PASSWORD, out().u8(userPassword ? 1 : 0).bytes(text, 0, text.length));
    }

    public void sendSetPreference(byte code, byte[] value) {
        // The value bytes follow the code with no length byte, which matches how the reply is
        // parsed with rest().
        send(Command.SET_PREFERENCE, out().u8(code).bytes(value, 0, value.length));
    }

    public void sendGetPreference(byte code) {
        send(Command.GET_PREFERENCE, out().u8(code));
    }

    public void sendSetConfig(byte code, int value) {
        // The value is always four bytes, low byte first, whatever the code.
        send(Command.SET_CONFIG, out().u8(code).u32(value));
    }

    public void sendGetConfig(byte code) {
        send(Command.GET_CONFIG, out().u8(code));
    }

    /**
     * The four logging requests differ only in the op byte: 0 here, then 1, 2 and 3 in the methods
     * that follow.
     */
    public void sendLoggingOff() {
        send(Command.LOGGING, out().u8(0));
    }

    public void sendLoggingOn() {
        send(Command.LOGGING, out().u8(1));
    }

    public void sendLoggingVerbose() {
        send(Command.LOGGING, out().u8(2));
    }

    public void sendLoggingDebug() {
        send(Command.LOGGING, out().u8(3));
    }

    public void sendSetLogging(boolean enable) {
        send(Command.SET_LOGGING, out().u8(enable ? 1 : 0));
    }

    public void sendDeviceList(byte filter) {
        send(Command.DEVICE_LIST, out().u8(filter));
    }

    public void sendAllowDevice(NetworkConfig handset, boolean allow) {
        // Only the handset's LE16 id and the allow flag are sent; the station's answer arrives as
        // a DEVICE_EVENT.
        send(Command.ALLOW_DEVICE, out().u16(handset.getId()).u8(allow ? 1 : 0));
    }

    /**
     * Op byte, then SSID and password as length-prefixed strings; the AP, off and default variants
     * send empty strings where they have no value.
     */
    private void sendWifi(int op, String ssid, String password) {
        send(Command.WIFI, out().u8(op).str(ssid).str(password));
    }

    public void sendWifiAp(String password) {
        sendWifi(0, "", password);
    }

    public void sendWifiLogin(String ssid, String password) {
        sendWifi(1, ssid, password);
    }

    public void sendWifiOff() {
        sendWifi(2, "", "");
    }

    public void sendWifiDefault() {
        sendWifi(3, "", "");
    }

    /**
     * The offset is used twice: it is written as the LE32 field and it is also the start index
     * into data, so data is expected to be the whole firmware image.
     */
    public void sendFwUpdate(byte state, byte[] data, int length, int offset) {
        send(Command.FW_UPDATE, out().u8(state).u32(offset).bytes(data, offset, length));
    }
    //endregion

    //region trains
    private static Out trainId(Locomotive train) {
        return out().u16(train.getLocoId());
    }

    public void sendListTrains(Locomotive.LocoType filter, int start) {
        send(Command.TRAIN_LIST, out().u8(filter.getCode()).u16(start));
    }

    /**
     * Add and save send the same toBytes record; only the command code differs.
     */
    public void sendTrainAdd(Locomotive train) {
        send(Command.TRAIN_INIT, train.toBytes());
    }

    public void sendTrainSave(Locomotive train) {
        send(Command.TRAIN_INIT_FULL, train.toBytes());
    }

    public void sendTrainTake(Locomotive train) {
        send(Command.TRAIN_INIT_NAME, trainId(train));
    }

    public void sendTrainDuplicate(Locomotive train) {
        send(Command.TRAIN_INIT_BASIC, trainId(train));
    }

    public void sendTrainState(Locomotive train) {
        send(Command.TRAIN_INIT_ACCESSORY, trainId(train));
    }

    public void sendTrainRemove(Locomotive train) {
        send(Command.TRAIN_DEINIT, trainId(train));
    }

    public void sendTrainRelease(Locomotive train) {
        send(Command.TRAIN_RELEASE, trainId(train));
    }

    public void sendTrainControl(Locomotive train) {
        // The train's position is sent as the speed and its toggled state as the direction, so
        // both must be set on the train before calling.
        send(Command.TRAIN_CONTROL, trainId(train).u8(train.getPosition()).u8(train.isToggled() ? 1 : 0));
    }

    public void sendTrainFunction(Locomotive train, int function) {
        // The state is taken from the train rather than passed in, so the function's state has to
        // be changed on the train first.
        send(Command.TRAIN_FUNCTION, trainId(train).u8(function).u8(train.isFunctionState(function) ? 1 : 0));
    }

    public void sendTrainFunctionType(int address, int locoId, int function, Locomotive.FunctionKind kind, boolean on) {
        send(Command.TRAIN_FUNCTION_TYPE, out().u16(address).u16(locoId).u8(function).u8(kind.getCodeByte())
                .u8(on ? 1 : 0));
    }

    /**
     * Sends the count, then for each function its order and its momentary flag, which the station
     * reads as the visibility flag.
     */
    public void sendTrainFunctionOrder(Locomotive train) {
        Out o = trainId(train).u8(train.getFunctionCount());
        for (int f = 0; f < train.getFunctionCount(); f++) {
            o.u8(train.getFunctionOrder(f)).u8(train.isFunctionMomentary(f) ? 1 : 0);
        }
        send(Command.TRAIN_FUNCTION_ORDER, o);
    }

    public void sendTrainAddSet(Locomotive train, Locomotive member) {
        send(Command.TRAIN_ADD_SET, trainId(train).u16(member.getLocoId()));
    }

    public void sendTrainRemoveSet(Locomotive train, Locomotive member) {
        send(Command.TRAIN_REMOVE_SET, trainId(train).u16(member.getLocoId()));
    }

    public void sendAssignTrain(Locomotive train, NetworkConfig handset, boolean assign) {
        // A null handset is sent as id 0.
        send(Command.TRAIN_ASSIGN, trainId(train).u16(handset != null ? handset.getId() : 0).u8(assign ? 1 : 0));
    }

    /** Sends the train's image from offset up to total, in chunks. */
    public void sendTrainImageAdd(Locomotive train, int offset, int total) {
        sendImage(Command.TRAIN_IMAGE_ADD, train.getLocoId(), train.getImage(), offset, total);
    }

    /** After an upload, takes the train so that its functions can be set. */
    public void sendTrainImage(Locomotive train) {
        // Sends TRAIN_INIT_NAME, so the reply arrives through onTrainInited.
        sendTrainTake(train);
    }

    public void sendTrainImageGet(Locomotive train, int offset, int length) {
        // The offset is LE32 and the maximum length LE16, matching the LE32 offset that the reply
        // carries.
        send(Command.TRAIN_IMAGE_GET, trainId(train).u32(offset).u16(length));
    }

    public void sendTrainImageDel(Locomotive train) {
        send(Command.TRAIN_IMAGE_DEL, trainId(train));
    }

    /**
     * Each frame carries the id, its own offset and the total, so frames are independent; they are
     * sent in a row without waiting for replies. A null image or an offset at or past total sends
     * nothing.
     */
    private void sendImage(Command command, int id, byte[] image, int offset, int total) {
        for (int pos = offset; image != null && pos < total; pos += IMAGE_CHUNK) {
            send(command, out().u16(id).u32(pos).u32(total).bytes(image, pos, Math.min(IMAGE_CHUNK, total - pos)));
        }
    }
    //endregion

    //region accessories
    private static Out accId(Accessory acc) {
        return out().u16(acc.getAddress());
    }

    public void sendAccessoryList(Accessory.Category category) {
        send(Command.ACC_LIST, out().u8(category.getCode()));
    }

    /** Lists the accessories of the category again, e.g. all of them after an edit. */
    public void setCategoryFilter(Accessory.Category category) {
        // Sends a fresh ACC_LIST request for the category, so the whole shared accessory list is
        // replaced when the reply arrives.
        sendAccessoryList(category);
    }

    public void sendAccAdd(Accessory acc) {
        send(Command.ACC_INIT, acc.encode());
    }

    public void sendAccSave(Accessory acc) {
        send(Command.ACC_INIT_DETAILS, acc.encode());
    }

    public void sendAccState(Accessory acc) {
        send(Command.ACC_INIT_ON, accId(acc));
    }

    public void sendAccDuplicate(Accessory acc) {
        send(Command.ACC_INIT_FLAGS, accId(acc));
    }

    public void sendAccRemove(Accessory acc) {
        send(Command.ACC_DEINIT, accId(acc));
    }

    public void sendAccControl(Accessory acc, int output) {
        // The state sent is the one stored for that output address on the accessory, so it has to
        // be updated before calling.
        send(Command.ACC_CONTROL, accId(acc).u8(output).u8(acc.getStateForAddress(output) ? 1 : 0));
    }

    public void sendAccImageAdd(Accessory acc, int offset, int total) {
        // The image comes from acc.getData() and is chunked by sendImage like the train images.
        sendImage(Command.ACC_IMAGE_ADD, acc.getAddress(), acc.getData(), offset, total);
    }

    public void sendAccImageGet(Accessory acc, int offset, int length) {
        send(Command.ACC_IMAGE_GET, accId(acc).u32(offset).u16(length));
    }

    public void sendAccImageDel(Accessory acc) {
        send(Command.ACC_IMAGE_DEL, accId(acc));
    }
    //endregion

    //region sensors and automations
    public void sendSensorList(byte type, boolean flag) {
        send(Command.SENSOR_LIST, out().u8(type).u8(flag ? 1 : 0));
    }

    public void sendSensorRead(byte type, short id) {
        send(Command.SENSOR_READ, out().u8(type).u16(id));
    }

    public void sendSensorConfig(Sensor sensor, byte state) {
        // The sensor's type code and LE16 id are followed by the state byte.
        send(Command.SENSOR_CONFIG, out().u8(sensor.getType().getCode()).u16(sensor.getSensorId()).u8(state));
    }

    public void sendAutomationList() {
        send(Command.AUTOMATION_LIST, new byte[0]);
    }

    public void sendAutomationAdd(Macro macro) {
        send(Command.AUTOMATION_ADD, writeMacro(macro));
    }

    public void sendAutomationReplace(Macro macro) {
        // Same MR payload as add; AUTOMATION_ADD_FLAG tells the station to replace the automation
        // with that key.
        send(Command.AUTOMATION_ADD_FLAG, writeMacro(macro));
    }

    public void sendAutomationDel(Macro macro) {
        send(Command.AUTOMATION_DEL, out().u16(macro.getKey()));
    }

    public void sendAutomationEnable(Macro macro, boolean enable) {
        send(Command.AUTOMATION_EN, out().u16(macro.getKey()).u8(enable ? 1 : 0));
    }

    public void sendAutomationRun(Macro macro) {
        send(Command.AUTOMATION_RUN, out().u16(macro.getKey()));
    }
    //endregion

    //region CV programming
    public void sendReadCvAddr(int cv) {
        // DCC address 0 selects the programming track; sendReadCv instead sends the train's DCC
        // number.
        send(Command.CV_READ, out().u16(0).u16(cv));
    }

    public void sendReadCv(Locomotive train, int cv) {
        send(Command.CV_READ, out().u16(train.getNumber()).u16(cv));
    }

    public void sendProgramCv(int cv, int value) {
        // Like sendReadCvAddr, address 0 targets the programming track, followed by the LE16 CV
        // and the LE16 value.
        send(Command.CV_WRITE, out().u16(0).u16(cv).u16(value));
    }

    public void sendProgramTrainCv(Locomotive train, int cv, int value) {
        send(Command.CV_WRITE, out().u16(train.getNumber()).u16(cv).u16(value));
    }
    //endregion

    //region getters & setters
    public Device getDevice() {
        return device;
    }

    /**
     * Frames built before this call are not encrypted, and preference or config replies are
     * ignored until a device is set.
     */
    public void setDevice(Device device) {
        this.device = device;
    }

    public void setPacketWriter(PacketWriter packetWriter) {
        this.packetWriter = packetWriter;
    }

    public void setDiscoverySender(DiscoverySender discoverySender) {
        this.discoverySender = discoverySender;
    }

    /**
     * Each listener kind holds one instance; setting another replaces it, and null turns that
     * callback off.
     */
    public void setDiscoveryListener(DiscoveryListener discoveryListener) {
        this.discoveryListener = discoveryListener;
    }

    public void setInitListener(InitListener initListener) {
        this.initListener = initListener;
    }

    public void setPingReceivedListener(PingReceivedListener pingReceivedListener) {
        this.pingReceivedListener = pingReceivedListener;
    }

    public void setPingRequestListener(PingRequestListener pingRequestListener) {
        this.pingRequestListener = pingRequestListener;
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setDeviceListListener(DeviceListListener deviceListListener) {
        this.deviceListListener = deviceListListener;
    }

    public void setDeviceEventListener(DeviceEventListener deviceEventListener) {
        this.deviceEventListener = deviceEventListener;
    }

    public void setTrainListener(TrainListener trainListener) {
        this.trainListener = trainListener;
    }

    public void setAccessoryListener(AccessoryListener accessoryListener) {
        this.accessoryListener = accessoryListener;
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
    }

    public void setSensorEventListener(SensorEventListener sensorEventListener) {
        this.sensorEventListener = sensorEventListener;
    }

    public void setAutomationListener(AutomationListener automationListener) {
        this.automationListener = automationListener;
    }

    public void setCvListener(CvListener cvListener) {
        this.cvListener = cvListener;
    }

    public void setProgramListener(ProgramListener programListener) {
        this.programListener = programListener;
    }

    public void setLoggingListener(LoggingListener loggingListener) {
        this.loggingListener = loggingListener;
    }

    public void setFwUpdateListener(FwUpdateListener fwUpdateListener) {
        this.fwUpdateListener = fwUpdateListener;
    }

    public void setWifiListener(WifiListener wifiListener) {
        this.wifiListener = wifiListener;
    }
    //endregion
}
