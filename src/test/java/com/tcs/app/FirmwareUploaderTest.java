package com.tcs.app;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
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
    private static final String FILE = "tcs_t7_20261201_990000.bin";
    private final List<ByteBuffer> sent = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private FirmwareUploader uploader;
    private Activity activity;

    @Before
    public void setUp() {
        TcsManager.start(TcsProtocol.getVersionBytes(), "test");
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
        uploader.upload(FILE);
    }

    private void status(int code) {
        TcsManager.getSession().dispatchPacket(TcsProtocol.Command.FW_UPDATE, new byte[16], new byte[]{(byte) code}, 1);
    }

    /** Checks the last request: its state, offset and data length. */
    private ByteBuffer last(int state, int offset, int length) {
        ByteBuffer p = sent.get(sent.size() - 1);
        assertEquals(state, p.get(0));
        assertEquals(offset, p.getInt(1));
        assertEquals(length, p.limit() - 5);
        return p;
    }

    @Test
    public void sizeChunksAndCrcGoOutInTurn() throws Exception {
        byte[] image;
        try (InputStream in = activity.getAssets().open("tcs_firmware/" + FILE)) {
            image = in.readAllBytes();
        }
        assertEquals(image.length, last(1, 0, 4).getInt(5));
        int[][] chunks = {{0, 30000}, {30000, 30000}, {60000, image.length - 60000}};
        for (int[] chunk : chunks) {
            status(0);
            last(2, chunk[0], chunk[1]);
        }
        status(0);
        assertEquals(TcsProtocol.crc16(image, image.length), last(3, 0, 2).getShort(5));
        status(0);
        assertEquals(List.of("start", "45%", "91%", "100%", "finished"), events);
    }

    @Test
    public void aRefusedStepEndsTheTransfer() {
        status(0);
        status(0x5A);
        assertEquals(2, sent.size());
        assertEquals(List.of("start", "error 90"), events);
    }
}
