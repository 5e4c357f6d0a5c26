// Stand-in for one client connection of the command station (a device these machines lack): it reads
// the app's frames with the app's own PacketParser, hands each request to StationStandIn, and writes
// the station's frames (TcsProtocol's framing, encrypted with this session's key).
package station;

import app.core.ErrorHandler;
import app.core.PacketParser;
import app.core.TcsProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class StationSession extends TcsProtocol {

    private final StationStandIn station;
    private final Socket socket;
    StationStandIn.Handset handset = null;  // set by DEVICE_INIT
    int logCursor = 0;                      // next log file to hand out

    StationSession(StationStandIn station, Socket socket) {
        super(TcsProtocol.getVersionBytes(), station.uid);
        this.station = station;
        this.socket = socket;
        setDevice(new StationDevice(station));
    }

    int getLoginMode() {
        return ((StationDevice) getDevice()).getLoginMode();
    }

    void run() {
        PacketParser parser = new PacketParser(this, PacketParser.TransportType.TCP);
        byte[] buffer = new byte[30000];
        try (InputStream in = socket.getInputStream()) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                parser.parse(buffer, n);
            }
        } catch (IOException e) {
            // the app closed the connection
        }
        close();
        station.closed(this);
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public void dispatchPacket(Command command, byte[] deviceId, byte[] data, int length) {
        station.handle(this, command, deviceId, data);
    }

    /** A payload that no key opens: the PIN is wrong. */
    @Override
    public void notifyError(Command command, ErrorHandler.ErrorCode code) {
        reply(Command.ERROR, new byte[]{command.getCode(), ErrorHandler.ErrorCode.TCS_ERR_DEVICE_PASSWD.getCode()});
    }

    void reply(Command command, byte[] payload) {
        if (payload.length > 0 && getDevice().isVersionSupported()) {
            payload = getDevice().encrypt(payload);
        }
        byte[] frame = frame(command, station.guid, payload);
        try {
            synchronized (socket) {
                OutputStream out = socket.getOutputStream();
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
            close();
        }
    }

    /** 0x88, command, 16-byte id, LE16 length, payload, LE16 crc16 of all before it. */
    static byte[] frame(Command command, byte[] id, byte[] payload) {
        int n = payload.length;
        byte[] frame = new byte[22 + n];
        frame[0] = (byte) 0x88;
        frame[1] = command.getCode();
        System.arraycopy(id, 0, frame, 2, 16);
        frame[18] = (byte) n;
        frame[19] = (byte) (n >> 8);
        System.arraycopy(payload, 0, frame, 20, n);
        short crc = TcsProtocol.crc16(frame, 20 + n);
        frame[20 + n] = (byte) crc;
        frame[21 + n] = (byte) (crc >> 8);
        return frame;
    }
}
