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

    /** A payload that no key opens: the PIN is wrong. The phone hears so, and the station hangs up. */
    @Override
    public void notifyError(Command command, ErrorHandler.ErrorCode code) {
        reply(Command.ERROR, new byte[]{command.getCode(), ErrorHandler.ErrorCode.TCS_ERR_DEVICE_PASSWD.getCode()});
        close();
    }

    void reply(Command command, byte[] payload) {
        byte[] frame = buildFrame(command, payload);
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
}
