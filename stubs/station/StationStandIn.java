// Stand-in for the TCS command station, a device these machines lack: a small program that plays the
// station's side of app.core.TcsProtocol (its command table is at the top of TcsProtocol.java) over TCP
// on 127.0.0.1, answers the legacy DISCOVER frame on the multicast group, and keeps in memory what the
// app tells it: trains, accessories, sensors, automations, CVs, preferences, handsets, logs, Wi-Fi and
// firmware. Lines typed on its console change a sensor or approve a waiting phone.
package station;

import app.core.ErrorHandler.ErrorCode;
import app.core.PacketParser;
import app.core.TcsManager;
import app.core.TcsProtocol;
import app.core.TcsProtocol.Command;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps all station state in memory, under this object's lock, for as long as the process runs.
 * Each StationSession hands its requests to handle(). DEVICE_INIT and PING always get an answer.
 * Any other command needs the session's handset to have mode 1 (approved), and is then tried by
 * station(), trains(), accessories() and others() in turn. Records from the app are stored with
 * the station's own id and a fresh crc16 from seal(). STATUS, ACC_CONTROL and SENSOR_EVENT go to
 * every approved session, and DEVICE_EVENT to approved sessions other than the subject's own.
 */
public class StationStandIn {

    //region settings (system properties)
    final String uid = System.getProperty("station.uid", "TCS-123456-654321");
    final String bus = System.getProperty("station.b", "TCS2");
    final byte[] version = versionBytes(System.getProperty("station.version", "2.1.0"));
    final byte type = Byte.parseByte(System.getProperty("station.type", "7"));
    final String address = System.getProperty("station.address", "127.0.0.1");
    String name = System.getProperty("station.name", "TCS Station");
    String pin = System.getProperty("station.pin", "1234");
    String userPin = System.getProperty("station.userpin", "0000");
    final byte[] guid = TcsProtocol.md5(uid);
    //endregion

    //region what the station holds
    static class Train {
        byte[] record;                  // TR as the app sent it, with the station's locoId
        int owner, direction, speed;
        List<Integer> links = new ArrayList<>();
        byte[] kinds, orders, flags;    // per function
        Image image = new Image();
    }

    static class Acc {
        byte[] record;                  // AR as the app sent it, with the station's address
        byte[] states;                  // per output
        Image image = new Image();
    }

    static class Image {
        byte[] data = new byte[0], upload;
        int uploaded;
    }

    static class Handset {
        int id, protocol = 2, flags, mode, options;     // a phone: Wi-Fi
        byte[] data;                                    // its header id
        String name = "";
        StationSession session;
    }

    private final Map<Integer, Train> trains = new TreeMap<>();
    private final Map<Integer, Acc> accessories = new TreeMap<>();
    private final Map<Integer, int[]> sensors = new TreeMap<>();       // type << 16 | id -> {active, address}
    private final Map<Integer, byte[]> automations = new TreeMap<>();  // MR records by key
    private final Map<Integer, Map<Integer, Integer>> cvs = new HashMap<>();   // by DCC address, 0 = programming track
    private final Map<Integer, byte[]> preferences = new HashMap<>();
    private final int[] configs = new int[8];
    private final List<Handset> handsets = new ArrayList<>();
    private final List<StringBuilder> logFiles = new ArrayList<>();
    private boolean logging = true;
    private int status = 1;                             // Device.StationStatus code, START
    private int dccVoltage = 16;                        // track voltage, V
    private int wifiMode = 3;                           // last WIFI op, 3 = default AP
    private String wifiSsid = TcsManager.wifiSsid, wifiPassword = TcsManager.wifiPassword;
    private int[] dateTime;
    private byte[] firmware;
    private int nextId = 1;

    private final List<StationSession> sessions = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    //endregion

    public StationStandIn() {
        for (int id = 1; id <= Integer.getInteger("station.sensors", 16); id++) {
            sensors.put(1 << 16 | id, new int[]{0, 0});     // S88 inputs
        }
        logFiles.add(new StringBuilder("station " + name + " started\n"));
    }

