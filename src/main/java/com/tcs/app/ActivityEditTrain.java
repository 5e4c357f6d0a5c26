/*
 * Edits an existing locomotive: the form is filled from the train looked up by the "train_id"
 * extra, and on save a new Locomotive is built from the inputs and sent to the station with
 * saveOnStation. onCreate must give the function-count, speed-unit and speed-step spinners their
 * adapters before fillForm runs, because fillForm selects positions in them. The selected device's
 * hardware version decides which categories are enabled, how many function counts are offered and
 * whether the loco's speed unit and max speed are shown. After saving with version checks
 * disabled, local state of the old loco is carried over and it is replaced in the shared train
 * list, then a train list request is sent and the screen closes.
 */
package com.tcs.app;

import app.core.TcsManager;
import app.core.Locomotive;
import app.core.Locomotive.LocoType;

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

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.ui.ThrottleState;

public class ActivityEditTrain extends AppCompatActivity {

  private RadioGroup categoryGroup;
  private TextView errorText;
  private TableRow errorRow;

  EditText nameInput;
  EditText addressInput;
  EditText maxSpeedInput;
  Spinner maxSpeedStepsSpinner;
  Spinner speedUnitSpinner;
  Spinner maxFuncSpinner;
  /**
   * Kept as a field so fillForm can turn a function count into a spinner position with
   * getPosition.
   */
  private ArrayAdapter<Integer> maxFuncAdapter;

  /**
   * Copies the loco's values into the form; a null loco leaves every field at its layout default.
   */
  private void fillForm(Locomotive loco) {
    if (loco == null) {
      return;
    }
    nameInput.setText(loco.getName());
    // Concatenating with an empty string turns the int number into text for the field.
    addressInput.setText("" + loco.getNumber());
    int maxFunc = loco.getFunctionCount();
    // getPosition returns -1 when the loco's function count is not in the list, for example 40
    // functions when only 1 to 29 are offered. The nearest count offered is selected then.
    int pos = this.maxFuncAdapter.getPosition(Integer.valueOf(maxFunc));
    if (pos < 0) {
      // A count below 1, such as 0, selects position 0 (count 1); any other missing count selects
      // the last entry, so 40 with 1 to 29 offered selects 29.
      pos = maxFunc < 1 ? 0 : this.maxFuncAdapter.getCount() - 1;
    }
    maxFuncSpinner.setSelection(pos);

    String[] smax = getResources().getStringArray(R.array.train_max_speed_steps);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, smax);

    // above 128 steps the position from the function spinner is reused
    int maxSpeedSteps = loco.getSpeedSteps();
    // Step counts fall into three bands: 14 steps gives position 0, 28 gives 1, 100 gives 2.
    if (maxSpeedSteps <= 15) {
      pos = 0;
    } else if (maxSpeedSteps <= 28) {
      pos = 1;
    } else if (maxSpeedSteps <= 128) {
      pos = 2;
    }
    maxSpeedStepsSpinner.setSelection(pos);

