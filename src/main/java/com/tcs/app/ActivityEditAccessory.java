/*
 * Shows a form that creates or edits one accessory (name, address, category, type and eight
 * outputs) and draws a live preview of it through PanelBuilder. The category radios and the type
 * spinner steer each other, and the spinner position is used directly as the accessory mode byte
 * code. Output settings live in switchValues and switchStates, eight entries each. For turnouts
 * they also live in turnoutDirs and turnoutFlipped, one entry per output pair, which
 * updateTurnoutValues turns back into output values. Each preview is posted 50 ms later and is
 * drawn only once the preview row has a width. Saving builds a new Accessory from these arrays;
 * when the selected device has version checks disabled, it is also added to or swapped into the
 * TcsManager accessory list.
 */
package com.tcs.app;

import app.core.Accessory;
import app.core.TcsManager;
import app.ui.AppSettings;
import app.ui.AssertHelper;
import app.ui.DeviceHolder;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityEditAccessory extends AppCompatActivity {
	private EditText nameEdit, addressEdit;
	private TextView xnetAddressText, errorText;
	private RadioGroup categoryGroup;
	private Spinner typeSpinner;
	private CheckBox sw4Check;
	/**
	 * One button per output; each button's view id is reset to its index 0..7 so the click
	 * handlers can index the arrays by view id.
	 */
	Button switchButtons[];
	/**
	 * switchValues holds each output's setting: 0 or 1 for switch types, an Accessory.Setting code
	 * for turnouts. turnoutDirs holds one direction index 0..3 per output pair and indexes
	 * directionLabelIds.
	 */
	private int switchValues[], turnoutDirs[];
	/**
	 * switchStates is each output's preview state, saved as bit 1 of the output code;
	 * turnoutFlipped swaps which output of a pair takes the straight setting.
	 */
	private boolean switchStates[], turnoutFlipped[];
	/**
	 * Set to 8 by the save handler, which builds eight outputs.
	 */
	private int switchCount = 0;
	private TableRow errorRow, turnoutViewRow, turnoutRow, switchesRow;
	private AppSettings displayUtil = null;
	/**
	 * Base accessory number shown in the address label and passed to every preview; follows the
	 * address field and is 0 when the field is empty.
	 */
	private int accessoryAddress = 0;
	/** The type position whose outputs the form holds; -1 until a type is shown. */
	private int shownType = -1;
	/**
	 * Draws the previews into the turnout layout; its click and toggle listeners are replaced each
	 * time a preview is built.
	 */
	private PanelBuilder panel = null;
	/**
	 * Direction index 0 has no label string and shows as "0"; indexes 1 to 3 are left, right and
	 * cross, and clicks wrap back to 0 after maxDirectionIndex.
	 */
	private static int maxDirectionIndex = 3, directionLabelIds[] = { 0, R.string.turnoutDirLeft, R.string.turnoutDirRight, R.string.turnoutDirX };

	/**
	 * Wires the whole form. Order matters: the radio and spinner listeners are set before
	 * loadAccessory, so a loaded category can move the spinner. The address watcher is added after
	 * it, so loading the address text does not update accessoryAddress, which is therefore copied
	 * by hand after loading.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// setup layout
		setContentView(R.layout.activity_new_acc);
		// change text
		TextView title = (TextView) findViewById(R.id.textNewAcc);
		// Without acc_id this is a new accessory, and the layout's own title stays.
		if(getIntent().getExtras() != null) title.setText(R.string.textEditAcc);
		Button saveButton = (Button) findViewById(R.id.btnSave);
		Button cancelButton = (Button) findViewById(R.id.btnCanc);
		
		// find view objects
		categoryGroup = (RadioGroup) findViewById(R.id.acc_category);
		nameEdit = (EditText) findViewById(R.id.editAccName);
		addressEdit = (EditText) findViewById(R.id.editAccAddress);
		typeSpinner = (Spinner) findViewById(R.id.editAccType);
		errorText = (TextView) findViewById(R.id.textError);
		errorRow = (TableRow) findViewById(R.id.tableRowError);
		sw4Check = (CheckBox) findViewById(R.id.chkSW4);
		xnetAddressText = (TextView) findViewById(R.id.txtXnetZ21Addr);
		turnoutRow = (TableRow) findViewById(R.id.tableRowTurnout);
		switchesRow = (TableRow) findViewById(R.id.tableRowSwitches);
		turnoutViewRow = (TableRow) findViewById(R.id.tableRowTurnoutView);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layoutTurnout);
		
		// fill controls
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, R.layout.default_spinner_item, getResources().getStringArray(R.array.AccTypes));
		typeSpinner.setAdapter(typeAdapter);
		
		displayUtil = new AppSettings(this);
		// Eight outputs form four pairs; pair i is outputs 2i and 2i+1.
		switchButtons = new Button[8];
		Button[] turnoutDirButtons = new Button[4];
		switchValues = new int[8];
		switchStates = new boolean[8];
		turnoutDirs = new int[4];
		turnoutFlipped = new boolean[4];
		
		turnoutDirButtons[0] = (Button) findViewById(R.id.turnoutDir1);
		turnoutDirButtons[1] = (Button) findViewById(R.id.turnoutDir2);
		turnoutDirButtons[2] = (Button) findViewById(R.id.turnoutDir3);
		turnoutDirButtons[3] = (Button) findViewById(R.id.turnoutDir4);
		
		panel = new PanelBuilder(this, layout);
		
		// set listeners
		categoryGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Turnout and house categories force the matching type. Any other category moves
				// the spinner only off a turnout or house type, to on/off, and leaves other types
				// alone.
				switch (checkedId) {
				case R.id.acc_category_turnout:
					typeSpinner.setSelection(Accessory.Mode.TURNOUT.getByteCode(), true);
					break;
				case R.id.acc_category_house:
					typeSpinner.setSelection(Accessory.Mode.HOUSE.getByteCode(), true);
					break;
				default:
					// check if type is turnout or house
					if(typeSpinner.getSelectedItemId() == Accessory.Mode.TURNOUT.getByteCode() || typeSpinner.getSelectedItemId() == Accessory.Mode.HOUSE.getByteCode()) {
						typeSpinner.setSelection(Accessory.Mode.ON_OFF.getByteCode(), true);
					}
					break;
				}
			}
		});
		
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Rebuilds the form for the chosen type. Each branch shows its rows and posts the
			// matching preview. The address label is refreshed last because its lead text depends
			// on whether the type is turnout.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// reset initial visibility first
				turnoutRow.setVisibility(View.GONE);
				switchesRow.setVisibility(View.GONE);
				turnoutViewRow.setVisibility(View.GONE);
				
				// reset switch values when the type changes, not when the loaded type is first shown
				for(int i = 0;i < 8 && position != shownType;i++) {
					switchValues[i] = 1;
					switchStates[i] = false;
				}
				// Recorded before the branches, so a later event for the same position keeps the
				// outputs.
				shownType = position;
				
				if(id == Accessory.Mode.TURNOUT.getByteCode()) {
					// Turnout outputs are always handled in pairs, so the SW4 box is locked on,
					// and the switch values are rebuilt from each pair's direction and flip.
					sw4Check.setEnabled(false);
					sw4Check.setChecked(true);
					
					for(int i = 0;i < 4;i++) {
						updateTurnoutValues(i, turnoutFlipped[i]);
					}
					
					turnoutRow.setVisibility(View.VISIBLE);
					turnoutViewRow.setVisibility(View.VISIBLE);
					scheduleTurnoutView();
				} else {
					if(id == Accessory.Mode.HOUSE.getByteCode()) {
						sw4Check.setEnabled(true);
						// callOnClick runs the SW4 listener without toggling the box. This
						// reapplies the enabled pattern of the switch buttons and posts a preview
						// for the current type.
						sw4Check.callOnClick();
						
						switchesRow.setVisibility(View.VISIBLE);
						// update switch buttons
						bindSwitchButtons();
						
						turnoutViewRow.setVisibility(View.VISIBLE);
						scheduleHouseView();
					} else {
						sw4Check.setEnabled(true);
						sw4Check.callOnClick();
						
						switchesRow.setVisibility(View.VISIBLE);
						// update switch buttons
						bindSwitchButtons();
						
						turnoutViewRow.setVisibility(View.VISIBLE);
						scheduleOnOffView();
					}
				}
				
				updateAddressLabel();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		switchButtons[0] = (Button) findViewById(R.id.chckSw01);
		switchButtons[1] = (Button) findViewById(R.id.chckSw02);
		switchButtons[2] = (Button) findViewById(R.id.chckSw03);
		switchButtons[3] = (Button) findViewById(R.id.chckSw04);
		switchButtons[4] = (Button) findViewById(R.id.chckSw05);
		switchButtons[5] = (Button) findViewById(R.id.chckSw06);
		switchButtons[6] = (Button) findViewById(R.id.chckSw07);
		switchButtons[7] = (Button) findViewById(R.id.chckSw08);
		
		// Without acc_id this is a new accessory: original stays null and loadAccessory skips it.
		Bundle extras = getIntent().getExtras();
		final Accessory original = (extras != null) ? TcsManager.getAccessory(extras.getInt("acc_id")) : null;
		loadAccessory(original);
		if(original != null) accessoryAddress = original.getNumber();
		
		for(int i = 0;i < 8;i++) {
			// The view id becomes the output index, which the click handler reads back.
			switchButtons[i].setId(i);
			switchButtons[i].setText("" + switchValues[i]);
			
			switchButtons[i].setOnClickListener(new View.OnClickListener() {
				
				// For switch types the value toggles between 0 and 1, and any larger value drops
				// to 0. With SW4 the next output copies it, so outputs 2 and 3 move together. For
				// turnouts the value steps through every Accessory.Setting code and wraps to 0
				// after the last one.
				@Override
				public void onClick(View view) {
					int id = view.getId(), currentId;
					int selectedAccType = typeSpinner.getSelectedItemPosition();
					
					if(switchValues != null) {
						if(id >= 0 && id <= (switchValues.length - 1)) {
							if(selectedAccType != Accessory.Mode.TURNOUT.getByteCode()) {
								if(switchValues[id] < 1) {
									switchValues[id]++;
								} else {
									switchValues[id] = 0;
								}
								
								if(sw4Check.isChecked()) {
									// Output 7 has no partner. With SW4 only even buttons are
									// enabled, so the copy always runs from an even output to the
									// odd one after it.
									currentId = (id < 7) ? (id + 1) : -1;
									
									if(currentId > 0) {
										switchValues[currentId] = switchValues[id];
									}
								}
								
								turnoutViewRow.setVisibility(View.VISIBLE);
								if(selectedAccType == Accessory.Mode.HOUSE.getByteCode()) {
									scheduleHouseView();
								} else {
									scheduleOnOffView();
								}
							} else {
								if(switchValues[id] < (Accessory.Setting.values().length - 1)) {
									switchValues[id]++;
								} else {
									switchValues[id] = 0;
								}
							}
							
							switchButtons[id].setText("" + switchValues[id]);
							
							// In turnout mode SW4 is also checked, so the partner's text is
							// refreshed here even though its value was not copied.
							if(sw4Check.isChecked()) {
								currentId = (id < 7) ? (id + 1) : -1;
								
								if(currentId > 0) {
									switchButtons[currentId].setText("" + switchValues[currentId]);
								}
							}
						}
					}
				}
			});
		}
		
		for(int i = 0;i < 4;i++) {
			turnoutDirButtons[i].setId(i);
			
			// Direction 0 has no label string, so the digit is shown instead.
			if(turnoutDirs[i] == 0) {
				turnoutDirButtons[i].setText("0");
			} else {
				turnoutDirButtons[i].setText(getString(directionLabelIds[turnoutDirs[i]]));
			}
			
			turnoutDirButtons[i].setOnClickListener(new View.OnClickListener() {
				
				// Only a turnout type advances the direction; for other types the click just
				// redraws the current label. The direction wraps from 3 to 0. For example, right
				// (2) goes to cross (3) and then to none (0), which sets both outputs of the pair
				// to NONE.
				@Override
				public void onClick(View view) {
					if(typeSpinner.getSelectedItemPosition() == Accessory.Mode.TURNOUT.getByteCode()) {
						turnoutDirs[view.getId()]++;
						if(turnoutDirs[view.getId()] > maxDirectionIndex) turnoutDirs[view.getId()] = 0;
						scheduleTurnoutView();
						updateTurnoutValues(view.getId(), turnoutFlipped[view.getId()]);
					}
					int labelId = directionLabelIds[turnoutDirs[view.getId()]];
					if(labelId == 0) {
						turnoutDirButtons[view.getId()].setText("0");
					} else {
						turnoutDirButtons[view.getId()].setText(getString(labelId));
					}
				}
			});
		}
		// SW4 pairs the outputs: only even buttons are clickable, and each one drives the odd
		// button after it.
		if(sw4Check.isChecked()) {
			for(int i = 1;i < 8;i += 2) {
				switchButtons[i].setEnabled(false);
			}
			for(int i = 0;i < 8;i += 2) {
				switchButtons[i].setEnabled(true);
			}
		} else {
			for(int i = 0;i < 8;i++) {
				switchButtons[i].setEnabled(true);
			}
		}
		// Also reached through callOnClick from the type spinner; in that case the checked state
		// stays what it was.
		sw4Check.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(((CheckBox) view).isChecked()) {
					for(int i = 1;i < 8;i += 2) {
						switchButtons[i].setEnabled(false);
					}
					for(int i = 0;i < 8;i += 2) {
						switchButtons[i].setEnabled(true);
					}
				} else {
					for(int i = 0;i < 8;i++) {
						switchButtons[i].setEnabled(true);
					}
				}
				
				turnoutViewRow.setVisibility(View.VISIBLE);
				if(typeSpinner.getSelectedItemPosition() == Accessory.Mode.HOUSE.getByteCode()) {
					scheduleHouseView();
				} else {
					scheduleOnOffView();
				}
			}
		});
		errorRow.setVisibility(View.GONE);
		
		// set listeners
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		addressEdit.addTextChangedListener(new TextWatcher() {
			// Any edit recomputes the base number, and an empty field counts as 0. Only the
			// turnout preview is redrawn here; the other previews pick up the new number the next
			// time they are drawn.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String address = addressEdit.getText().toString();
				
				accessoryAddress = 0;
				if(!address.isEmpty()) {
					accessoryAddress = Integer.parseInt(address);
				}
				updateAddressLabel();
				
				if(typeSpinner.getSelectedItemId() == Accessory.Mode.TURNOUT.getByteCode()) {
					scheduleTurnoutView();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			// Validates the category, then the name, then the address, stopping at the first
			// failure. Each failure shows its own error and leaves the form open.
			@Override
			public void onClick(View view) {
				String accName = nameEdit.getText().toString();
				String accAddress = addressEdit.getText().toString();
				int accModeByte = typeSpinner.getSelectedItemPosition();
				// The mode byte is the spinner position plus the 0x10 flag for SW4; for example,
				// position 1 with SW4 gives 0x11. Turnouts never get the flag.
				if(accModeByte != Accessory.Mode.TURNOUT.getByteCode()) {
					if(sw4Check.isChecked()) accModeByte |= 0x10;
				}
				Accessory.Category accCategory;
				
				if (categoryGroup.getCheckedRadioButtonId() == -1) {
					errorText.setText(getString(R.string.errorNoCategory));
					errorRow.setVisibility(View.VISIBLE);
					return;
				} else {
					errorRow.setVisibility(View.GONE);
				}
				
				if (TextUtils.isEmpty(accName)) {
					nameEdit.setError(getString(R.string.errorNoName));
					return;
				}
				if (TextUtils.isEmpty(accAddress)) {
					addressEdit.setError(getString(R.string.errorNoAddress));
					return;
				}
				
				accCategory = selectedCategory();
				
				switchCount = 8;
					
				Accessory newAccessory = new Accessory(0, accName, Integer.parseInt(accAddress), accCategory, accModeByte, switchCount);
				
				for(int idx = 0;idx < switchCount;idx++) {
					// Each output code packs the value into bit 0 and the preview state into bit
					// 1; for example, value 1 in the on state gives 3. loadAccessory decodes the
					// same bits.
					newAccessory.configureOutput(idx, idx, (switchValues[idx] | (switchStates[idx] ? 2 : 0)));
				}
				
				if(original != null) newAccessory.setAddress(original.getAddress());
				newAccessory.notifySaved();
				
				// The edited accessory only replaces the entry in the config list while the
				// selected device is the demo, and a new one is added. Otherwise nothing in the
				// config list changes.
				if(original == null && TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
					TcsManager.getAccessories().add(newAccessory);
				} else if(TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
					// The new accessory takes over the original's data, state, delay, holder view
					// and per-output states, then replaces the original in place, so its list
					// position is kept.
					DeviceHolder newDevice = (DeviceHolder) newAccessory.getUserData();
					DeviceHolder oldDevice = (DeviceHolder) original.getUserData();
					
					newAccessory.setData(original.getData());
					newAccessory.setState(original.getState());
					newAccessory.setSelectedDelay(original.getSelectedDelay());
					
					// carry over the device
					if(newDevice != null && oldDevice != null) {
						newDevice.setView(oldDevice.getView());
					}
					
					// update states
					for(int i = 0;i < newAccessory.getOutputCount();i++) {
						int addr = original.getAddressAt(i);
						newAccessory.setStateForAddress(addr, original.getStateForAddress(addr));
					}
					
					// replace accessory from config
					for(int i = 0;i < TcsManager.getAccessories().size();i++) {
						// Only the first entry equal to the original is replaced.
						if(TcsManager.getAccessories().get(i).equals(original)) {
							TcsManager.getAccessories().set(i, newAccessory);
							break;
						}
					}
				}
				
				SystemClock.sleep(300);
				
				new AssertHelper(TcsManager.getSession() != null);
				
				// Resets the session's category filter to NONE, the value the form uses for all
				// categories.
				if(TcsManager.getSession() != null) TcsManager.getSession().setCategoryFilter(Accessory.Category.NONE);
				
				finish();
			}
		});
		
		updateAddressLabel();
	}
	
	/**
	 * Re-syncs the eight switch buttons with switchValues and installs panel listeners: a press
	 * flips a turnout pair, and a toggle flips output states. This toggle listener lasts only
	 * until the next on/off or house preview runs, which installs its own.
	 */
	private void bindSwitchButtons() {
		for(int i = 0;i < 8;i++) {
			switchButtons[i].setId(i);
			switchButtons[i].setText("" + switchValues[i]);
		}
		
		if(panel != null) {
			panel.setClickListener(new PanelBuilder.OnButtonPressedListener() {
				@Override
				public void onPressed(int index) {
					turnoutFlipped[index] = !turnoutFlipped[index];
					
					scheduleTurnoutView();
					updateTurnoutValues(index, turnoutFlipped[index]);
				}
			});
			panel.setToggleListener(new PanelBuilder.OnToggleListener() {
				@Override
				public void onToggled(int index, boolean on) {
					// With SW4, or for turnouts, panel item i covers outputs 2i and 2i+1. Without
					// SW4, item i maps to output i alone. For example, item 3 flips output 3
					// without SW4, but with SW4 it flips output 6 and copies the result to 7.
					int side1 = index * 2;
					int side2 = index * 2 + 1;
					int currentAccType = typeSpinner.getSelectedItemPosition();
					
					if(currentAccType != Accessory.Mode.TURNOUT.getByteCode() && !sw4Check.isChecked()) {
						side1 = index;
						side2 = index + 1;
					}
					
					// flip state
					switchStates[side1] = !switchStates[side1];
					if(currentAccType != Accessory.Mode.TURNOUT.getByteCode() && sw4Check.isChecked()) {
						switchStates[side2] = switchStates[side1];
					}
					
					if(currentAccType == Accessory.Mode.HOUSE.getByteCode()) {
						scheduleHouseView();
					} else {
						scheduleOnOffView();
					}
				}
			});
		}
	}
	
	/**
	 * Posts an on/off preview 50 ms later so the row has a width. If the row is hidden or not laid
	 * out yet, nothing is drawn and nothing is retried.
	 */
	private void scheduleOnOffView() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(turnoutViewRow.isShown() && turnoutViewRow.getWidth() > 0) {
					int width = turnoutViewRow.getWidth();
					boolean fourSwitches[] = new boolean[8];
					int currentAccType = typeSpinner.getSelectedItemPosition();
					Accessory.Mode shownAccType = Accessory.Mode.NONE;
					
					// SW4 variants carry the 0x10 flag
					if(currentAccType != Accessory.Mode.TURNOUT.getByteCode() && sw4Check.isChecked()) {
						currentAccType |= 0x10;
					} else {
						// Without SW4 the row uses three quarters of the width; for example, 802
						// px gives (802/4)*3 = 600.
						width = (width / 4) * 3;
					}
					
					// The flagged type is matched against each mode's byte code, and a code with
					// no matching mode stays NONE.
					if(currentAccType == Accessory.Mode.NONE.getByteCode()) {
						shownAccType = Accessory.Mode.NONE;
					} else if(currentAccType == Accessory.Mode.ON_OFF.getByteCode()) {
						shownAccType = Accessory.Mode.ON_OFF;
					} else if(currentAccType == Accessory.Mode.BUTTON.getByteCode()) {
						shownAccType = Accessory.Mode.BUTTON;
					} else if(currentAccType == Accessory.Mode.TIMED_BUTTON.getByteCode()) {
						shownAccType = Accessory.Mode.TIMED_BUTTON;
					} else if(currentAccType == Accessory.Mode.TURNOUT.getByteCode()) {
						shownAccType = Accessory.Mode.TURNOUT;
					} else if(currentAccType == Accessory.Mode.HOUSE.getByteCode()) {
						shownAccType = Accessory.Mode.HOUSE;
					} else if(currentAccType == Accessory.Mode.SW4_ON_OFF.getByteCode()) {
						shownAccType = Accessory.Mode.SW4_ON_OFF;
					} else if(currentAccType == Accessory.Mode.SW4_BUTTON.getByteCode()) {
						shownAccType = Accessory.Mode.SW4_BUTTON;
					} else if(currentAccType == Accessory.Mode.SW4_TIMED_BUTTON.getByteCode()) {
						shownAccType = Accessory.Mode.SW4_TIMED_BUTTON;
					} else if(currentAccType == Accessory.Mode.SW4_HOUSE.getByteCode()) {
						shownAccType = Accessory.Mode.SW4_HOUSE;
					}
					
					if(panel != null) {
						// Replaces the toggle listener from bindSwitchButtons with one that
						// redraws this on/off preview.
						panel.setToggleListener(new PanelBuilder.OnToggleListener() {
							@Override
							public void onToggled(int index, boolean on) {
								int side1 = index * 2;
								int side2 = index * 2 + 1;
								int currentAccType = typeSpinner.getSelectedItemPosition();
								
								if(currentAccType != Accessory.Mode.TURNOUT.getByteCode() && !sw4Check.isChecked()) {
									side1 = index;
									side2 = index + 1;
								}
								
								// flip state
								switchStates[side1] = !switchStates[side1];
								if(currentAccType != Accessory.Mode.TURNOUT.getByteCode() && sw4Check.isChecked()) {
									switchStates[side2] = switchStates[side1];
								}
								
								scheduleOnOffView();
							}
						});
						panel.buildOnOffRow(accessoryAddress, 8, switchValues, switchStates, fourSwitches, width, shownAccType, true);
					}
				}
			}
		}, 50);
	}
	
	/**
	 * Writes the two output settings of turnout pair idx from its direction. The pair is outputs
	 * 2*idx and 2*idx+1, and flipped puts the straight setting on the odd one. For example, idx 1
	 * with direction 2, flipped, gives output 3 STRAIGHT and output 2 RIGHT. Direction 0, or any
	 * other value, sets both to NONE. loadAccessory reverses this mapping.
	 */
	private void updateTurnoutValues(int idx, boolean flipped) {
		int side1, side2;
		
		if(flipped) {
			side1 = (idx * 2 + 1);
			side2 = (idx * 2);
		} else {
			side1 = (idx * 2);
			side2 = (idx * 2 + 1);
		}
		
		if(turnoutDirs[idx] == 1) {
			switchValues[side1] = Accessory.Setting.STRAIGHT.getCode();
			switchValues[side2] = Accessory.Setting.LEFT.getCode();
		} else if(turnoutDirs[idx] == 2) {
			switchValues[side1] = Accessory.Setting.STRAIGHT.getCode();
			switchValues[side2] = Accessory.Setting.RIGHT.getCode();
		} else if(turnoutDirs[idx] == 3) {
			switchValues[side1] = Accessory.Setting.CROSS_V.getCode();
			switchValues[side2] = Accessory.Setting.CROSS_X.getCode();
		} else {
			switchValues[side1] = Accessory.Setting.NONE.getCode();
			switchValues[side2] = Accessory.Setting.NONE.getCode();
		}
	}
	
	/**
	 * Posts a turnout preview 50 ms later, drawn only once the row has a width and made 40 dp
	 * narrower than the row. Directions 1 to 3 map to the left, right or cross type and state;
	 * direction 0 leaves that pair's entries null. A panel press flips the pair and redraws.
	 */
	private void scheduleTurnoutView() {
		if(turnoutDirs == null || turnoutFlipped == null) {
			return;
		}
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(turnoutViewRow.isShown() && turnoutViewRow.getWidth() > 0) {
					int width = (turnoutViewRow.getWidth() - (int) displayUtil.dpToPx(40.0F));
					PanelBuilder.TurnoutType turnoutTypes[] = new PanelBuilder.TurnoutType[4];
					PanelBuilder.TurnoutState turnoutStates[] = new PanelBuilder.TurnoutState[4];
					boolean flippedTurnouts[] = new boolean[4];

					for(int i = 0;i < 4;i++) {
						if(turnoutDirs[i] == 1) {
							turnoutTypes[i] = PanelBuilder.TurnoutType.LEFT;
							turnoutStates[i] = PanelBuilder.TurnoutState.LEFT;
						} else if(turnoutDirs[i] == 2) {
							turnoutTypes[i] = PanelBuilder.TurnoutType.RIGHT;
							turnoutStates[i] = PanelBuilder.TurnoutState.RIGHT;
						} else if(turnoutDirs[i] == 3) {
							turnoutTypes[i] = PanelBuilder.TurnoutType.CROSS;
							turnoutStates[i] = PanelBuilder.TurnoutState.CROSS_X;
						}
						flippedTurnouts[i] = turnoutFlipped[i];
					}
					
					if(panel != null) {
						panel.setClickListener(new PanelBuilder.OnButtonPressedListener() {
							@Override
							public void onPressed(int index) {
								turnoutFlipped[index] = !turnoutFlipped[index];
								
								scheduleTurnoutView();
								updateTurnoutValues(index, turnoutFlipped[index]);
							}
						});
						panel.drawTurnoutRow(accessoryAddress, 4, turnoutTypes, flippedTurnouts, turnoutStates, width, true);
					}
				}
			}
		}, 50);
	}
	
	/**
	 * Uses the same posting and mode matching as scheduleOnOffView, but the house preview gets two
	 * thirds of the row (for example, 900 px gives 600), and the SW4 flag does not change the
	 * width.
	 */
	private void scheduleHouseView() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(turnoutViewRow.isShown() && turnoutViewRow.getWidth() > 0) {
					int width = (int) (turnoutViewRow.getWidth() * (2f / 3f));
					boolean fourSwitches[] = new boolean[8];
					int currentAccType = typeSpinner.getSelectedItemPosition();
					Accessory.Mode shownAccType = Accessory.Mode.NONE;
					
					if(currentAccType != Accessory.Mode.TURNOUT.getByteCode()) {
						if(sw4Check.isChecked()) {
							currentAccType |= 0x10;
						}
					}
					
					if(currentAccType == Accessory.Mode.NONE.getByteCode()) {
						shownAccType = Accessory.Mode.NONE;
					} else if(currentAccType == Accessory.Mode.ON_OFF.getByteCode()) {
						shownAccType = Accessory.Mode.ON_OFF;
					} else if(currentAccType == Accessory.Mode.BUTTON.getByteCode()) {
						shownAccType = Accessory.Mode.BUTTON;
					} else if(currentAccType == Accessory.Mode.TIMED_BUTTON.getByteCode()) {
						shownAccType = Accessory.Mode.TIMED_BUTTON;
					} else if(currentAccType == Accessory.Mode.TURNOUT.getByteCode()) {
						shownAccType = Accessory.Mode.TURNOUT;
					} else if(currentAccType == Accessory.Mode.HOUSE.getByteCode()) {
						shownAccType = Accessory.Mode.HOUSE;
					} else if(currentAccType == Accessory.Mode.SW4_ON_OFF.getByteCode()) {
						shownAccType = Accessory.Mode.SW4_ON_OFF;
					} else if(currentAccType == Accessory.Mode.SW4_BUTTON.getByteCode()) {
						shownAccType = Accessory.Mode.SW4_BUTTON;
					} else if(currentAccType == Accessory.Mode.SW4_TIMED_BUTTON.getByteCode()) {
						shownAccType = Accessory.Mode.SW4_TIMED_BUTTON;
					} else if(currentAccType == Accessory.Mode.SW4_HOUSE.getByteCode()) {
						shownAccType = Accessory.Mode.SW4_HOUSE;
					}
					
					if(panel != null) {
						// This toggle listener redraws the house preview instead of the on/off
						// one.
						panel.setToggleListener(new PanelBuilder.OnToggleListener() {
							@Override
							public void onToggled(int index, boolean on) {
								int side1 = index * 2;
								int side2 = index * 2 + 1;
								int currentAccType = typeSpinner.getSelectedItemPosition();
								
								if(currentAccType != Accessory.Mode.TURNOUT.getByteCode() && !sw4Check.isChecked()) {
									side1 = index;
									side2 = index + 1;
								}
								
								// flip state
								switchStates[side1] = !switchStates[side1];
								if(currentAccType != Accessory.Mode.TURNOUT.getByteCode() && sw4Check.isChecked()) {
									switchStates[side2] = switchStates[side1];
								}
								
								scheduleHouseView();
							}
						});
						panel.buildHouseView(accessoryAddress, 8, switchValues, switchStates, fourSwitches, true, width, shownAccType, true);
					}
				}
			}
		}, 50);
	}

	/**
	 * Fills the form from an existing accessory; null leaves the defaults of a new one.
	 */
	private void loadAccessory(Accessory accessory) {
		// check parameters first
		if(accessory == null) {
			return;
		}
		
		nameEdit.setText(accessory.getName());
		addressEdit.setText("" + accessory.getNumber());
		
		int modeCode = accessory.getModeCode();
		// check if mode was set
		if(modeCode > 0) {
			// The low nibble of the mode code is the spinner position; a mode code of 0 leaves the
			// spinner where it is.
			typeSpinner.setSelection(accessory.getModeCode() & 0x0F);
		}
		// check if SW4 is configured
		sw4Check.setChecked((accessory.getModeByte() & 0xF0) == 0x10);
		
		for(int i = 0;i < 8;i++) {
			int setting = accessory.getSettingCodeForAddress(i);
			
			// Turnouts keep the raw setting code. Other types split it into bit 0 (value) and bit
			// 1 (state); for example, code 3 gives value 1 and state on.
			if(accessory.getCategory() == Accessory.Category.TURNOUT && modeCode == Accessory.Mode.TURNOUT.getByteCode()) {
				switchValues[i] = setting;
				switchStates[i] = false;
			} else {
				switchValues[i] = (setting & 0x01) == 0x01 ? 1 : 0;
				switchStates[i] = (setting & 0x02) == 0x02;
			}
		}
		
		// update categories
		switch (accessory.getCategory()) {
			case SIGNAL:
				categoryGroup.check(R.id.acc_category_signal);
				break;
			case LIGHT:
				categoryGroup.check(R.id.acc_category_light);
				break;
			case TURNOUT:
				categoryGroup.check(R.id.acc_category_turnout);
				break;
			case HOUSE:
				categoryGroup.check(R.id.acc_category_house);
				break;
			case OTHER:
				categoryGroup.check(R.id.acc_category_other);
				break;
			case NONE:
				categoryGroup.check(R.id.acc_category_all);
				break;
		}
		// the first type selection shows these outputs rather than resetting them
		shownType = typeSpinner.getSelectedItemPosition();

		// Each output pair is matched against the three direction patterns in both orders. The
		// reversed order marks the pair flipped, and any other pair becomes direction 0,
		// unflipped.
		if(accessory.getCategory() == Accessory.Category.TURNOUT && modeCode == Accessory.Mode.TURNOUT.getByteCode()) {
			// turnout
			for(int i = 0;i < 4;i++) {
				if(switchValues[i * 2] == Accessory.Setting.STRAIGHT.getCode() && switchValues[i * 2 + 1] == Accessory.Setting.LEFT.getCode()) {
					turnoutDirs[i] = 1;
					turnoutFlipped[i] = false;
				} else if(switchValues[i * 2] == Accessory.Setting.LEFT.getCode() && switchValues[i * 2 + 1] == Accessory.Setting.STRAIGHT.getCode()) {
					turnoutDirs[i] = 1;
					turnoutFlipped[i] = true;
				} else if(switchValues[i * 2] == Accessory.Setting.STRAIGHT.getCode() && switchValues[i * 2 + 1] == Accessory.Setting.RIGHT.getCode()) {
					turnoutDirs[i] = 2;
					turnoutFlipped[i] = false;
				} else if(switchValues[i * 2] == Accessory.Setting.RIGHT.getCode() && switchValues[i * 2 + 1] == Accessory.Setting.STRAIGHT.getCode()) {
					turnoutDirs[i] = 2;
					turnoutFlipped[i] = true;
				} else if(switchValues[i * 2] == Accessory.Setting.CROSS_V.getCode() && switchValues[i * 2 + 1] == Accessory.Setting.CROSS_X.getCode()) {
					turnoutDirs[i] = 3;
					turnoutFlipped[i] = false;
				} else if(switchValues[i * 2] == Accessory.Setting.CROSS_X.getCode() && switchValues[i * 2 + 1] == Accessory.Setting.CROSS_V.getCode()) {
					turnoutDirs[i] = 3;
					turnoutFlipped[i] = true;
				} else {
					turnoutDirs[i] = 0;
					turnoutFlipped[i] = false;
				}
			}
			
			turnoutRow.setVisibility(View.VISIBLE);
			turnoutViewRow.setVisibility(View.VISIBLE);
			scheduleTurnoutView();
			// A second preview, chosen by the current type, is posted after the turnout one.
			if(typeSpinner.getSelectedItemPosition() == Accessory.Mode.HOUSE.getByteCode()) {
				scheduleHouseView();
			} else {
				scheduleOnOffView();
			}
		}
	}
	
	/**
	 * Lists the four addresses behind the accessory number: number n covers 4n+1 to 4n+4, so 3
	 * gives 13, 14, 15 and 16. The lead text depends on whether the type is turnout.
	 */
	private void updateAddressLabel() {
		int addr = accessoryAddress * 4;
		String base = getString(typeSpinner.getSelectedItemId() == Accessory.Mode.TURNOUT.getByteCode() ? R.string.txtXnetZ21Addr_turnout : R.string.txtXnetZ21Addr_other);
		
		xnetAddressText.setText(base + " | " + (addr + 1) + " | " + (addr + 2) + " | " + (addr + 3) + " | " + (addr + 4) + " | ");
	}

	/**
	 * Maps the checked radio to a category. The all radio, and an unchecked group, fall to NONE.
	 * The save handler calls this only after confirming that a radio is checked.
	 */
	private Accessory.Category selectedCategory() {
		int radioButtonID = categoryGroup.getCheckedRadioButtonId();
		
		switch (radioButtonID) {
		case R.id.acc_category_signal:
			return Accessory.Category.SIGNAL;
		case R.id.acc_category_light:
			return Accessory.Category.LIGHT;
		case R.id.acc_category_turnout:
			return Accessory.Category.TURNOUT;
		case R.id.acc_category_house:
			return Accessory.Category.HOUSE;
		case R.id.acc_category_other:
			return Accessory.Category.OTHER;
		default:
			// "ALL"
			return Accessory.Category.NONE;
		}
	}
}