    /** Listens on 127.0.0.1 at port (0 takes a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    StationSession session = new StationSession(this, server.accept());
                    sessions.add(session);
                    new Thread(session::run, "station session").start();
                }
            } catch (IOException e) {
                // stopped
            }
        }, "station");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        for (StationSession s : sessions) s.close();
    }

    synchronized void closed(StationSession s) {
        sessions.remove(s);
        if (s.handset != null && s.handset.session == s) {
            s.handset.session = null;
            s.handset.options = 2;      // disconnected
            event(1, s.handset, 2);
        }
    }

    //region requests
    synchronized void handle(StationSession s, Command c, byte[] id, byte[] data) {
        if (logging && c != Command.PING) log(c + " from " + (s.handset != null ? s.handset.name : "?"));
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        try {
            if (c == Command.DEVICE_INIT) init(s, id, in);
            else if (c == Command.PING) s.reply(c, new byte[0]);
            else if (s.handset == null || s.handset.mode != 1) error(s, c, ErrorCode.TCS_ERR_NO_PERM);     // not approved
            else if (!station(s, c, data, in) && !trains(s, c, data, in) && !accessories(s, c, data, in)) {
                others(s, c, data, in);
            }
        } catch (RuntimeException e) {
            error(s, c, ErrorCode.TCS_ERR_CMD_BAD_LENGTH);
        }
    }

    /** Login mode, app version, phone name: an admin or an approved phone is let in, others wait. */
    private void init(StationSession s, byte[] id, ByteBuffer in) {
        u8(in);     // the login mode the app claims; the key that opened the packet tells the real one
        skip(in, u8(in));   // app version
        Handset h = null;
        for (Handset k : handsets) if (Arrays.equals(k.data, id)) h = k;
        if (h == null) {
            h = new Handset();
            h.id = nextId++;
            h.data = id.clone();
            handsets.add(h);
        }
        h.name = str(in);
        h.flags = s.getLoginMode() == 1 ? 1 : 0;
        if (s.getLoginMode() == 1) h.mode = 1;
        h.options = h.mode == 1 ? 1 : 4;    // connected, or pending
        h.session = s;
        s.handset = h;
        s.reply(Command.DEVICE_INIT, new byte[]{(byte) (h.mode == 1 ? 0 : 1)});
        if (h.mode == 1) s.reply(Command.STATUS, new byte[]{(byte) status});
        event(h.mode == 1 ? 0 : 1, h, h.options);
        if (h.mode != 1) System.out.println("phone " + h.id + " \"" + h.name + "\" waits for approval: type  allow " + h.id);
    }

    /** Approves or refuses a handset; a waiting phone hears the outcome, a refused one before the station hangs up. */
    synchronized void allow(Handset h, boolean allow) {
        boolean waiting = h.options == 4;
        h.mode = allow ? 1 : 0;
        if (waiting && h.session != null) {
            h.options = allow ? 1 : 2;
            if (allow) {
                h.session.reply(Command.DEVICE_INIT, new byte[]{0});
                h.session.reply(Command.STATUS, new byte[]{(byte) status});
            } else {
                error(h.session, Command.DEVICE_INIT, ErrorCode.TCS_ERR_NO_PERM);
                h.session.close();
            }
        }
        event(0, h, 2);     // code 2 closes the approval request on the admin's phone
    }