    // Only devices above hardware version 404 show the loco's unit and max speed; the unit code is
    // used directly as the spinner position and is skipped when it runs past the end of the unit
    // list.
    if (TcsManager.getSelectedDevice() != null
        && TcsManager.getSelectedDevice().getHardwareVersion() > 404L) {
      String[] s = getResources().getStringArray(R.array.speedUnit);
      int i = loco.getSpeedUnit().getCode();
      if (i < s.length) {
        speedUnitSpinner.setSelection(i);
      }
      maxSpeedInput.setText("" + loco.getMaxSpeed());
    }
    // A type without a case here leaves the radio group unchanged, so no category is checked and
    // saving reports a missing category.
    switch (loco.getLocoType()) {
      case NONE:
        categoryGroup.check(R.id.train_category_all);
        break;
      case STEAM:
        categoryGroup.check(R.id.train_category_steam);
        break;
      case DIESEL:
        categoryGroup.check(R.id.train_category_diesel);
        break;
      case ELECTRIC:
        categoryGroup.check(R.id.train_category_electric);
        break;
      case WAGON:
        categoryGroup.check(R.id.train_category_wagon);
        break;
      case MOTOR_UNIT:
        categoryGroup.check(R.id.train_category_motor_unit);
        break;
      case ELECTRIC_UNIT:
        categoryGroup.check(R.id.train_category_electric_unit);
        break;
      default:
        break;
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Android needs window features requested before setContentView adds content, so this order
    // must stay.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_new_train);

    TextView textHeader = (TextView) findViewById(R.id.textHeader);
    textHeader.setText(R.string.textEditTrain);
    Button btnSave = (Button) findViewById(R.id.btnSave);
    Button btnCanc = (Button) findViewById(R.id.btnCanc);

    nameInput = (EditText) findViewById(R.id.editName);
    addressInput = (EditText) findViewById(R.id.editAddress);
    maxSpeedInput = (EditText) findViewById(R.id.editMaxSpeed);
    categoryGroup = (RadioGroup) findViewById(R.id.train_category);
    maxSpeedStepsSpinner = (Spinner) findViewById(R.id.spinMaxSpeedSteps);
    speedUnitSpinner = (Spinner) findViewById(R.id.spinSpeedUnit);

    maxFuncSpinner = (Spinner) this.findViewById(R.id.spinMaxFunc);

    errorText = (TextView) this.findViewById(R.id.textError);
    errorRow = (TableRow) this.findViewById(R.id.tableRowError);
    errorRow.setVisibility(View.GONE);

    // With no selected device none of these gates apply: all categories stay enabled and 69
    // function counts are offered.
    if (TcsManager.getSelectedDevice() != null &&
        TcsManager.getSelectedDevice().getHardwareVersion() < 418L) {
      RadioButton wagon = (RadioButton) this.findViewById(R.id.train_category_wagon);
      wagon.setEnabled(false);
    }
    // The motor unit and electric unit categories need version 20013 on type-seven devices and
    // 10300 on all others.
    if (TcsManager.getSelectedDevice() != null &&
        ((TcsManager.getSelectedDevice().isTypeSeven()
            && TcsManager.getSelectedDevice().getHardwareVersion() < 20013L)
            || (!TcsManager.getSelectedDevice().isTypeSeven()
            && TcsManager.getSelectedDevice().getHardwareVersion() < 10300L))) {
      RadioButton motorUnit = (RadioButton) this.findViewById(R.id.train_category_motor_unit);
      RadioButton electricUnit = (RadioButton) this.findViewById(R.id.train_category_electric_unit);
      motorUnit.setEnabled(false);
      electricUnit.setEnabled(false);
    }

    // Position p holds count p + 1, so the list runs 1 to 69, or 1 to 29 below version 10300.
    int length = 69;
    if (TcsManager.getSelectedDevice() != null
        && TcsManager.getSelectedDevice().getHardwareVersion() < 10300L) {
      length = 29;
    }
    Integer[] aMaxF = new Integer[length];
    for (int i = 0; i < aMaxF.length; i++) {
      aMaxF[i] = i + 1;
    }
    maxFuncAdapter = new ArrayAdapter<>(this,
        R.layout.default_spinner_item, aMaxF);
    maxFuncSpinner.setAdapter(maxFuncAdapter);

    ArrayAdapter<String> speedUnitAdapter = new ArrayAdapter<>(this,
        R.layout.default_spinner_item,
        getResources().getStringArray(R.array.speedUnit));
    speedUnitSpinner.setAdapter(speedUnitAdapter);

    ArrayAdapter<String> speedStepsAdapter = new ArrayAdapter<>(this,
        R.layout.default_spinner_item,
        getResources().getStringArray(R.array.train_max_speed_steps));
    maxSpeedStepsSpinner.setAdapter(speedStepsAdapter);

    // The extra is passed to getTrainByAddress; both fillForm and the save handler allow a null
    // result.
    int locoId = getIntent().getExtras().getInt("train_id");
    final Locomotive oldLoco = TcsManager.getTrainByAddress(locoId);
    // Must run after the adapters above are set, since it selects positions in those spinners.
    fillForm(oldLoco);

    btnSave.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        String name, address;
        name = nameInput.getText().toString();
        address = addressInput.getText().toString();
        // Clears an error left by an earlier attempt before validating again.
        errorRow.setVisibility(View.GONE);
        // Checks run in order category, name, address; the first failure shows its error and stops
        // the save.
        if (categoryGroup.getCheckedRadioButtonId() == -1) {
          errorText.setText(getString(R.string.errorNoCategory));
          errorRow.setVisibility(View.VISIBLE);
          return;
        }
        if (TextUtils.isEmpty(name)) {
          nameInput.setError(getString(R.string.errorNoName));
          return;
        }
        if (TextUtils.isEmpty(address)) {
          addressInput.setError(getString(R.string.errorNoAddress));
          return;
        }
        LocoType mLocoType;
        switch (categoryGroup.getCheckedRadioButtonId()) {
          case R.id.train_category_steam:
            mLocoType = (LocoType.STEAM);
            break;
          case R.id.train_category_diesel:
            mLocoType = (LocoType.DIESEL);
            break;
          case R.id.train_category_electric:
            mLocoType = (LocoType.ELECTRIC);
            break;
          case R.id.train_category_wagon:
            mLocoType = (LocoType.WAGON);
            break;
          case R.id.train_category_motor_unit:
            mLocoType = (LocoType.MOTOR_UNIT);
            break;
          case R.id.train_category_electric_unit:
            mLocoType = (LocoType.ELECTRIC_UNIT);
            break;
          // The "all" button and any unknown id both map to NONE.
          default:
            mLocoType = (LocoType.NONE);
        }
        int locoTypeCode = mLocoType.getCode();
        Locomotive nLoco;
        // The address text, both spinner values and the max speed are parsed here. Non-numeric
        // or out-of-int-range input lands in the catch and shows a generic error instead of saving.
        try {
          nLoco = new Locomotive(name, Integer.valueOf(address).intValue(),
              Integer.valueOf(maxSpeedStepsSpinner.getSelectedItem().toString()).intValue(),
              locoTypeCode, Integer.valueOf(maxFuncSpinner.getSelectedItem().toString()).intValue(),
              0);
          // Keeps the old id so the rebuilt loco stands for the same train and does not become a
          // new one. Without a known train there is no id to keep.
          if (oldLoco != null) {
            nLoco.setLocoId(oldLoco.getLocoId());
          }
          if (!TextUtils.isEmpty(maxSpeedInput.getText())) {
            // For an ArrayAdapter the item id is the position, so the unit code saved is the
            // spinner position, matching how fillForm selects it from the code.
            nLoco.setMaxSpeedAndUnit(Integer.valueOf(maxSpeedInput.getText().toString()),
                (int) speedUnitSpinner.getSelectedItemId());
          }
        } catch (NumberFormatException e) {
          FirebaseCrashlytics.getInstance().recordException(e);
          errorText.setText(getString(R.string.errorNoValue));
          errorRow.setVisibility(View.VISIBLE);
          return;
        }
        // Sent to the station whether or not the local state below is carried over.
        nLoco.saveOnStation();
        // Only when the device has version checks disabled are the old loco's local settings and
        // throttle state copied into the new one.
        if (oldLoco != null && TcsManager.getSelectedDevice() != null
            && TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
          nLoco.setInverted(oldLoco.isInverted());
          nLoco.setToggled(oldLoco.isToggled());
          nLoco.setImage(oldLoco.getImage());
          nLoco.setAddress(oldLoco.getAddress());
          nLoco.setPosition(oldLoco.getPosition());
          // Reuses the new loco's user data when present; otherwise a fresh ThrottleState is
          // attached so the old loco and train can be copied in.
          Object obj = nLoco.getUserData();
          ThrottleState state;
          if (obj == null) {
            state = new ThrottleState();
            nLoco.setUserData(state);
          } else {
            state = (ThrottleState) obj;
          }
          ThrottleState oldState = (ThrottleState) oldLoco.getUserData();
          if (oldState != null) {
            state.setLoco(oldState.getLoco());
            state.setTrain(oldState.getTrain());
          }
          // Takes the smaller of the two function counts so neither loco is indexed past its end;
          // new 29 and old 40 copies functions 0 to 28.
          int size = nLoco.getFunctionCount();
          if (size < oldLoco.getFunctionCount()) {
            size = nLoco.getFunctionCount();
          } else {
            size = oldLoco.getFunctionCount();
          }

          for (int i = 0; i < size; i++) {
            nLoco.setFunctionState(i, oldLoco.isFunctionState(i));
            nLoco.setFunctionKindCode(i, oldLoco.getFunctionKindCode(i));
          }
          // Replaces the first list entry equal to the old loco; if none is equal the list is left
          // as it was.
          for (int i = 0; i < TcsManager.getTrains().size(); i++) {
            Locomotive loco = TcsManager.getTrains().get(i);
            if (loco.equals(oldLoco)) {
              TcsManager.getTrains().set(i, nLoco);
              break;
            }
          }
        }
        // short pause before asking for the train list again
        SystemClock.sleep(300);
        if (TcsManager.getSession() != null) {
          // Asks for the whole train list; skipped when there is no session.
          TcsManager.getSession().sendListTrains(LocoType.NONE, 0);
        }

        // Closes the screen once the save has gone out.
        finish();
      }
    });
    btnCanc.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Closes without sending anything or changing the train list.
        finish();
      }
    });
  }
}
