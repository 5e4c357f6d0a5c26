/*
 * Tests ActivityNfc's tag writing under Robolectric by making NFC hardware, the permission and the
 * feature appear present, then handing the activity a fake NDEF tag through the PendingIntent its
 * foreground dispatch registered. The tag's service is a dynamic proxy that records every NDEF
 * message written to it, so each test inspects the last entry of written. One test writes a train
 * record from TcsManager's train list; the other writes Wi-Fi credentials, first from the
 * ActivityWiFiNfc form and then from an intent that carries an auth type.
 */
package com.tcs.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.core.Locomotive;
import app.core.TcsManager;
import app.core.TcsProtocol;

/** A11: a train, or Wi-Fi credentials, written as NDEF to a tag found by foreground dispatch. */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    /**
     * Every NdefMessage passed to the fake tag's ndefWrite, in order; the tests read the last one.
     */
    private final List<NdefMessage> written = new ArrayList<>();

    @Before
    public void nfc() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.NFC);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        TcsManager.start(TcsProtocol.getVersionBytes(), "test");
    }

    /** A tag with NDEF whose tag service keeps every message written to it. */
    private Tag ndefTag() {
        // Answers every INfcTag call: it records ndefWrite's message argument and returns true for
        // boolean methods, 0 for int ones and null otherwise, so connect and write calls all
        // succeed.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, m, args) -> {
                    if (m.getName().equals("ndefWrite")) written.add((NdefMessage) args[1]);
                    if (m.getReturnType() == boolean.class) return true;
                    return m.getReturnType() == int.class ? 0 : null;
                });
        Bundle extras = new Bundle();
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        // The extras make this a 1024-byte read-write NDEF tag.
        Tag tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{6 /* NDEF */}, new Bundle[]{extras}, 1, 0, service);
        tag.setConnectedTechnology(6); // Robolectric's connect() leaves this out
        return tag;
    }

    /** Opens ActivityNfc with the intent, hands it a tag through its foreground dispatch. */
    private ActivityNfc writeTag(Intent open) throws Exception {
        ActivityController<ActivityNfc> c = Robolectric.buildActivity(ActivityNfc.class, open).setup();
        Application app = RuntimeEnvironment.getApplication();
        PendingIntent dispatch = ((ShadowNfcAdapter) Shadow.extract(NfcAdapter.getDefaultAdapter(app))).getIntent();
        // Dispatch can fill in the tag only when the PendingIntent is mutable.
        assertTrue("tags reach only a mutable dispatch intent", !dispatch.isImmutable());
        // The fill-in intent adds the discovered tag, and the dispatch starts it as an activity
        // intent.
        dispatch.send(app, 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ndefTag()));
        // That started intent is fed back into the same activity between pause and resume, as
        // foreground dispatch does.
        c.pause().newIntent(shadowOf(app).getNextStartedActivity()).resume();
        c.pause(); // without an adapter problem
        return c.get();
    }

    @Test
    public void trainMenuWritesTheTrainRecord() throws Exception {
        Locomotive loco = new Locomotive("Steam 310", 1234, 28, 1, 5, 0);
        loco.setLocoId(7);
        // The activity finds the train by the id passed as TrainID, so the train must be in
        // TcsManager's list first.
        TcsManager.getTrains().add(loco);

        ActivityNfc a = writeTag(new Intent(RuntimeEnvironment.getApplication(), ActivityNfc.class)
                .setAction("WriteTrainNFC").putExtra("TrainID", 7));

        NdefRecord r = written.get(written.size() - 1).getRecords()[0];
        assertEquals("application/tcs.train", new String(r.getType(), StandardCharsets.US_ASCII));
        byte[] p = r.getPayload();
        // The payload equals the train's own serialization; the checks below read fields at fixed
        // offsets.
        assertArrayEquals(loco.toBytes(), p);
        // LE16 loco id, LE16 DCC address, type, functions, steps, then the name after its length
        assertEquals(7, p[0] | p[1] << 8);
        assertEquals(1234, (p[2] & 0xFF) | (p[3] & 0xFF) << 8);
        // Byte 10 holds the name's length, 9 for "Steam 310", and the UTF-8 name starts at byte
        // 11.
        assertEquals("Steam 310", new String(p, 11, p[10], StandardCharsets.UTF_8));
        assertEquals(a.getString(R.string.WaitTextTrainNfcWriteDone), ((TextView) a.findViewById(R.id.textWaitT)).getText());
    }

    @Test
    public void wifiCredentialIsAWscRecord() throws Exception {
        ActivityWiFiNfc form = Robolectric.setupActivity(ActivityWiFiNfc.class);
        ((TextView) form.findViewById(R.id.txtSSID)).setText("Home");
        ((TextView) form.findViewById(R.id.txtPass)).setText("secret12");
        // OK starts ActivityNfc with the form's values, and that intent is passed on to writeTag.
        form.findViewById(R.id.btnOk).performClick();
        writeTag(shadowOf(form).getNextStartedActivity());

        NdefRecord r = written.get(written.size() - 1).getRecords()[0];
        assertEquals("application/vnd.wfa.wsc", new String(r.getType(), StandardCharsets.US_ASCII));
        byte[] expected = {0x10, 0x0E, 0, 20, 0x10, 0x45, 0, 4, 'H', 'o', 'm', 'e',
                0x10, 0x27, 0, 8, 's', 'e', 'c', 'r', 'e', 't', '1', '2'};
        // The form gives no auth type, so only the SSID and key entries appear.
        assertArrayEquals(expected, r.getPayload());

        // a given auth type (here WPA2-Personal) is written between the SSID and the key
        writeTag(new Intent(RuntimeEnvironment.getApplication(), ActivityNfc.class).setAction("WriteWiFiNFC")
                .putExtra("WiFiSSID", "Home").putExtra("WiFiPass", "secret12").putExtra("WiFiAuth", (byte) 0x20));
        // Six bytes longer than the payload above, and it carries the 0x20 auth byte passed in the
        // intent.
        byte[] secured = {0x10, 0x0E, 0, 26, 0x10, 0x45, 0, 4, 'H', 'o', 'm', 'e', 0x10, 0x03, 0, 2, 0, 0x20,
                0x10, 0x27, 0, 8, 's', 'e', 'c', 'r', 'e', 't', '1', '2'};
        assertArrayEquals(secured, written.get(written.size() - 1).getRecords()[0].getPayload());
    }
}