    private boolean station(StationSession s, Command c, byte[] data, ByteBuffer in) {
        switch (c) {
            case DATETIME:
                dateTime = new int[]{u16(in), u8(in), u8(in), u8(in), u8(in), u8(in)};
                break;
            case RESTART:
                restart();
                break;
            case EMERGENCY_STOP:
                if (u8(in) == 0) {
                    for (Train t : trains.values()) t.speed = 0;
                    status = 3;     // NO_DCC
                } else status = 1;
                broadcast(Command.STATUS, new byte[]{(byte) status});
                break;
            case DCC_VOLTAGE:
                dccVoltage = u16(in);           // volts; config 3 is the cut current in mA
                break;
            case CHANGE_NAME:
                name = new String(data, StandardCharsets.UTF_8);
                break;
            case CHANGE_PASSWORD: {
                String text = new String(data, 1, data.length - 1, StandardCharsets.UTF_8);
                if (data[0] != 0) userPin = text;
                else pin = text;
                break;
            }
            case SET_PREFERENCE:
                preferences.put(data[0] & 0xFF, Arrays.copyOfRange(data, 1, data.length));
            case GET_PREFERENCE: {
                int code = data[0] & 0xFF;
                byte[] value = preferences.getOrDefault(code, new byte[code == 0x0D || code == 0x0E ? 4 : 1]);
                s.reply(c, out().u8(code).bytes(value).done());
                break;
            }
            case SET_CONFIG:
                configs[data[0]] = in.getInt(1);
            case GET_CONFIG:
                s.reply(c, out().u8(data[0]).u32(configs[data[0]]).done());
                break;
            case LOGGING:
                logging(s, u8(in));
                break;
            case SET_LOGGING: {
                boolean on = u8(in) != 0;
                s.reply(c, out().u8(on ? 1 : 0).u8(on != logging ? 1 : 0).done());
                logging = on;
                break;
            }
            case DEVICE_LIST: {
                Out o = out().u16(handsets.size());
                for (Handset h : handsets) {
                    o.u16(h.id).u8(h.protocol).u8(h.flags).u8(h.mode).u8(h.options).bytes(h.data).str(h.name);
                }
                s.reply(c, o.done());
                break;
            }
            case ALLOW_DEVICE: {
                Handset h = handset(u16(in));
                if (h == null) error(s, c, ErrorCode.TCS_ERR_DEVICE_UNKNOWN);
                else if (s.getLoginMode() != 1) error(s, c, ErrorCode.TCS_ERR_NO_PERM);
                else allow(h, u8(in) != 0);
                break;
            }
            case WIFI: {
                int op = u8(in);
                String ssid = str(in), password = str(in);
                wifiMode = op;
                if (op == 1) wifiSsid = ssid;
                if (op <= 1) wifiPassword = password;
                if (op == 3) {
                    wifiSsid = TcsManager.wifiSsid;
                    wifiPassword = TcsManager.wifiPassword;
                }
                s.reply(c, new byte[]{0});
                break;
            }
            case FW_UPDATE:
                s.reply(c, new byte[]{firmware(u8(in), in.getInt(), Arrays.copyOfRange(data, 5, data.length))});
                break;
            case CV_READ: {
                int address = decoder(u16(in)), cv = u16(in);
                s.reply(c, out().u8(0).u16(cv).u16(cv(address, cv)).done());
                break;
            }
            case CV_WRITE: {
                int address = decoder(u16(in)), cv = u16(in), value = u16(in);
                boolean ok = cv >= 1 && cv <= 1024 && value <= 255;
                if (ok) cvs.computeIfAbsent(address, a -> new HashMap<>()).put(cv, value);
                s.reply(c, new byte[]{ok ? 0 : ErrorCode.TCS_ERR_NOENTRY.getCode()});
                break;
            }
            default:
                return false;
        }
        return true;
    }

