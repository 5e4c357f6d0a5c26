/*
 * Runs a full session over local TCP. A StationStandIn listens on a free port, ConnectionService
 * connects to it, and the session's replies are checked in order. Every session listener is a
 * recording proxy that writes the called method and its arguments into one shared queue, so each
 * assertion reads the next reply as a string. After the init handshake, the test adds a train,
 * lists the trains, writes a CV and reads it back.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import com.tcs.app.connection.ConnectionService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import station.StationStandIn;

/** The app's session, joined as ConnectionService joins it, against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StationSessionTest {

    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private final StationStandIn station = new StationStandIn();

    @SuppressWarnings("unchecked")
    private <T> T record(Class<T> type) {
        // Each call is recorded as the method name plus Arrays.toString of its arguments, e.g.
        // onCvRead with 0, 29 and 38 becomes "onCvRead[0, 29, 38]". The proxy returns null, so
        // only void callbacks can be recorded.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            replies.add(method.getName() + (args != null ? Arrays.toString(args) : ""));
            return null;
        });
    }

    /** The next reply; item replies are handled on the main looper, which this runs meanwhile. */
    private String next() throws InterruptedException {
        // Waits at most 500 rounds of 20 ms, about 10 s. If nothing arrives, it returns null, and
        // the following assertEquals fails.
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return replies.poll();
    }

    @After
    public void tearDown() throws Exception {
        station.stop();
    }

    @Test
    public void connectsInitsAddsTrainAndWritesCv() throws Exception {
        // Port 0 lets the station pick a free port, which start returns.
        int port = station.start(0);
        TcsManager.start(TcsProtocol.getVersionBytes(), "test-phone");
        TcsProtocol session = TcsManager.getSession();
        session.setInitListener(record(TcsProtocol.InitListener.class));
        session.setErrorListener(record(TcsProtocol.ErrorListener.class));
        session.setTrainListener(record(TcsProtocol.TrainListener.class));
        session.setCvListener(record(TcsProtocol.CvListener.class));
        session.setProgramListener(record(TcsProtocol.ProgramListener.class));

        // as ActivityPassword and ActivityDevices.connectDevice do, with the stand-in's default UID, b and PIN
        Device device = new Device();
        device.setSecretKey("TCS-123456-654321".getBytes());
        device.setCipherIv("TCS2".getBytes());
        device.setHardwareVersion(new byte[]{2, 1, 0});
        TcsManager.setAdminMode();
        device.setAdminKey(TcsProtocol.md5("1234"));
        session.setDevice(device);
        TcsManager.setSelectedDevice(device);

        ConnectionService service = Robolectric.setupService(ConnectionService.class);
        ConnectionService.setConnectionParams("127.0.0.1", port);
        service.setOnChangedStateListener(connected -> {
            // The init request is sent only after the service reports a live connection.
            if (connected) session.sendDeviceInit();
        });
        service.startConnection();
        assertEquals("onInit[false]", next());

        session.sendTrainAdd(new Locomotive("Test loco", 3, 128, 1, 5, 0));
        String added = next();
        // Only the prefix is compared here, because the train's id is known only after the list
        // arrives; the full string is checked below.
        assertEquals("onTrainAdded", added.substring(0, 12));
        session.sendListTrains(Locomotive.LocoType.NONE, 0);
        assertEquals("onTrainsListed", next());
        // Listing fills TcsManager's trains, so the first entry is the train just added.
        Locomotive train = TcsManager.getTrains().get(0);
        assertEquals("onTrainAdded[" + train.getLocoId() + "]", added);
        assertEquals("Test loco", train.getName());
        assertEquals(3, train.getNumber());
        assertEquals(5, train.getFunctionCount());

        // Writes 38 into CV 29 and reads it back. The 0 in onProgram and the first 0 in onCvRead
        // are the error arguments.
        session.sendProgramTrainCv(train, 29, 38);
        assertEquals("onProgram[0]", next());
        session.sendReadCv(train, 29);
        assertEquals("onCvRead[0, 29, 38]", next());
        // Ends the service. tearDown stops the station even if an assertion fails first.
        service.onDestroy();
    }
}
