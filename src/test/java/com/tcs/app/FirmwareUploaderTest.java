/*
 * Checks FirmwareUploader's step-by-step transfer by capturing every request the session would
 * send and answering each one by hand with an FW_UPDATE status packet. setUp starts a session,
 * replaces its packet writer with one that keeps each frame's body as a little-endian buffer, and
 * calls upload, so every test begins with the size request already sent. Each status(0) lets the
 * uploader send its next step, any other status ends the transfer, and the listener records start,
 * progress, error and finish events in order for comparison.
 */
package com.tcs.app;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.TcsManager;
import app.core.TcsProtocol;

/** The firmware steps: size, chunks of at most 30000 bytes, then the CRC, each after an OK; any other status stops. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUploaderTest {
    /**
     * Read from the app's assets under tcs_firmware; the download test passes URLs instead.
     */
    private static final String FILE = "tcs_t7_20261201_990000.bin";
    private final List<ByteBuffer> sent = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private FirmwareUploader uploader;
    private Activity activity;

    @Before
    public void setUp() {
        TcsManager.start(TcsProtocol.getVersionBytes(), "test");
        // Drops the first 20 and the last 2 bytes of every frame; what remains starts with the
        // state byte, then a little-endian int offset at 1, then the step's data from 5.
        TcsManager.getSession().setPacketWriter(frame -> sent.add(
                ByteBuffer.wrap(Arrays.copyOfRange(frame, 20, frame.length - 2)).order(ByteOrder.LITTLE_ENDIAN)));
        activity = Robolectric.buildActivity(Activity.class).get();
        uploader = new FirmwareUploader(activity);
        uploader.setTransferListener(new FirmwareUploader.TransferListener() {
            public void onError(byte error) { events.add("error " + error); }
            public void onProgress(int percent) { events.add(percent + "%"); }
            public void onFinished() { events.add("finished"); }
            public void start() { events.add("start"); }
        });
        // Sends the first step, the size, before any test body runs.
        uploader.upload(FILE);
    }

    private void status(int code) {
        // Delivers a one-byte FW_UPDATE reply with a zeroed 16-byte field, as if from the station;
        // the single byte is the status.
        TcsManager.getSession().dispatchPacket(TcsProtocol.Command.FW_UPDATE, new byte[16], new byte[]{(byte) code}, 1);
    }

    /** Checks the last request: its state, offset and data length. */
    private ByteBuffer last(int state, int offset, int length) {
        ByteBuffer p = sent.get(sent.size() - 1);
        assertEquals(state, p.get(0));
        assertEquals(offset, p.getInt(1));
        // The data length is everything after the 5 bytes of state and offset.
        assertEquals(length, p.limit() - 5);
        return p;
    }

    @Test
    public void sizeChunksAndCrcGoOutInTurn() throws Exception {
        byte[] image;
        try (InputStream in = activity.getAssets().open("tcs_firmware/" + FILE)) {
            image = in.readAllBytes();
        }
        // The size request carries the image length as its 4 data bytes.
        assertEquals(image.length, last(1, 0, 4).getInt(5));
        // Offsets step by 30000, so the third chunk holds whatever remains after 60000 bytes; the
        // asset must be longer than that.
        int[][] chunks = {{0, 30000}, {30000, 30000}, {60000, image.length - 60000}};
        for (int[] chunk : chunks) {
            status(0);
            last(2, chunk[0], chunk[1]);
        }
        // After the last chunk's OK, the CRC over the whole image goes out as 2 bytes at offset 0,
        // and the OK to that finishes the transfer.
        status(0);
        assertEquals(TcsProtocol.crc16(image, image.length), last(3, 0, 2).getShort(5));
        status(0);
        // One progress event per chunk, the last at 100%, between start and finished.
        assertEquals(List.of("start", "45%", "91%", "100%", "finished"), events);
    }

    @Test
    public void aRefusedStepEndsTheTransfer() {
        status(0);
        // The status 0x5A is reported as error 90, and nothing more is sent, leaving only the size
        // and the first chunk.
        status(0x5A);
        assertEquals(2, sent.size());
        assertEquals(List.of("start", "error 90"), events);
        uploader.upload(FILE); // tried again: the size goes out as the first step
        last(1, 0, 4);
    }

    /** The image of each state-2 request, in order. */
    private byte[] sentImage() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Concatenates the data of chunk requests only, skipping the size and CRC requests, so a
        // whole image compares byte for byte.
        for (ByteBuffer p : sent) if (p.get(0) == 2) out.write(p.array(), 5, p.limit() - 5);
        return out.toByteArray();
    }

    /** Without the asset the image is downloaded; a station that answers at once gets it whole, with or without a length from the server, and nothing of a dropped download. */
    @Test
    public void aDownloadedImageGoesOutWhole() throws Exception {
        byte[] image;
        try (InputStream in = activity.getAssets().open("tcs_firmware/" + FILE)) {
            image = in.readAllBytes();
        }
        // Loopback with port 0 takes any free port, which is read back into each URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            boolean dropped = ex.getRequestURI().getPath().equals("/dropped");
            // /sized declares a Content-Length; a length of 0 makes the server stream the body
            // without one.
            ex.sendResponseHeaders(200, ex.getRequestURI().getPath().equals("/sized") ? image.length : 0);
            ex.getResponseBody().write(image, 0, dropped ? 40000 : image.length);
            ex.getResponseBody().flush();
            // /dropped stops after 40000 bytes and fails the exchange, cutting the body short.
            if (dropped) throw new IOException("connection lost");
            ex.close();
        });
        server.start();
        PausedExecutorService background = new PausedExecutorService();
        // The uploader's AsyncTask background work then runs only inside runAll, on the test
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(background);
        TcsManager.getSession().setPacketWriter(frame -> {
            sent.add(ByteBuffer.wrap(Arrays.copyOfRange(frame, 20, frame.length - 2)).order(ByteOrder.LITTLE_ENDIAN));
            // Answering every frame with OK at once lets a whole transfer finish within one runAll
            // and looper idle.
            status(0);
        });
        // Restored in finally, so later tests see it set again even if an assertion fails.
        TcsManager.setUpdateAvailable(false);
        try {
            for (String path : new String[]{"/sized", "/unsized", "/dropped"}) {
                sent.clear();
                events.clear();
                uploader.upload("http://127.0.0.1:" + server.getAddress().getPort() + path);
                background.runAll();
                ShadowLooper.idleMainLooper();
                if (path.equals("/dropped")) {
                    // A cut download must send nothing, not even the size.
                    assertTrue(sent.isEmpty());
                    continue;
                }
                assertEquals(image.length, sent.get(0).getInt(5));
                assertArrayEquals(image, sentImage());
                assertEquals("finished", events.get(events.size() - 1));
            }
        } finally {
            TcsManager.setUpdateAvailable(true);
            server.stop(0);
        }
    }
}