    private boolean trains(StationSession s, Command c, byte[] data, ByteBuffer in) {
        if (c == Command.TRAIN_LIST) {
            int filter = u8(in), start = u16(in);
            List<Train> list = new ArrayList<>();
            for (Train t : trains.values()) if (filter == 0 || t.record[4] == filter) list.add(t);
            list = list.subList(Math.min(start, list.size()), list.size());
            Out o = out().u16(list.size());
            for (Train t : list) o.bytes(state(t));
            s.reply(c, o.done());
            return true;
        }
        if (c == Command.TRAIN_INIT) {
            if (!sealed(s, c, data)) return true;
            Train t = new Train();
            int locoId = nextId++;
            setTrain(t, locoId, data);
            trains.put(locoId, t);
            s.reply(c, out().u16(locoId).done());
            return true;
        }
        if (c.getCode() < Command.TRAIN_INIT_FULL.getCode() || c.getCode() > Command.TRAIN_IMAGE_DEL.getCode()) return false;
        if (c == Command.TRAIN_FUNCTION_TYPE) u16(in);     // the DCC address comes before the locoId
        int locoId = u16(in);
        Train t = trains.get(locoId);
        if (t == null) {
            error(s, c, ErrorCode.TCS_ERR_TRAIN_UNKNOWN);
            return true;
        }
        int me = s.handset.id;
        switch (c) {
            case TRAIN_INIT_FULL:
                if (sealed(s, c, data)) {
                    setTrain(t, locoId, data);
                    s.reply(c, state(t));
                }
                break;
            case TRAIN_INIT_NAME:
                if (taken(t, me)) {
                    error(s, c, ErrorCode.TCS_ERR_TRAIN_CONNECTED);
                    break;
                }
                t.owner = me;
                s.reply(c, state(t));
                break;
            case TRAIN_INIT_BASIC: {
                Train copy = new Train();
                int copyId = nextId++;
                setTrain(copy, copyId, t.record);
                copy.kinds = t.kinds.clone();
                copy.orders = t.orders.clone();
                copy.flags = t.flags.clone();
                copy.image.data = t.image.data;
                trains.put(copyId, copy);
                s.reply(c, state(copy));
                break;
            }
            case TRAIN_INIT_ACCESSORY:
                s.reply(c, state(t));
                break;
            case TRAIN_DEINIT:
                if (taken(t, me)) {
                    error(s, c, ErrorCode.TCS_ERR_TRAIN_CONNECTED);
                    break;
                }
                trains.remove(locoId);
                for (Train o : trains.values()) o.links.remove(Integer.valueOf(locoId));
                s.reply(c, out().u16(locoId).done());
                break;
            case TRAIN_RELEASE:
                if (t.owner == me) t.owner = 0;
                s.reply(c, out().u16(locoId).done());
                break;
            case TRAIN_CONTROL: {
                int speed = u8(in), direction = u8(in);
                for (Train m : set(t)) {
                    m.speed = speed;
                    m.direction = direction;
                }
                break;
            }
            case TRAIN_FUNCTION: {
                int f = u8(in);
                t.flags[f] = (byte) (t.flags[f] & ~1 | u8(in) & 1);
                break;
            }
            case TRAIN_FUNCTION_TYPE: {
                int f = u8(in);
                t.kinds[f] = (byte) u8(in);
                t.flags[f] = (byte) (t.flags[f] & ~2 | (u8(in) & 1) << 1);
                break;
            }
            case TRAIN_FUNCTION_ORDER:
                for (int f = 0, n = u8(in); f < n && f < t.orders.length; f++) {
                    t.orders[f] = (byte) u8(in);
                    t.flags[f] = (byte) (t.flags[f] & ~4 | (u8(in) & 1) << 2);
                }
                break;
            case TRAIN_ADD_SET:
            case TRAIN_REMOVE_SET: {
                Integer member = u16(in);
                if (!trains.containsKey(member)) {
                    error(s, c, ErrorCode.TCS_ERR_TRAIN_UNKNOWN);
                    break;
                }
                t.links.remove(member);
                if (c == Command.TRAIN_ADD_SET) t.links.add(member);
                s.reply(c, out().u16(locoId).u16(member).done());
                break;
            }
            case TRAIN_ASSIGN: {
                int owner = u16(in);
                if (u8(in) == 0) owner = 0;
                if (owner != 0 && handset(owner) == null) {
                    error(s, c, ErrorCode.TCS_ERR_DEVICE_UNKNOWN);
                    break;
                }
                t.owner = owner;
                s.reply(c, out().u16(locoId).u16(owner).done());
                break;
            }
            case TRAIN_IMAGE_ADD:
                if (upload(t.image, in, data)) s.reply(c, out().u8(0).u16(locoId).done());
                break;
            case TRAIN_IMAGE_GET:
                s.reply(c, out().u16(locoId).bytes(chunk(t.image, in)).done());
                break;
            case TRAIN_IMAGE_DEL:
                t.image.data = new byte[0];
                s.reply(c, out().u8(0).u16(locoId).done());
                break;
            default:
                return false;
        }
        return true;
    }

    private boolean accessories(StationSession s, Command c, byte[] data, ByteBuffer in) {
        if (c == Command.ACC_LIST) {
            int category = u8(in);
            Out o = out();
            int n = 0;
            for (Acc a : accessories.values()) {
                if (category == 0 || a.record[4] == category) {
                    o.bytes(state(a));
                    n++;
                }
            }
            s.reply(c, out().u16(n).bytes(o.done()).done());
            return true;
        }
        if (c.getCode() < Command.ACC_INIT.getCode() || c.getCode() > Command.ACC_IMAGE_DEL.getCode()) return false;
        int address = u16(in);
        if (c == Command.ACC_INIT || c == Command.ACC_INIT_DETAILS) {
            if (!sealed(s, c, data)) return true;
            Acc a = address == 0 || c == Command.ACC_INIT ? new Acc() : accessories.get(address);
            if (a == null) {
                error(s, c, ErrorCode.TCS_ERR_ACC_UNKNOWN);
                return true;
            }
            if (a.record == null) address = nextId++;
            setAcc(a, address, data);
            accessories.put(address, a);
            s.reply(c, state(a));
            return true;
        }
        Acc a = accessories.get(address);
        if (a == null) {
            error(s, c, ErrorCode.TCS_ERR_ACC_UNKNOWN);
            return true;
        }
        switch (c) {
            case ACC_INIT_ON:
                s.reply(c, state(a));
                break;
            case ACC_INIT_FLAGS: {
                Acc copy = new Acc();
                int copyAddress = nextId++;
                setAcc(copy, copyAddress, a.record);
                copy.image.data = a.image.data;
                accessories.put(copyAddress, copy);
                s.reply(c, state(copy));
                break;
            }
            case ACC_DEINIT:
                accessories.remove(address);
                s.reply(c, out().u16(address).done());
                break;
            case ACC_CONTROL: {
                int output = u8(in), state = u8(in);
                for (int i = 0; i < a.states.length; i++) {
                    if ((a.record[7 + i] & 0x0F) == output) a.states[i] = (byte) (state != 0 ? 1 : 0);
                }
                broadcast(c, out().u16(address).u8(output).u8(state != 0 ? 1 : 0).done());
                break;
            }
            case ACC_IMAGE_ADD:
                if (upload(a.image, in, data)) s.reply(c, out().u8(0).u16(address).done());
                break;
            case ACC_IMAGE_GET:
                s.reply(c, out().u16(address).bytes(chunk(a.image, in)).done());
                break;
            case ACC_IMAGE_DEL:
                a.image.data = new byte[0];
                s.reply(c, out().u8(0).u16(address).done());
                break;
            default:
                return false;
        }
        return true;
    }

