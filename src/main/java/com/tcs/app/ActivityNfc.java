package com.tcs.app;

import app.core.Accessory;
import app.core.Locomotive;
import app.core.TcsManager;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

/**
 * Writes trains, accessories and Wi-Fi credentials to NFC tags.
 */

public class ActivityNfc extends AppCompatActivity {

    private Activity activity = null;
    private NfcAdapter nfcAdapter = null;
    PendingIntent pendingIntent;
    IntentFilter[] intentFilters;
    /**
     * Records whether foreground dispatch was last enabled. It is set before the adapter call.
     */
    boolean foregroundEnabled;
    private String action = "";

    private Locomotive pendingTrain = null;
    private Accessory pendingAccessory = null;
    private String wifiSsid = null;
    private String wifiPassword = null;
    private byte wifiAuth = 0;

    TextView statusText = null;
    Button okButton = null;
    ProgressBar progressBar = null;

    /**
     * Paired with enableForeground in onResume, because foreground dispatch may only stay enabled
     * while the activity is in the foreground.
     */
    private void disableForeground() {
        foregroundEnabled = false;
        nfcAdapter.disableForegroundDispatch(this);
    }

    private void enableForeground() {
        foregroundEnabled = true;
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
    }

    /**
     * Returns null when encode() yields null. The MIME type is fixed and the record id is empty.
     */
    private NdefRecord accessoryRecord(Accessory acc) {
        byte[] txt = acc.encode();

        NdefRecord record = null;
        if (txt != null) {
            record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "application/tcs.acc".getBytes(),
                    new byte[0], txt);
        }
        return record;
    }

    /**
     * Returns null when toBytes() yields null. The MIME type is fixed and the record id is empty.
     */
    private NdefRecord trainRecord(Locomotive loco) {
        byte[] txt = loco.toBytes();

        NdefRecord record = null;
        if (txt != null) {
            record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "application/tcs.train".getBytes(),
                    new byte[0], txt);
        }
        return record;
    }

    /**
     * Builds one outer attribute (type 0x10 0x0E) whose value is the SSID attribute (0x10 0x45),
     * then the authentication type attribute (0x10 0x03, 2 bytes) when an auth type is given, then
     * the password attribute (0x10 0x27) when there is one. Every attribute is a
     * 2-byte type, a 2-byte big-endian length and the value. Lengths count bytes from getBytes(),
     * not characters. For example, SSID "Home" with password "secret12" and no auth type gives
     * attrSsidLen 8, attrPwdLen 12, a 24-byte record and an outer size of 20 (0x00 0x14).
     */
    private NdefRecord wscRecord(String ssid, String password, byte auth) {

        int attrSsidLen = ssid.getBytes().length + 4;
        // An auth type of 0 (none given) produces no authentication type attribute.
        int attrAuthLen = auth == 0 ? 0 : 6;
        // A null or empty password produces no password attribute and adds 0 to the total length.
        int attrPwdLen = password == null || password.isEmpty() ? 0
                : password.getBytes().length + 4;
        byte[] attrPwd = password == null || password.isEmpty() ? null
                : new byte[attrPwdLen];
        byte[] record = new byte[attrSsidLen + 4 + attrAuthLen + attrPwdLen];
        byte[] attrSsid = new byte[attrSsidLen];

        // Attribute
        attrSsid[0] = 0x10; // Attribute.Type
        attrSsid[1] = 0x45;

        // Attribute.Size
        attrSsid[2] = (byte) ((ssid.getBytes().length >> 8) & 0xFF);
        attrSsid[3] = (byte) (ssid.getBytes().length & 0xFF);

        // Attribute.Value
        int offset = 4;
        for (int i = 0; i < ssid.getBytes().length; i++) {
            attrSsid[offset++] = ssid.getBytes()[i];
        }

        if (password != null && !password.isEmpty()) {
            // Attribute
            offset = 0;
            attrPwd[offset++] = 0x10; // Attribute.Type
            attrPwd[offset++] = 0x27;

            // Attribute.Size
            attrPwd[offset++] = (byte) ((password.getBytes().length >> 8) & 0xFF);
            attrPwd[offset++] = (byte) (password.getBytes().length & 0xFF);

            // Attribute.Value
            for (int i = 0; i < password.getBytes().length; i++) {
                attrPwd[offset++] = password.getBytes()[i];
            }
        }

        offset = 0;
        record[offset++] = 0x10; // Attribute.Type
        record[offset++] = 0x0E;

        // Attribute.Size
        record[offset++] = (byte) (((attrSsidLen + attrAuthLen + attrPwdLen) >> 8) & 0xff);
        record[offset++] = (byte) ((attrSsidLen + attrAuthLen + attrPwdLen) & 0xff);

        // Attribute.Value
        int i;
        for (i = 0; i < attrSsid.length; i++) {
            record[offset++] = attrSsid[i];
        }
        if (attrAuthLen > 0) {
            record[offset++] = 0x10; // Attribute.Type
            record[offset++] = 0x03;
            record[offset++] = 0x00; // Attribute.Size
            record[offset++] = 0x02;
            record[offset++] = 0x00; // Attribute.Value
            record[offset++] = auth;
        }
        // an open network has no password attribute
        if (attrPwd != null) {
            for (i = 0; i < attrPwd.length; i++) {
                record[offset++] = attrPwd[i];
            }
        }

        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                "application/vnd.wfa.wsc".getBytes(), new byte[] {}, record);

    }

    /**
     * True only when the device has an NFC adapter. This says nothing about whether NFC is
     * switched on.
     */
    public static boolean isNfcSupported(Context ctx) {
        NfcManager nfcManager =
                (NfcManager) ctx.getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
        return nfcAdapter != null;
    }

    private void setupNfc(){
        // Retrieve default NFC adapter
        NfcManager nfcManager =
                (NfcManager) getSystemService(Context.NFC_SERVICE);
        nfcAdapter = nfcManager.getDefaultAdapter();
        if (nfcAdapter == null) {
            ActivityError err = new ActivityError();
            err.showError(ActivityError.ErrorCode.APP_ERR_NFC_NOTSUPP);
            finish();
        }
        else {
            // Get NFC message from incoming Intent if present
            readNdefMessages(getIntent());

            // The intent must be mutable (Android 12 and up), or the tag extras are not filled in.
            // SINGLE_TOP sends discovered tags back to this instance through onNewIntent instead
            // of starting a new activity.
            pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    new Intent(this, this.getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_MUTABLE);

            // ACTION_TAG_DISCOVERED
            IntentFilter tagIntent = new IntentFilter(
                    NfcAdapter.ACTION_TAG_DISCOVERED);
            tagIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Only ACTION_TAG_DISCOVERED is dispatched, and that is also the only action
            // onNewIntent writes on.
            intentFilters = new IntentFilter[] { tagIntent };
        }
    }

    /**
     * Parse NDEF message contents from a given Intent
     */
    private void readNdefMessages(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            Parcelable[] rawMessages = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);

            if (rawMessages != null) {
                NdefMessage[] messages = new NdefMessage[rawMessages.length];
                for (int i = 0; i < rawMessages.length; i++) {
                    messages[i] = (NdefMessage) rawMessages[i];
                }
            }
        }
    }

    /**
     * Writes Accessory payload to present NFC device.
     *
     * @param acc
     *            Accessory encapsulated in NFC NDEF message
     * @throws FormatException
     */
    private void writeAccessory(Accessory acc, Tag tag) throws FormatException,
            IOException {
        NdefRecord records[] = { accessoryRecord(acc) };
        writeRecords(records, tag);
    }

    /**
     * Replaces the tag's content with this message. A tag without Ndef support is formatted
     * instead, with the message (a tag can be formatted only once). A tag that supports neither Ndef
     * nor NdefFormatable is left as it is, and no exception is raised. An Ndef tag gets a single
     * empty record first, then the message.
     * Exceptions from connect, format or write reach the caller.
     */
    private void writeRecords(NdefRecord[] records, Tag tag) throws FormatException, IOException {
        NdefMessage message = new NdefMessage(records);

        // Get an instance of Ndef for the tag.
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) {
            NdefFormatable format = NdefFormatable.get(tag);

            if (format != null) {
                format.connect();
                format.format(message);
                format.close();
            }
        }
        else {
            ndef.connect();
            ndef.writeNdefMessage(new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null)));
            ndef.writeNdefMessage(message);
            ndef.close();
        }
    }

    private void writeTrain(Locomotive loco, Tag tag) throws FormatException,
            IOException {
        NdefRecord records[] = { trainRecord(loco) };
        writeRecords(records, tag);
    }

    private void writeWifi(String ssid, String password, byte auth, Tag tag) throws FormatException,
            IOException {
        NdefRecord records[] = { wscRecord(ssid, password, auth) };
        writeRecords(records, tag);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_wait);

        if (!isNfcSupported(this)) {
            ActivityError err = new ActivityError();
            err.showError(ActivityError.ErrorCode.APP_ERR_NFC_NOTSUPP);
            finish();
        }

        /* get UI widget for feedback messages */
        TextView waitH = (TextView) findViewById(R.id.textWaitH);
        statusText = (TextView) findViewById(R.id.textWaitT);
        progressBar = (ProgressBar)findViewById(R.id.progressWait);
        okButton = (Button) findViewById(R.id.btnOk);
        Button yesButton = (Button) findViewById(R.id.btnYes);
        Button noButton = (Button) findViewById(R.id.btnNo);

        /* wait activity is set up for 3 buttons - disable here */
        okButton.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);

        /* set messages */
        waitH.setText(R.string.WaitHeaderNfc);
        statusText.setText(R.string.WaitTextTrainNfcWrite);

        okButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                finish();
            }
        });

        // The launch action decides what will be written, and at most one of pendingTrain,
        // pendingAccessory or the Wi-Fi fields is set. Missing number extras default to -1, which
        // leaves nothing pending.
        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
            if (action != null) {
                if (action.contains("WriteTrainNFC")) {
                    int address = getIntent().getIntExtra("TrainID", -1);
                    if (address > 0) {
                        Locomotive loco = TcsManager.getTrainByAddress(address);
                        if (loco != null)
                            pendingTrain = loco;
                    }
                }
                else if (action.contains("WriteAccNFC")) {
                    int number = getIntent().getIntExtra("Acc", -1);
                    if (number > 0) {
                        Accessory acc = TcsManager.getAccessory(number);
                        if (acc != null)
                            pendingAccessory = acc;
                    }
                }
                else if (action.contains("WriteWiFiNFC")) {
                    String ssid = getIntent().getStringExtra("WiFiSSID");
                    String password = getIntent().getStringExtra("WiFiPass");
                    byte auth = getIntent().getByteExtra("WiFiAuth", (byte) 0);
                    // The password may be null, meaning an open network. An entry is kept only
                    // when the SSID is non-empty.
                    if ((ssid != null) && !ssid.isEmpty()) {
                        wifiSsid = ssid;
                        wifiPassword = password;
                        wifiAuth = auth;
                    }
                }
            }
        }

        // Permissions are requested only when neither one is granted. setupNfc then runs from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.NFC) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BIND_NFC_SERVICE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.NFC},
                    1);
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BIND_NFC_SERVICE},
                    2);
        }
        else {
            setupNfc();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null)
            disableForeground();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // After setIntent, getIntent returns the tag intent. The write branch is still chosen by
        // the action field saved in onCreate, not by this intent's action.
        setIntent(intent);
        readNdefMessages(intent);

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            try {
                // If nothing is pending for the launch action, the tag is not touched and the wait
                // screen stays as it is.
                if (action.contains("WriteTrainNFC") && pendingTrain != null) {
                    writeTrain(pendingTrain, tag);
                    statusText.setText(R.string.WaitTextTrainNfcWriteDone);
                    okButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
                else if (action.contains("WriteAccNFC") && pendingAccessory != null) {
                    writeAccessory(pendingAccessory, tag);
                    statusText.setText(R.string.WaitTextAccNfcWriteDone);
                    okButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
                else if (action.contains("WriteWiFiNFC")) {
                    if ((wifiSsid != null) && !wifiSsid.isEmpty()) {
                        writeWifi(wifiSsid, wifiPassword, wifiAuth, tag);
                        statusText.setText(R.string.WaitTextAccNfcWriteDone);
                        okButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                statusText.setText(R.string.WaitTextTrainNfcWriteError);
                okButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } catch (FormatException e) {
                e.printStackTrace();
                statusText.setText(R.string.WaitTextTrainNfcWriteError);
                okButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                statusText.setText(R.string.WaitTextTrainNfcWriteError);
                okButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume so foreground dispatch is enabled only once the activity is
        // resumed. Without an adapter (no NFC, or permissions still asked) there is nothing to enable.
        if (nfcAdapter != null)
            enableForeground();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Both request codes lead to setupNfc, whatever grantResults holds.
        switch (requestCode) {
            case 1: {
                setupNfc();
                break;
            }

            case 2: {
                setupNfc();
                break;
            }
        }
    }

}
