/*
 * Collects a new train's name, address, category, speed steps, function count and optional maximum
 * speed, and turns them into a Locomotive that is handed to the station. onCreate finds the
 * widgets, fills the spinners, pre-fills the address from the "selAddress" extra, and disables
 * choices the selected device's hardware version cannot take. The save listener reads every widget
 * at click time, validates in a fixed order, builds the train, asks the session for a fresh train
 * list and closes the screen.
 */
package com.tcs.app;

import app.core.Locomotive;
import app.core.TcsManager;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityNewTrain extends AppCompatActivity {
    EditText nameEdit;
    EditText addressEdit;
    EditText maxSpeedEdit;
    Spinner speedUnitSpinner;
    Spinner maxSpeedStepsSpinner;
    Spinner maxFuncSpinner;
    // Radio group for train categories
    private RadioGroup categoryGroup;
    private TextView errorText;
    private TableRow errorRow;

    /**
     * Read from the "selAddress" extra; it stays 0 when the intent has no extras or no such key,
     * and then the address field is left empty.
     */
    int selAddress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_new_train);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selAddress = extras.getInt("selAddress");
        }

        Button btnSave = findViewById(R.id.btnSave);
        Button btnCancel = findViewById(R.id.btnCanc);
        nameEdit = (EditText) findViewById(R.id.editName);
        addressEdit = (EditText) findViewById(R.id.editAddress);
        maxSpeedEdit = (EditText) findViewById(R.id.editMaxSpeed);
        categoryGroup = (RadioGroup) findViewById(R.id.train_category);
        maxSpeedStepsSpinner = (Spinner) findViewById(R.id.spinMaxSpeedSteps);
        speedUnitSpinner = (Spinner) findViewById(R.id.spinSpeedUnit);
        maxFuncSpinner = (Spinner) findViewById(R.id.spinMaxFunc);
        errorText = (TextView) findViewById(R.id.textError);
        errorRow = (TableRow) findViewById(R.id.tableRowError);
        errorRow.setVisibility(View.GONE);

        // Only a positive address is pre-filled; the user can still edit it before saving.
        if (selAddress > 0)
            addressEdit.setText("" + selAddress);

        // disable selection of traction category if hw/fw is too old
        if ((TcsManager.getSelectedDevice() != null) && (((TcsManager.getSelectedDevice().isTypeSeven()) && (TcsManager.getSelectedDevice().getHardwareVersion() < 20013L)) || (!TcsManager.getSelectedDevice().isTypeSeven() && (TcsManager.getSelectedDevice().getHardwareVersion() < 10300L)))) {
            // These two categories are disabled below hardware version 20013 on type-seven devices
            // and below 10300 on other devices; with no selected device both stay enabled.
            RadioButton tracMotor = (RadioButton) findViewById(R.id.train_category_motor_unit);
            RadioButton tracElec = (RadioButton) findViewById(R.id.train_category_electric_unit);
            tracMotor.setEnabled(false);
            tracElec.setEnabled(false);
        }

        // Older hardware (below 10300) gets 29 function choices, newer hardware or no selected
        // device gets 69.
        int maxFuncCount = 69;
        if ((TcsManager.getSelectedDevice() != null) && (TcsManager.getSelectedDevice().getHardwareVersion() < 10300L))
            maxFuncCount = 29;

        // Entry i holds i + 1, so a count of 29 offers 1 to 29 and never 0.
        Integer[] maxFuncChoices = new Integer[maxFuncCount];
        for (int i = 0; i<maxFuncCount; i++)
            maxFuncChoices[i] = i + 1;

        ArrayAdapter<Integer> maxFuncAdapter =
                new ArrayAdapter<Integer>(
                        this,
                        R.layout.default_spinner_item,
                        maxFuncChoices);
        maxFuncSpinner.setAdapter(maxFuncAdapter);

        /* prepare a spinner for speed units */
        ArrayAdapter<String> unitAdapter =
                new ArrayAdapter<String>(this,
                        R.layout.default_spinner_item,
                        getResources().getStringArray(R.array.speedUnit));

        speedUnitSpinner.setAdapter(unitAdapter);

        /* prepare a spinner for loc max speed steps */
        ArrayAdapter<String> maxspeedstepAdapter =
                new ArrayAdapter<String>(this,
                        R.layout.default_spinner_item,
                        getResources().getStringArray(R.array.train_max_speed_steps));
        maxSpeedStepsSpinner.setAdapter(maxspeedstepAdapter);

        // Defaults are set by position: the third speed-step entry, the second unit entry, and
        // index 28 of the function list, which is the value 29 and exists in both the 29- and
        // 69-entry lists.
        maxSpeedStepsSpinner.setSelection(2);
        speedUnitSpinner.setSelection(1);
        maxFuncSpinner.setSelection(28);

        // disable selection of wagon category if hw/fw is too old
        if ((TcsManager.getSelectedDevice() != null) && (TcsManager.getSelectedDevice().getHardwareVersion() < 418L)) {
            // The wagon category is disabled below hardware version 418, whatever the device type.
            RadioButton tracWagon = (RadioButton) findViewById(R.id.train_category_wagon);
            tracWagon.setEnabled(false); // disabled
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String name = nameEdit.getText().toString();
                String address = addressEdit.getText().toString();
                Locomotive.LocoType locoType;

                // The error row is hidden before each check so an error fixed since the last click
                // no longer shows.
                errorRow.setVisibility(View.GONE);
                // Category is checked first and reported in the error row; missing name or address
                // are shown on their own fields with setError, and the first failed check stops
                // the save.
                if (categoryGroup.getCheckedRadioButtonId() == -1) {
                    // no selection
                    errorText.setText(getString(R.string.errorNoCategory));
                    errorRow.setVisibility(View.VISIBLE);
                    return; // incomplete
                }

                if (TextUtils.isEmpty(name)) {
                    nameEdit.setError(getString(R.string.errorNoName));
                    return; // incomplete
                }
                if (TextUtils.isEmpty(address)) {
                    addressEdit.setError(getString(R.string.errorNoAddress));
                    return; // incomplete
                }

                // A checked id not listed here falls to NONE.
                switch (categoryGroup.getCheckedRadioButtonId()) {
                    case R.id.train_category_diesel:
                        locoType = Locomotive.LocoType.DIESEL;
                        break;
                    case R.id.train_category_electric:
                        locoType = Locomotive.LocoType.ELECTRIC;
                        break;
                    case R.id.train_category_steam:
                        locoType = Locomotive.LocoType.STEAM;
                        break;
                    case R.id.train_category_motor_unit:
                        locoType = Locomotive.LocoType.MOTOR_UNIT;
                        break;
                    case R.id.train_category_electric_unit:
                        locoType = Locomotive.LocoType.ELECTRIC_UNIT;
                        break;
                    case R.id.train_category_wagon:
                        locoType = Locomotive.LocoType.WAGON;
                        break;
                    default:
                        locoType = Locomotive.LocoType.NONE;
                        break;
                }

                // The Locomotive constructor takes the category as its numeric code, not as the
                // enum.
                int locoCat = locoType.getCode();
                Locomotive train;
                // Address, speed steps and max speed are parsed here. Non-numeric text lands in the
                // catch, and nothing is sent to the station.
                try {
                    // The function count comes from the spinner's text, but on hardware below
                    // 10300 it is forced to 29 whatever was picked.
                    int maxFun = Integer.valueOf(maxFuncSpinner.getSelectedItem().toString());
                    if ((TcsManager.getSelectedDevice() != null) && (TcsManager.getSelectedDevice().getHardwareVersion() < 10300L)) {
                        maxFun = 29;
                    }

                    // Integer.valueOf throws NumberFormatException for non-numeric text and for
                    // values outside the int range, so either case ends in the catch below.
                    train = new Locomotive(name, Integer.valueOf(address), Integer.valueOf(maxSpeedStepsSpinner.getSelectedItem().toString()), locoCat, maxFun, 0);

                    // Maximum speed is optional. The unit is passed as the selected item id, which
                    // for an ArrayAdapter is the position, so the second unit entry gives 1.
                    if (!TextUtils.isEmpty(maxSpeedEdit.getText()))
                        train.setMaxSpeedAndUnit(Integer.valueOf(maxSpeedEdit.getText().toString()), (int) speedUnitSpinner.getSelectedItemId());
                } catch (NumberFormatException nfe) {
                    errorText.setText(getString(R.string.errorNoValue));
                    errorRow.setVisibility(View.VISIBLE);
                    return; // incomplete
                }

                // When the device has version checks disabled, the train is also added to the
                // local list; otherwise it appears only through the refresh requested below.
                train.addToStation();
                if ((TcsManager.getSelectedDevice() != null) && TcsManager.getSelectedDevice().isVersionCheckDisabled())
                    TcsManager.getTrains().add(train);

                // Pauses 300 ms on the calling thread, which is the UI thread here, before the
                // train list is requested.
                SystemClock.sleep(300);
                // Request update to find all trains on the central station
                if (TcsManager.getSession() != null)
                    TcsManager.getSession().sendListTrains(Locomotive.LocoType.NONE, 0);
                // The screen closes even when there is no session and no refresh was sent.
                finish();
            }
        });

        // Cancel closes the screen without building or sending anything.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    protected void onStart() {
        super.onStart();

    }
}