    private void others(StationSession s, Command c, byte[] data, ByteBuffer in) {
        switch (c) {
            case SENSOR_LIST: {
                int filter = u8(in);
                Out o = out();
                int n = 0;
                for (int key : sensors.keySet()) {
                    if (filter == 0 || key >> 16 == filter) {
                        o.bytes(sensor(key));
                        n++;
                    }
                }
                s.reply(c, out().u16(n).bytes(o.done()).done());
                break;
            }
            case SENSOR_READ: {
                int key = u8(in) << 16 | u16(in);
                if (key == 3 << 16) {
                    // RailCom on the programming track (DCC config 5) reads the address of the decoder there
                    sensors.put(key, new int[]{configs[5] != 0 ? 1 : 0, progAddress()});
                }
                if (sensors.containsKey(key)) s.reply(c, sensor(key));
                else error(s, c, ErrorCode.TCS_ERR_NOENTRY);
                break;
            }
            case SENSOR_CONFIG: {
                int key = u8(in) << 16 | u16(in);
                setSensor(key, u8(in), sensors.containsKey(key) ? sensors.get(key)[1] : 0);
                break;
            }
            case AUTOMATION_LIST: {
                Out o = out().u16(automations.size());
                for (byte[] m : automations.values()) o.bytes(m);
                s.reply(c, o.done());
                break;
            }
            case AUTOMATION_ADD:
            case AUTOMATION_ADD_FLAG: {
                int key = c == Command.AUTOMATION_ADD || u16(in) == 0 ? nextId++ : in.getShort(0) & 0xFFFF;
                byte[] m = data.clone();
                m[0] = (byte) key;
                m[1] = (byte) (key >> 8);
                automations.put(key, m);
                s.reply(c, out().u16(key).done());
                break;
            }
            case AUTOMATION_DEL:
            case AUTOMATION_EN:
            case AUTOMATION_RUN: {
                int key = u16(in);
                byte[] m = automations.get(key);
                if (m == null) error(s, c, ErrorCode.TCS_ERR_BAD_SW);
                else if (c == Command.AUTOMATION_DEL) {
                    automations.remove(key);
                    s.reply(c, out().u16(key).done());
                } else if (c == Command.AUTOMATION_EN) {
                    boolean enable = u8(in) != 0;
                    m[2] = (byte) (m[2] & ~1 | (enable ? 1 : 0));
                    s.reply(c, out().u16(key).u8(enable ? 1 : 0).done());
                } else run(m);
                break;
            }
            default:
                error(s, c, ErrorCode.TCS_ERR_CMD_NOT_FOUND);
        }
    }
    //endregion

    //region the station's own work
    /** Runs an automation's train, function and accessory commands (MR layout). */
    private void run(byte[] m) {
        ByteBuffer in = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
        in.position(10);
        skip(in, u8(in));       // name
        skip(in, 4 * u8(in));   // conditions
        for (int n = u8(in); n > 0; n--) {
            int type = u8(in), address = u16(in);
            Train t = trains.get(address);
            Acc a = accessories.get(address);
            if (type == 1 || type == 2) {
                int value = u16(in), flag = u8(in);
                if (t != null && type == 1) t.speed = value;
                if (t != null && type == 2 && value < t.flags.length) t.flags[value] = (byte) (t.flags[value] & ~1 | flag);
            } else if (type == 3) {
                for (int i = 0; i < 2; i++) {
                    int output = u8(in), state = u8(in);
                    if (a == null || output == 255) continue;
                    for (int k = 0; k < a.states.length; k++) {
                        if ((a.record[7 + k] & 0x0F) == output) a.states[k] = (byte) state;
                    }
                    broadcast(Command.ACC_CONTROL, out().u16(address).u8(output).u8(state).done());
                }
            } else if (type == 4) {
                u8(in);
            }
        }
    }

