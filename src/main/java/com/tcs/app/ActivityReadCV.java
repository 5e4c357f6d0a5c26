/*
 * Reads one CV from a decoder through the TCS session and shows its value in decimal and as an
 * 8-bit binary string. Two spinners filled by DecoderRepository pick a decoder and an item, and
 * the item spinner and the CV-number field update each other. The one-shot ignoreSelectionEvent
 * flag stops each update from echoing back through the other's listener. The Read button checks
 * the number and sends sendReadCvAddr, and the session's CvListener posts the reply to the UI
 * thread, which shows the result and re-enables the button. The activity closes at once if no
 * session exists.
 */
package com.tcs.app;

import app.core.TcsManager;
import app.core.TcsProtocol;
import app.ui.AppSettings;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

public class ActivityReadCV extends Activity {

    /**
     * Set by both the spinner and the text-field handlers; null when the repository has no item
     * for the selection.
     */
    private DecoderRepository.ItemInfo selectedCv  = null;
    /**
     * Set by whichever handler makes the change, so the other handler's next call returns early
     * and clears it.
     */
    private boolean ignoreSelectionEvent    = false;
    private Spinner decoderSpinner          = null;
    private Spinner itemSpinner             = null;
    private ProgressBar progressBar         = null;
    private Activity activity               = null;
    private TableRow errorRow               = null;
    private TextView errorText              = null;
    private TextView cvValueText            = null;
    private TextView binaryText             = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_read_cv);

        activity = this;
        ActivityError.setCurrentActivity(activity);

        final EditText    txtCVnum  = findViewById(R.id.txtCVnum);
        final Button      btnRead   = findViewById(R.id.btnRead);
        final Button      btnCanc   = findViewById(R.id.btnCanc);
        errorText                   = findViewById(R.id.textError);
        binaryText                  = findViewById(R.id.textBinary);
        cvValueText                 = findViewById(R.id.txtValCV);
        errorRow                    = findViewById(R.id.tableRowError);
        progressBar                 = findViewById(R.id.progressWait);
        decoderSpinner              = findViewById(R.id.spinDecoder);
        itemSpinner                 = findViewById(R.id.spinDecItem);

        AppSettings appSettings = new AppSettings(this);
        DecoderRepository repo = new DecoderRepository(this, appSettings.getLanguageCode());
        repo.fillDecoderSpinner(this, decoderSpinner);
        // The decoder spinner's row id after filling serves as the decoder id for the first item
        // list.
        repo.fillItemSpinner(this, itemSpinner, (int)decoderSpinner.getSelectedItemId());

        decoderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The row id, not the position, is the decoder id passed to the repository.
                repo.fillItemSpinner(activity, itemSpinner, (int)id);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        itemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //проверим, не была ли эта функция вызвана из обработчика txtCVnum.addTextChangedListener,
                //если да, то сбросим служебное значение
                if (ignoreSelectionEvent) {
                    ignoreSelectionEvent = false;
                    return;
                }
                //если нет, вызовем изменение имени CV, которое влечет за собой и изменение номера CV
                selectedCv = repo.getItemInfo((int)decoderSpinner.getSelectedItemId(), (int)id);
                if (selectedCv != null) {
                    // The flag is set before setText because setText fires afterTextChanged, which
                    // would otherwise reselect an item from the text.
                    ignoreSelectionEvent = true;
                    txtCVnum.setText("" + selectedCv.cv);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        txtCVnum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                //проверим, не была ли эта функция вызвана из обработчика itemSpinner.setOnItemSelectedListener,
                //если да, то сбросим служебное значение
                if (ignoreSelectionEvent) {
                    ignoreSelectionEvent = false;
                    return;
                }
                String cvNumText = txtCVnum.getText().toString();
                // An empty field leaves the spinner as it is, so the user can clear the field and
                // type a new number.
                if (cvNumText == null || cvNumText.isEmpty())
                    return;
                //если нет, то результатом изменения номера CV должно быть изменение его наименования
                ignoreSelectionEvent = true;
                // findItemIndex turns the decoder id and the typed CV number into a spinner
                // position, which is also used as the key for getItemInfo.
                int index = repo.findItemIndex((int)decoderSpinner.getSelectedItemId(), Integer.valueOf(txtCVnum.getText().toString()));
                itemSpinner.setSelection(index);
                selectedCv = repo.getItemInfo((int)decoderSpinner.getSelectedItemId(), index);
            }
        });

        // The screen is kept on only while that setting is on.
        if (TcsManager.isKeepScreenOn())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        errorRow.setVisibility(View.GONE);

        // Reading needs a session, so without one the screen closes.
        if (TcsManager.getSession() != null) {
            TcsManager.getSession().setCvListener(new TcsProtocol.CvListener() {
                @Override
                public void onCvRead(byte error, short cv, int value) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any non-zero error code is shown as the timeout message.
                            if (error != 0) {
                                errorText.setText(getString(R.string.errorCVtimeout));
                                errorRow.setVisibility(View.VISIBLE);
                            } else {
                                // The binary view uses the low 8 bits, while the decimal view
                                // shows the low 16 bits. Example: value 0x0105 shows "261" and,
                                // from 0x05, bits "101".
                                int val = value & 0xFF;
                                String bits = Integer.toBinaryString(val);
                                String zeros = new String();
                                cvValueText.setText("" + (value & 0xFFFF));
                                // Left-pads to 8 digits. Example: "101" has length 3, so 5 zeros
                                // give "0b00000101".
                                if (bits.length() < 8) {
                                    for (int i = 0; i < 8 - bits.length(); i++)
                                        zeros = zeros + "0";
                                }
                                binaryText.setText("0b" + zeros + bits);
                            }
                            // Re-enabled in both branches, so another read can follow a failure.
                            btnRead.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            cvValueText.refreshDrawableState();
                        }
                    });
                }
            });

        } else {
            finish();
        }

        btnCanc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                errorText.setText("");
                errorRow.setVisibility(View.GONE);

                if (TextUtils.isEmpty(txtCVnum.getText().toString())) {
                    errorText.setText(getString(R.string.errorNoCV));
                    errorRow.setVisibility(View.VISIBLE);
                    return;
                }
                int cv = Integer.valueOf(txtCVnum.getText().toString());
                // Accepts CV numbers from 1 to 0x400 (1024); anything outside sets an error on the
                // field and sends nothing.
                if (cv < 1 || cv > 0x400) {
                    txtCVnum.setError(getString(R.string.errorCVrange));
                    return;
                }

                // Old values are cleared so a failed read does not leave the previous result on
                // screen.
                cvValueText.setText("");
                binaryText.setText("");
                // The button stays disabled until onCvRead answers, so only one read is
                // outstanding.
                btnRead.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);

                // The reply arrives through the CvListener set in onCreate.
                TcsManager.getSession().sendReadCvAddr(cv);

            }
        });
    }
}
