/*
 * Programs a locomotive decoder's address through a chain of session CV operations driven by two
 * listeners, both posted to the UI thread. Save reads CV29; onCvResponse checks its long-address
 * bit 0x20 and writes CV29 first if the bit must change. onWriteResult then continues with CV1 for
 * addresses below 128, or CV17 and then CV18 for long ones. programStep marks the pending read and
 * writeState the write in flight. On the last write the screen stores the address, can renumber
 * the locomotive on the station, and closes. Any error resets the state, re-enables input and
 * shows a message.
 */
package com.tcs.app;

import app.core.Locomotive;
import app.core.Sensor;
import app.core.TcsManager;
import app.core.TcsProtocol;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityTrainAddress extends AppCompatActivity {

    /**
     * Address passed in as "selAddress", used to prefill the input.
     */
    private int selectedAddress         = 0;
    /**
     * Target address; 0 when idle or after an error.
     */
    private int addressValue            = 0;
    private Locomotive locomotive       = null;
    /**
     * 29 while the CV29 read started by Save is pending, otherwise 0.
     */
    private int programStep             = 0;
    /**
     * CV number of the write in flight (29, 1, 17 or 18), or 0 when idle.
     */
    private int writeState              = 0;
    private TableRow errorRow           = null;
    private TextView errorText          = null;
    private ProgressBar progressBar     = null;
    private CheckBox changeStationBox   = null;
    private EditText addressInput       = null;

    private void onWriteResult(byte error, TcsProtocol session) {
        if (error != 0) {
            writeState = 0;
            addressValue = 0;
            programStep = 0;
            addressInput.setEnabled(true);
            if (locomotive != null)
                changeStationBox.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            errorText.setText(getString(R.string.errorWriteCV));
            errorRow.setVisibility(View.VISIBLE);
        } else {
            // After CV29 is written, the address size chooses CV1 or CV17 as the next write.
            if (writeState == 29) {
                if (addressValue < 0x80) {
                    writeState = 1;
                    TcsManager.getSession().sendProgramCv(writeState, addressValue);
                } else {
                    writeState = 17;
                    // CV17 takes the high byte with bits 0xC0 set. Example: 1234 = 0x4D2 gives (4
                    // | 0xC0) = 196, and CV18 then gets 0xD2 = 210.
                    TcsManager.getSession().sendProgramCv(writeState, ((addressValue >> 8) | 0xC0) & 0xFF);
                }
            } else if (writeState == 17) {
                writeState = 18;
                TcsManager.getSession().sendProgramCv(writeState, addressValue & 0xFF);
            } else if (writeState == 18 || writeState == 1) {
                CvTabFragment.selectedAddress = addressValue;
                if (locomotive != null && addressValue > 0) {
                    if (changeStationBox.isChecked()) {
                        locomotive.setNumber(addressValue);
                        locomotive.saveOnStation();
                        // Pauses the UI thread for 300 ms before asking the station for its train
                        // list.
                        SystemClock.sleep(300);
                        session.sendListTrains(Locomotive.LocoType.NONE, 0);
                    }
                }
                finish();
            }
        }
    }

    private void postWriteResult(final TcsProtocol session, final byte error) {
        // Posted because onWriteResult changes views.
        this.runOnUiThread(()->{onWriteResult(error, session);});
    }

    private void onCvResponse(byte error, short cv, int value) {
        if (error != 0) {
            programStep = 0;
            writeState = 0;
            addressValue = 0;
            addressInput.setEnabled(true);
            if (locomotive != null)
                changeStationBox.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            errorText.setText(getString(R.string.errorWriteCV));
            errorRow.setVisibility(View.VISIBLE);
        } else if (programStep == 29 && cv == 29) {
            programStep = 0;
            if (addressValue < 0x80) {
                // Short address with the long-address bit set: the bit is cleared and CV29 is
                // written first. Example: 0x26 becomes 0x06.
                if ((value & 0x20) == 0x20) {
                    writeState = 29;
                    value = value & (~0x20);
                } else {
                    // Short address with the bit already clear: CV29 is skipped and CV1 is written
                    // directly.
                    writeState = 1;
                    value = addressValue;
                    TcsManager.getSession().sendProgramCv(writeState, value);
                    return;
                }
            } else {
                // Long address without the bit: it is set, so CV29 is written before CV17.
                if ((value & 0x20) != 0x20) {
                    writeState = 29;
                    value = value | 0x20;
                } else {
                    // Bit already set: the chain goes straight to CV17.
                    writeState = 17;
                    value = ((addressValue >> 8) | 0xC0) & 0xFF;
                }
            }
            TcsManager.getSession().sendProgramCv(writeState, value);
        }
    }

    private void postCvResponse(final byte error, final short cv, final int value) {
        this.runOnUiThread(()->{onCvResponse(error, cv, value);});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_train_address);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selectedAddress = extras.getInt("selAddress");
            int id = extras.getInt("trainID");
            // trainID is looked up with getTrainByAddress.
            if (id > 0)
                locomotive = TcsManager.getTrainByAddress(id);
        }

        final Button btnSave                = findViewById(R.id.btnSave);
        final Button btnCanc                = findViewById(R.id.btnCanc);
        addressInput                        = findViewById(R.id.editAddress);
        changeStationBox                    = findViewById(R.id.chbChangeStation);
        errorText                           = findViewById(R.id.textError);
        errorRow                            = findViewById(R.id.tableRowError);
        progressBar                         = findViewById(R.id.progressWait);

        errorRow.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        if (selectedAddress > 0)
            addressInput.setText("" + selectedAddress);

        if (locomotive != null) {
            changeStationBox.setChecked(true);
            changeStationBox.setEnabled(true);
        } else {
            changeStationBox.setChecked(false);
            changeStationBox.setEnabled(false);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               boolean error = true;
               if (!TextUtils.isEmpty(addressInput.getText().toString())) {
                   int val = 0;
                   try {
                       // Non-numeric or overflowing input leaves val at 0, which leads to the "no
                       // address" message.
                       val = Integer.parseInt(addressInput.getText().toString());
                   } catch (NumberFormatException e) {
                   }
                   if (val > 0) {
                       error = false;
                       addressInput.setEnabled(false);
                       changeStationBox.setEnabled(false);
                       progressBar.setVisibility(View.VISIBLE);
                       addressValue = val;
                       // Set before sending, so onCvResponse can match the reply.
                       programStep = 29;
                       if (TcsManager.getSession() != null)
                           TcsManager.getSession().sendReadCvAddr(programStep);
                       // When the device reports ready, the locomotive number and the address
                       // extra of RailCom sensor 0 are set locally, and the screen closes right
                       // after the read is sent.
                       if (TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isReady()) {
                           if (locomotive != null)
                               locomotive.setNumber(addressValue);
                           Sensor s = Sensor.findSensor(0, Sensor.SensorType.SENSOR_TYPE_RAILCOM);
                           if (s != null) {
                               Sensor.SensorExtra x = s.findExtra(Sensor.SensorExtra.SensorExtraType.SENSOR_XTRA_TYPE_ADDR);
                               if (x != null)
                                   x.setValue(addressValue);
                           }
                           finish();
                       }
                       return;
                   }
               }
               if (error) {
                   errorText.setText(getString(R.string.errorNoAddress));
                   errorRow.setVisibility(View.VISIBLE);
               }
            }
        });

        btnCanc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TcsProtocol session = TcsManager.getSession();
        if (session != null) {
            // Both listeners are replaced here, and each wraps its callback in a post to the UI
            // thread.
            session.setProgramListener((error)->{postWriteResult(session, error);});
            session.setCvListener((error, cv, value)->{postCvResponse(error, cv, value);});
        }
    }

}