    /** The address of the decoder on the programming track, from its CV29 and CV1 or CV17/CV18. */
    private int progAddress() {
        return (cv(0, 29) & 0x20) != 0 ? (cv(0, 17) & 0x3F) << 8 | cv(0, 18) : cv(0, 1);
    }

    /** With RailCom on, the decoder RailCom finds on the programming track answers at its own address. */
    private int decoder(int address) {
        return configs[5] != 0 && address == progAddress() ? 0 : address;
    }

    private int cv(int address, int cv) {
        // No decoder on a track is ever read here, unlike a real command station. CV_READ answers
        // with what CV_WRITE stored for that address, or else with these fixed defaults.
        Map<Integer, Integer> decoder = cvs.getOrDefault(address, new HashMap<>());
        // values of a decoder fresh from the factory: short address 3, 28/128 speed steps
        return decoder.getOrDefault(cv, cv == 1 ? 3 : cv == 29 ? 6 : 0);
    }

    /** One FW_UPDATE step; returns the status for the app. */
    private byte firmware(int state, int offset, byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        switch (state) {
            case 1:
                firmware = new byte[in.getInt()];
                status = 6;     // FWUPDATE
                return 0;
            case 2:
                if (firmware == null || offset + data.length > firmware.length) return ErrorCode.TCS_ERR_FWUPDATE_BAD_LENGTH.getCode();
                System.arraycopy(data, 0, firmware, offset, data.length);
                return 0;
            case 3:
                if (firmware == null || TcsProtocol.crc16(firmware, firmware.length) != in.getShort()) return ErrorCode.TCS_ERR_FWUPDATE_CRC.getCode();
                return 0;
            default:
                // The uploaded image is only kept in memory and checked. restart() then sets it to
                // null, so nothing is installed, unlike a real firmware update.
                new Thread(this::restart).start();      // after the status has gone out
                return 0;
        }
    }

    /** A restart drops every connection; the firmware loaded, the station runs again. */
    private synchronized void restart() {
        log("restart");
        firmware = null;
        status = 1;
        logFiles.add(new StringBuilder("station " + name + " started\n"));
        for (StationSession s : sessions) s.close();
    }

    private void logging(StationSession s, int op) {
        Command c = Command.LOGGING;
        if (op == 0) {
            s.reply(c, new byte[]{0, 0, 0});    // ends a transfer: result ok
        } else if (op == 3) {
            s.reply(c, out().u8(3).u16(logFiles.size()).done());
        } else {
            if (op == 2) s.logCursor = 0;
            if (s.logCursor < logFiles.size()) {
                s.reply(c, out().u8(op).bytes(logFiles.get(s.logCursor++).toString().getBytes(StandardCharsets.UTF_8)).done());
            } else s.reply(c, new byte[]{(byte) op});
        }
    }

    private void log(String line) {
        StringBuilder file = logFiles.get(logFiles.size() - 1);
        if (file.length() > 20000) logFiles.add(file = new StringBuilder());
        file.append(System.currentTimeMillis()).append(' ').append(line).append('\n');
    }

    /** Changes a sensor and tells every handset. */
    synchronized void setSensor(int key, int active, int address) {
        sensors.put(key, new int[]{active != 0 ? 1 : 0, address});
        broadcast(Command.SENSOR_EVENT, sensor(key));
    }
    //endregion

    //region records
    private void setTrain(Train t, int locoId, byte[] record) {
        t.record = record.clone();
        t.record[0] = (byte) locoId;
        t.record[1] = (byte) (locoId >> 8);
        seal(t.record);
        int n = t.record[5] & 0xFF;
        byte[] kinds = new byte[n], orders = new byte[n], flags = new byte[n];
        for (int f = 0; f < n; f++) {
            boolean old = t.kinds != null && f < t.kinds.length;
            kinds[f] = old ? t.kinds[f] : 0;
            orders[f] = old ? t.orders[f] : (byte) f;
            flags[f] = old ? t.flags[f] : 6;    // off, on/off type, visible
        }
        t.kinds = kinds;
        t.orders = orders;
        t.flags = flags;
    }

    /** TS: TR, owner, direction, speed, linked locoIds, then kind, order, flags of each function. */
    private byte[] state(Train t) {
        Out o = out().bytes(t.record).u16(t.owner).u8(t.direction).u8(t.speed).u8(t.links.size());
        for (int link : t.links) o.u16(link);
        for (int f = 0; f < t.kinds.length; f++) o.u8(t.kinds[f]).u8(t.orders[f]).u8(t.flags[f]);
        return o.done();
    }

    /** Held by another handset that is connected. */
    private boolean taken(Train t, int me) {
        Handset owner = handset(t.owner);
        return t.owner != me && owner != null && owner.session != null;
    }

    private List<Train> set(Train t) {
        List<Train> set = new ArrayList<>();
        set.add(t);
        for (int link : t.links) if (trains.containsKey(link)) set.add(trains.get(link));
        return set;
    }

    private void setAcc(Acc a, int address, byte[] record) {
        a.record = record.clone();
        a.record[0] = (byte) address;
        a.record[1] = (byte) (address >> 8);
        seal(a.record);
        a.states = Arrays.copyOf(a.states != null ? a.states : new byte[0], a.record[6] & 0xFF);
    }

    /** AS: AR, then the state of each output. */
    private byte[] state(Acc a) {
        return out().bytes(a.record).bytes(a.states).done();
    }

    private byte[] sensor(int key) {
        int[] v = sensors.get(key);
        return out().u8(key >> 16).u16(key & 0xFFFF).u8(v[0]).u16(v[1]).done();
    }

    /** Checks a record's crc16 (before its last 3 bytes); a bad one is refused. */
    private boolean sealed(StationSession s, Command c, byte[] r) {
        boolean ok = r.length > 3 && TcsProtocol.crc16(r, r.length - 3) == (short) (r[r.length - 3] & 0xFF | r[r.length - 2] << 8);
        if (!ok) error(s, c, ErrorCode.TCS_ERR_CRC);
        return ok;
    }

    private static void seal(byte[] r) {
        short crc = TcsProtocol.crc16(r, r.length - 3);
        r[r.length - 3] = (byte) crc;
        r[r.length - 2] = (byte) (crc >> 8);
    }

    /** An image chunk (LE32 offset, LE32 total, bytes); true once the whole image is in. */
    private static boolean upload(Image image, ByteBuffer in, byte[] data) {
        int offset = in.getInt(), total = in.getInt();
        if (image.upload == null || image.upload.length != total) {
            image.upload = new byte[total];
            image.uploaded = 0;
        }
        int n = data.length - in.position();
        System.arraycopy(data, in.position(), image.upload, offset, n);
        image.uploaded += n;
        if (image.uploaded < total) return false;
        image.data = image.upload;
        image.upload = null;
        return true;
    }

    /** LE32 offset, LE16 max: the offset and the bytes from there (none at the end). */
    private static byte[] chunk(Image image, ByteBuffer in) {
        int offset = in.getInt(), max = in.getShort() & 0xFFFF;
        int from = Math.min(offset, image.data.length);
        return out().u32(offset).bytes(Arrays.copyOfRange(image.data, from, Math.min(image.data.length, from + max))).done();
    }
    //endregion

    //region to the handsets
    private Handset handset(int id) {
        for (Handset h : handsets) if (h.id == id) return h;
        return null;
    }

    private void event(int removed, Handset h, int code) {
        byte[] payload = out().u8(removed).u16(h.id).u8(h.protocol).u8(code).done();
        for (StationSession s : sessions) {
            if (s.handset != null && s.handset != h && s.handset.mode == 1) s.reply(Command.DEVICE_EVENT, payload);
        }
    }

    private void broadcast(Command c, byte[] payload) {
        for (StationSession s : sessions) {
            if (s.handset != null && s.handset.mode == 1) s.reply(c, payload);
        }
    }

    private static void error(StationSession s, Command c, ErrorCode code) {
        s.reply(Command.ERROR, new byte[]{c.getCode(), code.getCode()});
    }
    //endregion

    //region discovery
    /** Answers each DISCOVER heard on the app's multicast group, port and interface (TcsManager's settings). */
    public void answerDiscover() throws IOException {
        InetAddress group = InetAddress.getByName(TcsManager.getMulticastAddressV4());
        int port = TcsManager.getMdnsPort();
        NetworkInterface nif = TcsManager.getMulticastInterface();
        MulticastSocket socket = new MulticastSocket(port);
        if (nif != null) socket.setNetworkInterface(nif);
        socket.joinGroup(new InetSocketAddress(group, port), nif);
        PacketParser parser = new PacketParser(new TcsProtocol(TcsProtocol.getVersionBytes(), uid) {
            @Override
            public void dispatchPacket(Command command, byte[] deviceId, byte[] data, int length) {
                if (command != Command.DISCOVER || length > 0) return;     // a reply, e.g. this station's own
                byte[] id = Arrays.copyOf(uid.getBytes(StandardCharsets.UTF_8), 17);
                byte[] payload = out().bytes(version).bytes(TcsProtocol.getVersionBytes()).u8(type).u8(1).bytes(id)
                        .str(name).str(address).str(bus).done();
                byte[] frame = buildFrame(Command.DISCOVER, payload);
                try {
                    socket.send(new DatagramPacket(frame, frame.length, group, port));
                } catch (IOException e) {
                    System.out.println("DISCOVER reply failed: " + e);
                }
            }
        }, PacketParser.TransportType.UDPv4);
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            parser.parse(buffer, packet.getLength());
        }
    }
    //endregion

    /** A line typed on the console: "sensor TYPE ID 0|1 [ADDRESS]", "allow ID", "deny ID". */
    public String command(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            if (w[0].equals("sensor")) {
                setSensor(Integer.parseInt(w[1]) << 16 | Integer.parseInt(w[2]), Integer.parseInt(w[3]), w.length > 4 ? Integer.parseInt(w[4]) : 0);
                return "sensor " + w[1] + "/" + w[2] + " = " + w[3];
            }
            if (w[0].equals("allow") || w[0].equals("deny")) {
                Handset h = handset(Integer.parseInt(w[1]));
                if (h == null) return "no handset " + w[1];
                allow(h, w[0].equals("allow"));
                return w[0] + " " + h.name;
            }
        } catch (RuntimeException e) {
            // a malformed line
        }
        return "commands: sensor TYPE(1 S88, 2 RS-BUS, 3 RailCom) ID 0|1 [ADDRESS] | allow ID | deny ID";
    }

    public static void main(String[] args) throws Exception {
        // Android's crypto providers take the AES key that CipherWrapper names "AES/ECB/NoPadding", the JDK's
        // refuses it: a run on its own uses BouncyCastle, which Robolectric brings to the test class path.
        Security.insertProviderAt((Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider")
                .getDeclaredConstructor().newInstance(), 1);
        if (TcsManager.getLogger() == null) TcsManager.start(TcsProtocol.getVersionBytes(), "station");   // PacketParser logs through it
        StationStandIn station = new StationStandIn();
        int port = station.start(TcsManager.getTcpPort());
        System.out.println("station \"" + station.name + "\" " + station.uid + " on 127.0.0.1:" + port);
        Thread discovery = new Thread(() -> {
            try {
                station.answerDiscover();
            } catch (IOException e) {
                System.out.println("no DISCOVER answers: " + e);
            }
        }, "discover");
        discovery.setDaemon(true);
        discovery.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            if (!line.isBlank()) System.out.println(station.command(line));
        }
        Thread.currentThread().join();
    }

    //region payloads
    private static byte[] versionBytes(String text) {
        String[] parts = text.split("\\.");
        byte[] v = new byte[3];
        for (int i = 0; i < 3 && i < parts.length; i++) v[i] = Byte.parseByte(parts[i]);
        return v;
    }

    private static int u8(ByteBuffer in) {
        return in.get() & 0xFF;
    }

    private static int u16(ByteBuffer in) {
        return in.getShort() & 0xFFFF;
    }

    private static void skip(ByteBuffer in, int n) {
        in.position(in.position() + n);
    }

    private static String str(ByteBuffer in) {
        byte[] b = new byte[u8(in)];
        in.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static Out out() {
        return new Out();
    }

    /** Payload writer, little-endian. */
    static class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        Out u16(int v) {
            write(v);
            write(v >> 8);
            return this;
        }

        Out u32(int v) {
            return u16(v).u16(v >> 16);
        }

        Out bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Out str(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            return u8(b.length).bytes(b);
        }

        byte[] done() {
            return toByteArray();
        }
    }
    //endregion
}
