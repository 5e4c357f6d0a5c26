/*
 * Lets the user create or edit one automation (a Macro), made of sensor conditions and a list of
 * commands, and saves it either into the local switch list or by sending it over the session.
 * onCreate builds the form and, when the intent carries an "acId" extra, works on a Macro built
 * from the stored one in editing mode. refreshConditionViews and refreshControlViews rebuild the
 * condition buttons and command tiles from the automation field after every change. Tapping a tile
 * opens a popup (showConditionPopup or showControlPopup) whose handlers change the automation,
 * dismiss the popup and trigger the matching refresh. onSaveClicked validates the form, prunes
 * commands, stores or sends the result and closes the screen.
 */
package com.tcs.app;

import app.core.Accessory;
import app.core.Locomotive;
import app.core.Macro;
import app.core.Macro.Command;
import app.core.Macro.Item;
import app.core.Sensor;
import app.core.Sensor.SensorType;
import app.core.TcsManager;
import app.core.TcsProtocol;

import app.ui.AppSettings;
import app.ui.AppState;
import app.ui.DeviceHolder;
import app.ui.SensorListAdapter;
import app.ui.ShowOptionListener;
import app.ui.ThrottleState;
import app.ui.TrainItemView;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class ActivityNewAutoControl extends AppCompatActivity
{
	/**
	 * True only when onCreate found an "acId" extra. It selects replace rather than add on save
	 * and keeps the existing enabled flag.
	 */
	private boolean editing = false;
	private LinearLayout runAfterLayout;
	private LinearLayout timerLayout;
	private LinearLayout timerControlLayout;
	private LinearLayout conditionsLayout;
	private LinearLayout controlsLayout;
	private HorizontalScrollView conditionsScroll;
	private Spinner conditionTypeSpinner;
	Activity activity = null;
	/**
	 * Used only to convert dp sizes into pixels for icons, margins and widths.
	 */
	AppSettings dpConverter = null;

	/**
	 * The automation under edit. It starts blank for a new entry and is replaced in onCreate by a
	 * Macro built from the stored one when editing.
	 */
	Macro automation = new Macro(0, "", false, 0);

	/**
	 * Last sensor bus chosen in the condition popup. It persists between popups, so the next popup
	 * opens filtered on the same bus type.
	 */
	private SensorType sensorType = SensorType.SENSOR_TYPE_S88;

	/**
	 * Command kind shown in the control popup: 1 train, 2 accessory, 3 automation, 4 delay. A new
	 * command opens on whichever kind was used last, starting with accessories.
	 */
	private int controlType = 2;

	/**
	 * Fills the popup list with one row per locomotive and empties the switch area below it, so
	 * rows from a previously chosen kind never stay visible.
	 */
	private void populateTrainControls(PopupWindow window, View view, Command command, int position)
	{
		LinearLayout trainsLayout = view.findViewById(R.id.listControls);
		RelativeLayout layout = view.findViewById(R.id.layoutAccSwitches);
		trainsLayout.removeAllViews();
		layout.removeAllViews();

		for (int i = 0; i < TcsManager.getTrains().size(); i++)
		{
			Locomotive loco = TcsManager.getTrains().get(i);
			com.tcs.app.TrainItemView trainView = new com.tcs.app.TrainItemView(this.activity, TcsManager.getTrains().get(i), TcsManager.getTrains().get(i).getName(), TcsManager.getTrains().get(i).getNumber(), TcsManager.getTrains().get(i).getLocoType());
			trainsLayout.addView(trainView);
			trainView.setMyId(i);
			trainView.setChangedListener(checkedRow -> onLocomotiveChecked(layout, command, window, loco, checkedRow));
			// A ThrottleState is created on demand and kept as the locomotive's user data, so
			// later state replies can reach the row built here, which replaces any earlier row.
			ThrottleState state = (ThrottleState) loco.getUserData();
			if (state == null)
			{
				state = new ThrottleState();
				loco.setUserData(state);
			}
			state.setTrain(trainView);
			// Images are decoded only while photos are shown. Otherwise rows show no
			// picture.
			if (TcsManager.isShowPhotos())
			{
				if (loco.getImage() != null)
				{
					Bitmap image = BitmapFactory.decodeByteArray(loco.getImage(), 0, loco.getImage().length);
					state.getTrain().setImage(image);
				}
			}
		}
	}

	/**
	 * Runs when the control popup closes and unchecks whichever row opened it. The two null
	 * arguments of each call are skipped.
	 */
	private static void clearControlChecks(TrainView accessoryView, com.tcs.app.TrainItemView trainView, TrainItemView autoView)
	{
		if (accessoryView != null)
			accessoryView.setChecked(false);
		if (trainView != null)
			trainView.setChecked(false);
		if (autoView != null)
			autoView.setChecked(false);
	}

	/**
	 * Removes the command at this index, closes the popup and redraws the tiles so the remaining
	 * commands are shown at their shifted indexes.
	 */
	private void onControlRemoved(int position, PopupWindow window, View view)
	{
		automation.removeCommand(position);
		window.dismiss();
		refreshControlViews();
	}

	/**
	 * Maps the chosen radio button to a kind code and refills the popup list for that kind. An
	 * unknown id leaves controlType and the list unchanged.
	 */
	private void onControlTypeChanged(PopupWindow window, View view, Command command, int position, RadioGroup radioGroup, int checkedId)
	{
		if (checkedId == R.id.control_type_train)
		{
			controlType = 1;
			populateTrainControls(window, view, command, position);
		}
		else if (checkedId == R.id.control_type_acc)
		{
			controlType = 2;
			populateAccessoryControls(window, view, command, position);
		}
		else if (checkedId == R.id.control_type_autocontrol)
		{
			controlType = 3;
			populateAutomationControls(window, view, command, position);
		}
		else if (checkedId == R.id.control_type_delay)
		{
			controlType = 4;
			populateDelayControl(window, view, command, position);
		}
	}

	/**
	 * Fills the popup list with one row per accessory. Each row is stored in a DeviceHolder kept
	 * as the accessory's user data, created when missing, so later updates find the current row.
	 */
	private void populateAccessoryControls(PopupWindow window, View view, Command command, int position)
	{
		LinearLayout accessoriesLayout = view.findViewById(R.id.listControls);
		RelativeLayout layout = view.findViewById(R.id.layoutAccSwitches);
		accessoriesLayout.removeAllViews();
		layout.removeAllViews();

		for (int i = 0; i < TcsManager.getAccessories().size(); i++)
		{
			Accessory accessory = TcsManager.getAccessories().get(i);
			TrainView accessoryView = new TrainView(activity, accessory.getName(), accessory.getNumber(), accessory.getCategory());
			accessoriesLayout.addView(accessoryView);
			accessoryView.setMyId(i);
			accessoryView.setChangedListener(checkedView -> onAccessoryChecked(layout, command, window, accessory, checkedView));
			DeviceHolder holder = (DeviceHolder) accessory.getUserData();
			if (holder == null)
			{
				holder = new DeviceHolder();
				accessory.setUserData(holder);
			}
			holder.setView(accessoryView);
			if (TcsManager.isShowPhotos())
			{
				if (accessory.getData() != null)
				{
					Bitmap image = BitmapFactory.decodeByteArray(accessory.getData(), 0, accessory.getData().length);
					holder.getView().setImage(image);
				}
			}
		}
	}

	/**
	 * On check, registers an AutoControlAccessoryListener with the session and then asks the
	 * accessory to refresh, so the reply reaches that listener and builds the slot switches.
	 * Unchecking only clears the switch area. The result is always true.
	 */
	private Boolean onAccessoryChecked(RelativeLayout layout, Command command, PopupWindow window, Accessory accessory, TrainView accessoryView)
	{
		if (accessoryView.isChecked())
		{
			// The switch area is given the layout width minus 40 dp.
			int width = layout.getMeasuredWidth() - (int) dpConverter.dpToPx(40);
			Accessory acc = TcsManager.getAccessories().get(accessoryView.getMyId());
			TcsManager.getSession().setAccessoryListener(new AutoControlAccessoryListener(this, layout, acc, width, command, window));
			accessory.notifyRefresh();
		}
		else
		{
			layout.removeAllViews();
		}
		return true;
	}

	/**
	 * Fills the popup list with one clickable row per stored automation, and choosing a row
	 * decides the command at once.
	 */
	private void populateAutomationControls(PopupWindow window, View view, Command command, int position)
	{
		LinearLayout automationLayout = view.findViewById(R.id.listControls);
		RelativeLayout layout = view.findViewById(R.id.layoutAccSwitches);
		automationLayout.removeAllViews();
		layout.removeAllViews();

		for (int i = 0; i < TcsManager.getSwitches().size(); i++)
		{
			final Macro macro = TcsManager.getSwitches().get(i);
			TrainItemView autoView = new TrainItemView(activity);
			autoView.setDrawable(R.drawable.play_icon);
			autoView.setName(macro.getName());
			autoView.setClicableOnly(true);
			automationLayout.addView(autoView);
			autoView.setOnClickListener(b -> onAutomationSelected(command, macro, window, b));
		}
	}

	/**
	 * An existing command is retargeted to the chosen macro's key, while the add tile (command
	 * null) appends a new macro command. Either way the tiles are redrawn before the popup closes.
	 */
	private void onAutomationSelected(Command command, Macro macro, PopupWindow window, View b)
	{
		if (command != null)
		{
			command.setAddress(macro.getKey());
			command.setMacroCommand(false);
		}
		else
		{
			automation.addMacroCommand(macro.getKey(), false);
		}
		refreshControlViews();
		window.dismiss();
	}

	/**
	 * Delay editor. InputType.TYPE_CLASS_PHONE gives a numeric pad. The key
	 * listener then limits entry to digits, so the value is never negative.
	 */
	private void populateDelayControl(PopupWindow window, View view, Command command, int position)
	{
		LinearLayout delayLayout = view.findViewById(R.id.listControls);
		RelativeLayout layout = view.findViewById(R.id.layoutAccSwitches);
		delayLayout.removeAllViews();
		layout.removeAllViews();
		// Builds one row holding a label, a four-character number field and an OK button. For an
		// existing command the field is prefilled from command.index.
		LinearLayout delayRow = new LinearLayout(activity);
		delayRow.setBackgroundResource(R.drawable.custom_layout);
		TextView label = new TextView(activity);
		label.setText(R.string.autocontrol_type_delay);
		EditText delayEditText = new EditText(activity);
		delayEditText.setEms(4);
		delayEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		delayEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		if (command != null)
			delayEditText.setText("" + command.index);
		Button okButton = new Button(activity);
		okButton.setBackgroundResource(R.drawable.custom_layout);
		okButton.setText(R.string.warning_ok);
		okButton.setOnClickListener(b -> onDelayConfirmed(delayEditText, command, window, b));
		delayRow.addView(label);
		delayRow.addView(delayEditText);
		delayRow.addView(okButton);
		delayLayout.addView(delayRow);
	}

	/**
	 * Empty text changes nothing, but the tiles are still redrawn and the popup still closes. With
	 * "15", an existing command becomes a 15 wait; otherwise a new wait command is appended.
	 */
	private void onDelayConfirmed(EditText delayEditText, Command command, PopupWindow window, @SuppressWarnings("unused") View b)
	{
		String delayText = delayEditText.getText().toString();
		if (!delayText.isEmpty())
		{
			int delay = Integer.parseInt(delayText);
			if (command != null)
			{
				command.setWaitCommand(delay);
			}
			else
			{
				automation.addWaitCommand(delay);
			}
		}
		refreshControlViews();
		window.dismiss();
	}

	/**
	 * Same pattern as onAccessoryChecked: the session's train listener is set before requestState,
	 * so the state reply fills the switch area at the full layout width.
	 */
	private Boolean onLocomotiveChecked(RelativeLayout layout, Command command, PopupWindow window, Locomotive loco, com.tcs.app.TrainItemView trainView)
	{
		if (trainView.isChecked())
		{
			int width = layout.getMeasuredWidth();
			// Row ids equal list indexes from populateTrainControls, so this is the same
			// locomotive as loco.
			Locomotive locomotive = TcsManager.getTrains().get(trainView.getMyId());
			TcsManager.getSession().setTrainListener(new AutoControlLocomotiveListener(this, width, layout, command, locomotive, window));
			loco.requestState();
		}
		else
		{
			layout.removeAllViews();
		}
		return true;
	}

	private void onCancelClicked(View b)
	{
		// Detached so sensor events no longer edit the automation of a closed screen.
		if (AppState.getController() != null)
			AppState.getController().setControlListener(null);
		ActivityNewAutoControl.this.finish();
	}

	/**
	 * Checks run in order and the first failing one marks its field and returns, leaving the
	 * screen open and nothing saved.
	 */
	private void onSaveClicked(EditText editTextName, EditText editTextGroup, EditText editTextInterval, EditText editTextOffset, Switch randomSwitch, View view)
	{
		String name = editTextName.getText().toString();
		String group = editTextGroup.getText().toString();
		if (name.isEmpty())
		{
			editTextName.setError(getString(R.string.errorNoName));
			return;
		}
		// A group is stored as a prefix: group "Yard" with name "Lights" becomes "Yard:Lights".
		if (!group.isEmpty())
			name = group + ":" + name;
		automation.setName(name);
		// Spinner position 3 is the timer condition, and it needs an interval above zero. For
		// other positions an offset is stored only when one is typed, so an empty field keeps the
		// previous offset.
		if (conditionTypeSpinner.getSelectedItemPosition() == 3)
		{
			String editInterval = editTextInterval.getText().toString();
			if (editInterval.isEmpty())
			{
				editTextInterval.setError(getString(R.string.errorNoTime));
				return;
			}
			int interval = Integer.parseInt(editInterval);
			if (interval == 0)
			{
				editTextInterval.setError(getString(R.string.errorNoTime));
				return;
			}
			automation.setInterval(interval);
		}
		else
		{
			String editOffset = editTextOffset.getText().toString();
			if (!editOffset.isEmpty())
			{
				int offset = Integer.parseInt(editOffset);
				automation.setOffset(offset);
			}
		}
		// only a run-after condition (position 4) keeps the key the run-after spinner stored
		if (conditionTypeSpinner.getSelectedItemPosition() != 4)
			automation.setRepeatCount(0);
		// The random switch's state is stored as the automation's active flag.
		boolean random = randomSwitch.isChecked();
		automation.setActive(random);
		// A new automation starts enabled, while an edit keeps whatever enabled flag it already
		// had.
		if (!editing)
		{
			automation.setEnabled(true);
		}

		// drop commands whose target no longer exists
		int size = automation.getCommands().size();
		// After a removal, size and i both step back so the element shifted into slot i is checked
		// next. Example: with [A, B, C] and B's target gone, i=1 removes B, then i returns to 1
		// and checks C.
		for (int i = 0; i < size; i++)
		{
			Command command = automation.getCommands().get(i);
			if (command.isMacroCommand())
			{
				Macro macro = TcsManager.getSwitch(command.getAddress());
				if (macro == null)
				{
					automation.getCommands().remove(i);
					size--;
					i--;
				}
			}
			else if (command.isTrainCommand())
			{
				Locomotive loco = TcsManager.getTrainByAddress(command.getAddress());
				if (loco == null)
				{
					automation.getCommands().remove(i);
					size--;
					i--;
				}
			}
			else if (command.isSlotCommand())
			{
				Accessory accessory = TcsManager.getAccessory(command.getAddress());
				if (accessory == null)
				{
					automation.getCommands().remove(i);
					size--;
					i--;
				}
			}
		}
		// On the demo station the list is changed directly. An edit replaces the entry with the same
		// key in its current place; if no key matches, nothing is stored.
		if (TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isVersionCheckDisabled())
		{
			if (editing)
			{
				for (int i = 0; i < TcsManager.getSwitches().size(); i++)
				{
					Macro macro = TcsManager.getSwitches().get(i);
					if (macro.getKey() == automation.getKey())
					{
						TcsManager.getSwitches().set(i, automation);
						break;
					}
				}
			}
			else
			{
				TcsManager.getSwitches().add(automation);
			}
		}
		else
		{
			// Without a session nothing is sent, yet the screen still closes. After an add or
			// replace, the automation list is requested so the local list is refreshed from the
			// station.
			TcsProtocol session = TcsManager.getSession();
			if (session != null)
			{
				if (editing)
				{
					session.sendAutomationReplace(automation);
				}
				else
				{
					session.sendAutomationAdd(automation);
				}

				session.sendAutomationList();
			}
		}

		// Detached so sensor events no longer edit the automation of a closed screen.
		if (AppState.getController() != null)
			AppState.getController().setControlListener(null);
		ActivityNewAutoControl.this.finish();
	}

	/**
	 * The next four handlers only open the shared control popup and differ only in which row is
	 * passed, so that row is unchecked when the popup closes.
	 */
	private void onAccessoryControlClicked(TrainView accessoryView, Command command, int position, View b)
	{
		showControlPopup(accessoryView, null, null, b, command, position);
	}

	private void onLocomotiveControlClicked(com.tcs.app.TrainItemView trainView, Command command, int position, View b)
	{
		showControlPopup(null, trainView, null, b, command, position);
	}

	/**
	 * Stores the automation tile's switch state as the command's macro flag. The switch starts
	 * from command.held.
	 */
	private static void applyControlSwitch(Command command, CompoundButton compoundButton, boolean b)
	{
		command.setMacroCommand(b);
	}

	private void onAutomationControlClicked(TrainItemView autoView, Command command, int position, View b)
	{
		showControlPopup(null, null, autoView, b, command, position);
	}

	private void onDelayControlClicked(TrainItemView autoView, Command command, int position, View b)
	{
		showControlPopup(null, null, autoView, b, command, position);
	}

	private void onNewControlClicked(Command command, int position, View b)
	{
		showControlPopup(null, null, null, b, command, position);
	}

	/**
	 * Reads the group captured when the popup was built and updates sensorType, and the filter
	 * applies to the list at once. An id outside the three buses leaves the previous type.
	 */
	private void onSensorTypeChecked(RadioGroup radioGroup, SensorListAdapter sensorAdapter, RadioGroup group, int checkedId)
	{
		if (radioGroup.getCheckedRadioButtonId() == R.id.sensor_type_s88)
		{
			sensorType = SensorType.SENSOR_TYPE_S88;
		}
		else if (radioGroup.getCheckedRadioButtonId() == R.id.sensor_type_rsbus)
		{
			sensorType = SensorType.SENSOR_TYPE_RSBUS;
		}
		else if (radioGroup.getCheckedRadioButtonId() == R.id.sensor_type_railcom)
		{
			sensorType = SensorType.SENSOR_TYPE_RAILCOM;
		}
		sensorAdapter.filterByType(sensorType);
	}

	/**
	 * i indexes the filtered adapter, so the sensor is taken from the adapter and not from the
	 * full sensor list. The condition state comes from the popup's switch.
	 */
	private void onSensorSelected(SensorListAdapter sensorAdapter, int position, Switch swConditionTrue, PopupWindow window, AdapterView<?> adapterView, View view, int i, long l)
	{
		Sensor sensor = sensorAdapter.getItem(i);
		automation.setItem(position, sensor, swConditionTrue.isChecked());
		window.dismiss();
		refreshConditionViews();
	}

	/**
	 * On the "add" tile (sensor null) there is no condition to change yet. There the switch only
	 * sets the state used when a sensor is picked.
	 */
	private void onSensorSwitchChanged(Sensor sensor, int position, PopupWindow window, CompoundButton compoundButton, boolean b)
	{
		if (sensor == null)
			return;
		automation.setItemState(position, b);
		window.dismiss();
		refreshConditionViews();
	}

	private void onConditionRemoved(int position, PopupWindow window, View b)
	{
		automation.removeItem(position);
		window.dismiss();
		refreshConditionViews();
	}

	/**
	 * The popup is focusable and outside touchable, with a background drawable, so a touch outside
	 * closes it. The remove button is disabled on the add tile because there is nothing to remove.
	 */
	private void showConditionPopup(Sensor sensor, boolean state, int position, View view)
	{
		LayoutInflater layoutInflater = this.activity.getLayoutInflater();
		View sensorView = layoutInflater.inflate(R.layout.popup_autocontrol_condition, null);
		final PopupWindow window = new PopupWindow(sensorView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setOutsideTouchable(true);
		window.setBackgroundDrawable(new BitmapDrawable());
		window.showAsDropDown(view);

		ListView listSensors = sensorView.findViewById(R.id.listSensors);
		RadioGroup sensorTypeGroup = sensorView.findViewById(R.id.sensor_type);
		final Switch swConditionTrue = sensorView.findViewById(R.id.swConditionTrue);
		Button btnCondDel = sensorView.findViewById(R.id.btnRemove);
		if (sensor == null)
		{
			btnCondDel.setEnabled(false);
		}
		swConditionTrue.setTrackResource(R.drawable.custom_switch_track);
		swConditionTrue.setThumbResource(R.drawable.custom_switch_thumb);
		swConditionTrue.setChecked(state);
		int iconSize = (int) dpConverter.dpToPx(40);
		int iconMargin = (int) dpConverter.dpToPx(5);
		Drawable drawable;
		if ((drawable = ContextCompat.getDrawable(activity, R.drawable.trash)) != null)
		{
			drawable.setBounds(iconMargin, 0, iconMargin + iconSize, iconSize);
			btnCondDel.setCompoundDrawables(drawable, null, null, null);
		}
		// The radio button is checked before the change listener is attached, so opening the popup
		// does not run onSensorTypeChecked.
		final SensorListAdapter sensorAdapter = new SensorListAdapter(ActivityNewAutoControl.this, R.layout.list_sensors, TcsManager.getSensors());
		sensorAdapter.filterByType(sensorType);
		listSensors.setAdapter(sensorAdapter);
		if (this.sensorType == SensorType.SENSOR_TYPE_S88)
		{
			sensorTypeGroup.check(R.id.sensor_type_s88);
		}
		else if (this.sensorType == SensorType.SENSOR_TYPE_RSBUS)
		{
			sensorTypeGroup.check(R.id.sensor_type_rsbus);
		}
		else if (this.sensorType == SensorType.SENSOR_TYPE_RAILCOM)
		{
			sensorTypeGroup.check(R.id.sensor_type_railcom);
		}

		sensorTypeGroup.setOnCheckedChangeListener((radioGroup, i) -> onSensorTypeChecked(sensorTypeGroup, sensorAdapter, radioGroup, i));

		listSensors.setOnItemClickListener((adapterView, view1, i, l) -> onSensorSelected(sensorAdapter, position, swConditionTrue, window, adapterView, view1, i, l));

		swConditionTrue.setOnCheckedChangeListener((compoundButton, b) -> onSensorSwitchChanged(sensor, position, window, compoundButton, b));

		btnCondDel.setOnClickListener(b -> onConditionRemoved(position, window, b));
	}

	/**
	 * Sets a function command keyed by the toggled view's id.
	 */
	private static void applyControlSwitchId(Command command, CompoundButton compoundButton, boolean b)
	{
		command.setFunctionCommand(compoundButton.getId(), b);
	}

	/**
	 * When either slot address matches, both slots are inverted together. Example: slot0 at 5 on
	 * and slot1 at 6 off, tapping 5 gives slot0 off and slot1 on. With no match the slots stay,
	 * but the view is still rebound.
	 */
	private void onAccessoryControlChanged(Command command, TrainView accessoryView, int address, boolean b)
	{
		Accessory.OutputSlot slot1 = command.getSlot(0);
		Accessory.OutputSlot slot2 = command.getSlot(1);
		if (slot1.getAddress() == address)
		{
			command.setSlot(0, address, !slot1.getState());
			command.setSlot(1, slot2.getAddress(), !slot2.getState());
		}
		else if (slot2.getAddress() == address)
		{
			command.setSlot(1, address, !slot2.getState());
			command.setSlot(0, slot1.getAddress(), !slot1.getState());
		}
		bindAccessoryView(accessoryView, command);
	}

	/**
	 * Same flip as onAccessoryControlChanged, for a tap that carries no state.
	 */
	private void onAccessoryControlSelected(Command command, TrainView accessoryView, int address)
	{
		Accessory.OutputSlot slot1 = command.getSlot(0);
		Accessory.OutputSlot slot2 = command.getSlot(1);
		if (slot1.getAddress() == address)
		{
			command.setSlot(0, address, !slot1.getState());
			command.setSlot(1, slot2.getAddress(), !slot2.getState());
		}
		else if (slot2.getAddress() == address)
		{
			command.setSlot(1, address, !slot2.getState());
			command.setSlot(0, slot1.getAddress(), !slot1.getState());
		}
		bindAccessoryView(accessoryView, command);
	}

	/**
	 * Stores the pressed speed button id in value and its flag, then rebuilds the row's controls
	 * from those fields.
	 */
	private void onLocomotiveControlChanged(Command command, com.tcs.app.TrainItemView trainView, int btnId, boolean b)
	{
		command.value = btnId;
		command.flag = b;
		bindLocomotiveView(trainView, command);
	}

	/**
	 * The spinner position decides which panels show: 1 or 2 show the sensor conditions, 3 the
	 * timer, 4 the run-after choice, and any other position hides all three. The same position is
	 * saved as the automation's priority.
	 */
	private void refreshConditionViews()
	{
		int selectedItemPosition = conditionTypeSpinner.getSelectedItemPosition();
		if (selectedItemPosition == 1 || selectedItemPosition == 2)
		{
			runAfterLayout.setVisibility(View.GONE);
			timerLayout.setVisibility(View.GONE);
			conditionsScroll.setVisibility(View.VISIBLE);
			timerControlLayout.setVisibility(View.VISIBLE);
		}
		else if (selectedItemPosition == 3)
		{
			runAfterLayout.setVisibility(View.GONE);
			conditionsScroll.setVisibility(View.GONE);
			timerLayout.setVisibility(View.VISIBLE);
			timerControlLayout.setVisibility(View.GONE);
		}
		else if (selectedItemPosition == 4)
		{
			runAfterLayout.setVisibility(View.VISIBLE);
			conditionsScroll.setVisibility(View.GONE);
			timerLayout.setVisibility(View.GONE);
			timerControlLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			runAfterLayout.setVisibility(View.GONE);
			timerLayout.setVisibility(View.GONE);
			conditionsScroll.setVisibility(View.GONE);
			timerControlLayout.setVisibility(View.VISIBLE);
		}
		automation.setPriority(selectedItemPosition);
		conditionsLayout.removeAllViews();
		final int size = automation.getItems().size();
		for (int i = 0; i < size; i++)
		{
			Item item = automation.getItems().get(i);
			if (item != null)
			{
				addConditionView(item.getAddress(), automation.getPriority(), item.getState(), i);
			}
		}
		// Each refresh installs a new controller listener that captures this refresh's position
		// and item count, so a sensor event is compared against the conditions as they were at
		// that moment.
		TcsController activity = AppState.getController();
		if (activity != null)
		{
			activity.setControlListener(new TcsController.ControlListener()
			{
				@Override
				public void onControlChanged()
				{
				}

				@Override
				public void onControlUpdate(Sensor sensor, boolean state)
				{
					// a sensor event adds that sensor as a condition, unless it is already listed
					if (selectedItemPosition == 1 || selectedItemPosition == 2)
					{
						for (int i = 0; i < size; i++)
						{
							Item item = automation.getItems().get(i);
							if (item != null)
							{
								if (item.getAddress() != null && item.getAddress().getSensorId() == sensor.getSensorId())
									return;
							}
						}
						// The item is added on the UI thread, because the refresh that follows
						// rebuilds views.
						ActivityNewAutoControl.this.activity.runOnUiThread(() -> {
							automation.addItem(sensor, sensor.getActive());
							refreshConditionViews();
						});
					}
				}
			});
		}
		// At most five condition buttons are drawn, and the add tile appears only while there are
		// fewer than five. It passes position 5, for example after items 0, 1 and 2.
		if (size < 5)
		{
			addConditionView(null, 0, false, 5);
		}
	}

	/**
	 * Each command gets a tile matching its kind. A macro command whose macro is no longer stored,
	 * and any command that is neither slot, train, macro nor wait, add no tile.
	 */
	private void addControlView(Command command, int position)
	{
		View.OnClickListener clickListener;
		View view;
		if (command != null)
		{
			if (command.isSlotCommand() && command.accessory != null)
			{
				final TrainView accessoryView = new TrainView(getBaseContext(), command.accessory.getName(), command.accessory.getNumber(), command.accessory.getCategory());
				view = accessoryView;
				bindAccessoryView(accessoryView, command);
				clickListener = b -> onAccessoryControlClicked(accessoryView, command, position, b);
			}
			else if (command.isTrainCommand() && command.train != null)
			{
				final com.tcs.app.TrainItemView trainView = new com.tcs.app.TrainItemView(getBaseContext(), command.train, command.train.getName(), command.train.getNumber(), command.train.getLocoType());
				view = trainView;
				bindLocomotiveView(trainView, command);
				clickListener = b -> onLocomotiveControlClicked(trainView, command, position, b);
			}
			else if (command.isMacroCommand())
			{
				Macro macro = TcsManager.getSwitch(command.getAddress());
				if (macro != null)
				{
					final TrainItemView autoView = new TrainItemView(this.activity);
					// Macro tiles are added inside this branch and then return, so the shared
					// click and add steps at the end are skipped for them.
					autoView.addSwitch(activity, command.held, (compoundButton, b) -> applyControlSwitch(command, compoundButton, b));
					autoView.setDrawable(R.drawable.play_icon);
					autoView.setName(macro.getName());
					autoView.setClicableOnly(true);
					autoView.setOnClickListener(b -> onAutomationControlClicked(autoView, command, position, b));
					controlsLayout.addView(autoView);
				}
				return;
			}
			else if (!command.isWaitCommand())
			{
				return;
			}
			else
			{
				final TrainItemView autoView = new TrainItemView(this.activity);
				view = autoView;
				autoView.setIconPadded(R.drawable.delay, 10);
				autoView.setName(getString(R.string.autocontrol_type_delay));
				// The delay tile shows command.index followed by " s", for example "15 s".
				autoView.setAddress("" + command.index + " s");
				autoView.setClicableOnly(true);
				clickListener = b -> onDelayControlClicked(autoView, command, position, b);
			}
		}
		else
		{
			// A null command produces the empty add tile. refreshControlViews passes position 10
			// for it.
			view = new com.tcs.app.TrainItemView(getBaseContext());
			clickListener = b -> onNewControlClicked(command, position, b);
		}
		view.setOnClickListener(clickListener);
		controlsLayout.addView(view);
	}

	/**
	 * Static entry that lets code outside this class, given an instance, drive the private
	 * type-change handler of an open control popup.
	 */
	public static void dispatchControlType(ActivityNewAutoControl control, PopupWindow window, View view, Command command, int position, RadioGroup radioGroup, int checkedId)
	{
		control.onControlTypeChanged(window, view, command, position, radioGroup, checkedId);
	}

	/**
	 * Returns early while controlsLayout is null. The accessory listener in onCreate is registered
	 * before the layouts are looked up, so its refresh can come first.
	 */
	final void refreshControlViews()
	{
		final int size;
		if (controlsLayout == null)
			return;
		controlsLayout.removeAllViews();
		size = automation.getCommands().size();
		for (int i = 0; i < size; i++)
		{
			final Command command = automation.getCommands().get(i);
			if (command != null)
			{
				addControlView(command, i);
			}
		}
		// The add tile is shown only while there are fewer than ten commands.
		if (size < 10)
		{
			addControlView(null, 10);
		}
	}

	/**
	 * Draws one 130 by 35 dp button. A null sensor gives the grey add tile with a plus icon at 55
	 * dp. Otherwise the label reads like "S88 #12 == 1".
	 */
	private void addConditionView(final Sensor sensor, final int priority, final boolean state, final int position)
	{
		int width = (int) dpConverter.dpToPx(130);
		int height = (int) dpConverter.dpToPx(35);
		int margin = (int) dpConverter.dpToPx(5);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.setMargins(0, 0, margin, 0);

		Button button = new Button(getBaseContext());
		button.setLayoutParams(params);
		button.setPadding(0, 0, 0, 0);
		button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

		if (sensor == null)
		{

			button.setBackgroundResource(R.drawable.custom_layout_gray);
			int iconSize = (int) dpConverter.dpToPx(20);
			Drawable icon = ContextCompat.getDrawable(getBaseContext(), R.drawable.plus);
			Drawable iconScaled = (new ScaleDrawable(icon, 0, iconSize, iconSize)).getDrawable();
			int iconLeft = (int) dpConverter.dpToPx(55);
			if (iconScaled != null)
			{
				iconScaled.setBounds(iconLeft, 0, iconLeft + iconSize, iconSize);
				button.setCompoundDrawables(iconScaled, null, null, null);
			}
		}
		else
		{
			button.setBackgroundResource(R.drawable.custom_layout);
			// The edge icon appears for priority 2 or on the first condition, rising when state is
			// true and falling otherwise.
			if (priority == 2 || position == 0)
			{
				int iconLeft = (int) dpConverter.dpToPx(15);
				int iconSize = (int) dpConverter.dpToPx(12);
				Drawable edge = ContextCompat.getDrawable(getBaseContext(), state ? R.drawable.rising_edge : R.drawable.falling_edge);
				Drawable edgeScaled = (new ScaleDrawable(edge, 0, iconSize, iconSize)).getDrawable();
				if (edgeScaled != null)
				{
					edgeScaled.setBounds(iconLeft, 0, iconLeft + iconSize, iconSize);
					button.setCompoundDrawables(edgeScaled, null, null, null);
				}
			}
			button.setText("" + sensor.getType().getLabel() + " #" + sensor.getSensorId() + " == " + (state ? "1" : "0") + "");
		}
		button.setOnClickListener(view -> showConditionPopup(sensor, state, position, view));
		conditionsLayout.addView(button);
	}

	/**
	 * The accessory row gets two callbacks: one for a switch that reports a state and one for a
	 * plain tap. Both invert the command's slot pair.
	 */
	private void bindAccessoryView(final TrainView accessoryView, final Command command)
	{

		accessoryView.bindControls(command.accessory, command.slots, activity, (slot, isOn) -> onAccessoryControlChanged(command, accessoryView, slot, isOn), slot -> onAccessoryControlSelected(command, accessoryView, slot));
	}

	/**
	 * Type 1 commands get speed controls built from value and flag, type 2 get a toggle built from
	 * amount and inverted. Any other type adds no controls.
	 */
	private void bindLocomotiveView(final com.tcs.app.TrainItemView trainView, final Command command)
	{
		if (command == null)
			return;
		if (command.getType() == 1)
		{
			trainView.addSpeedControls(activity, command.value, command.isFlag(), (btnId, inverted) -> onLocomotiveControlChanged(command, trainView, btnId, inverted));
		}
		else if (command.getType() == 2)
		{
			trainView.addToggleButton(activity, command.amount, command.inverted, (compoundButton, b) -> applyControlSwitchId(command, compoundButton, b));
		}
	}

	/**
	 * For an existing command the popup opens on that command's kind, while the add tile opens on
	 * the last used kind. Dismissing always unchecks the originating row.
	 */
	private void showControlPopup(final TrainView accessoryView, final com.tcs.app.TrainItemView trainView, final TrainItemView autoView, final View view, final Command command, final int position)
	{
		LayoutInflater layoutInflater = this.activity.getLayoutInflater();
		View controlView = layoutInflater.inflate(R.layout.popup_autocontrol_control, null);
		final PopupWindow controlSettings = new PopupWindow(controlView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		controlSettings.setOutsideTouchable(true);
		controlSettings.setBackgroundDrawable(new BitmapDrawable());
		controlSettings.showAsDropDown(view);
		controlSettings.setOnDismissListener(() -> clearControlChecks(accessoryView, trainView, autoView));
		Button btnRemControl = controlView.findViewById(R.id.btnRemove);
		int iconSize = (int) dpConverter.dpToPx(40);
		int iconMargin = (int) dpConverter.dpToPx(5);
		Drawable drawable;
		if ((drawable = ContextCompat.getDrawable(activity, R.drawable.trash)) != null)
		{
			drawable.setBounds(iconMargin, 0, iconMargin + iconSize, iconSize);
			btnRemControl.setCompoundDrawables(drawable, null, null, null);
		}
		if (command == null)
		{
			btnRemControl.setEnabled(false);
		}
		btnRemControl.setOnClickListener(b -> onControlRemoved(position, controlSettings, b));
		if (command != null)
		{
			controlType = command.getKind();
		}
		RadioGroup controlTypeGroup = controlView.findViewById(R.id.control_type);
		if (controlType == 1)
		{
			controlTypeGroup.check(R.id.control_type_train);
		}
		else if (controlType == 2)
		{
			controlTypeGroup.check(R.id.control_type_acc);
		}
		else if (controlType == 3)
		{
			controlTypeGroup.check(R.id.control_type_autocontrol);
		}
		else if (controlType == 4)
		{
			controlTypeGroup.check(R.id.control_type_delay);
		}
		// The listener is attached after the initial check, so the first fill comes from the
		// explicit branch below rather than from the listener. If no kind is checked, the list
		// stays empty.
		controlTypeGroup.setOnCheckedChangeListener(new ShowOptionListener(this, controlSettings, controlView, command, position));
		if (controlTypeGroup.getCheckedRadioButtonId() == R.id.control_type_train)
		{
			controlType = 1;
			populateTrainControls(controlSettings, controlView, command, position);
		}
		else if (controlTypeGroup.getCheckedRadioButtonId() == R.id.control_type_acc)
		{
			controlType = 2;
			populateAccessoryControls(controlSettings, controlView, command, position);
		}
		else if (controlTypeGroup.getCheckedRadioButtonId() == R.id.control_type_autocontrol)
		{
			controlType = 3;
			populateAutomationControls(controlSettings, controlView, command, position);
		}
		else if (controlTypeGroup.getCheckedRadioButtonId() == R.id.control_type_delay)
		{
			controlType = 4;
			populateDelayControl(controlSettings, controlView, command, position);
		}
	}

	/**
	 * The layout must be set before any findViewById. In editing mode the session's accessory
	 * listener refreshes the command tiles on each accessory init, and each command's accessory is
	 * asked to refresh so those callbacks arrive.
	 */
	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_new_autocontrol);
		activity = this;
		dpConverter = new AppSettings(this);
		Bundle extras = getIntent().getExtras();
		Macro storedAutomation = null;
		if (extras != null)
		{
			storedAutomation = TcsManager.getSwitch(extras.getInt("acId"));
			editing = true;
			TcsManager.getSession().setAccessoryListener(new TcsProtocol.AccessoryListener()
			{
				@Override
				public void onAccessoryRemoved(int addr)
				{
				}

				@Override
				public void onAccessoryAdded(Accessory command)
				{
				}

				@Override
				public void onAccessoryAdd(byte addr)
				{
				}

				@Override
				public void onAccessoryDel(byte addr)
				{
				}

				@Override
				public void onAccessoryEvent(int addr)
				{
				}

				@Override
				public void onAccessoryChanged(Accessory command)
				{
				}

				@Override
				public void onAccessoryUpdated(Accessory command)
				{
				}

				@Override
				public void onAccessoryInit(Accessory command)
				{
					ActivityNewAutoControl.this.activity.runOnUiThread(this::refresh);
				}

				@Override
				public void onAccessoriesListed()
				{
				}

				private void refresh()
				{
					refreshControlViews();
				}
			});
			if (storedAutomation != null)
			{
				for (int i = 0; i < storedAutomation.getCommands().size(); i++)
				{
					if (storedAutomation.getCommands().get(i).accessory != null)
						storedAutomation.getCommands().get(i).accessory.notifyRefresh();
				}
			}
		}
		Button btnSave = findViewById(R.id.btnSave);
		Button btnCancel = findViewById(R.id.btnCanc);
		EditText editTextName = findViewById(R.id.editName);
		EditText editTextGroup = findViewById(R.id.editGroup);
		conditionTypeSpinner = findViewById(R.id.spinConditionType);
		conditionsScroll = findViewById(R.id.scrollConditions);
		conditionsLayout = findViewById(R.id.layoutConditions);
		timerLayout = findViewById(R.id.layoutTimer);
		runAfterLayout = findViewById(R.id.layoutRunAfter);
		timerControlLayout = findViewById(R.id.layoutTimer1);
		controlsLayout = findViewById(R.id.layoutControls);
		EditText editTextInterval = findViewById(R.id.editTimer);
		EditText editTextOffset = findViewById(R.id.editTimerControl);
		final Switch randomSwitch = findViewById(R.id.swControlRandom);
		final TableRow errorRow = findViewById(R.id.tableRowError);
		final Spinner runAfterSpinner = findViewById(R.id.spinRunAfter);
		randomSwitch.setTrackResource(R.drawable.custom_switch_track);
		randomSwitch.setThumbResource(R.drawable.custom_switch_thumb);
		errorRow.setVisibility(View.GONE);
		conditionsScroll.setVisibility(View.GONE);
		// The condition type spinner's positions are the codes used in refreshConditionViews and
		// onSaveClicked.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.default_spinner_item, getResources().getStringArray(R.array.conditionTypes));
		conditionTypeSpinner.setAdapter(adapter);
		final int size = TcsManager.getSwitches().size();
		// Run-after choices are the names of all stored automations, in list order, so a spinner
		// index is also a list index.
		final String[] choices = new String[size];
		for (int i = 0; i < TcsManager.getSwitches().size(); i++)
		{
			final Macro c = TcsManager.getSwitches().get(i);
			choices[i] = c.getName();
		}
		ArrayAdapter spinnerAdapter = new ArrayAdapter(this, R.layout.default_spinner_item, choices);
		runAfterSpinner.setAdapter(spinnerAdapter);
		runAfterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
				// Selecting a choice stores that automation's key through setRepeatCount.
				// onSaveClicked clears it unless the condition is run-after.
				if (i < TcsManager.getSwitches().size())
				{
					final Macro t = TcsManager.getSwitches().get(i);
					automation.setRepeatCount(t.getKey());
				}
			}

			public void onNothingSelected(AdapterView<?> adapterView)
			{
			}
		});
		int selected = 0;
		if (storedAutomation != null)
		{
			automation = new Macro(storedAutomation);
			editTextName.setText(automation.getShortName());
			editTextGroup.setText(automation.getGroup());
			editTextInterval.setText("" + automation.getInterval());
			editTextOffset.setText("" + automation.getOffset());
			randomSwitch.setChecked(automation.isActive());
			conditionTypeSpinner.setSelection(automation.getPriority());
		}
		// The stored run-after key is turned back into a spinner index by matching names, and the
		// first matching name wins. With no match the first entry stays selected.
		final Macro c = TcsManager.getSwitch(automation.getRepeatCount());
		if (c != null)
		{
			for (int i = 0; i < size; i++)
			{
				if (choices[i].equals(c.getName()))
				{
					selected = i;
					break;
				}
			}
		}
		runAfterSpinner.setSelection(selected);
		conditionTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
				refreshConditionViews();
			}

			public void onNothingSelected(AdapterView<?> adapterView)
			{
			}
		});
		// Both views are built once here so the form shows the current automation before any user
		// input.
		refreshConditionViews();
		refreshControlViews();
		btnCancel.setOnClickListener(this::onCancelClicked);
		btnSave.setOnClickListener(b -> onSaveClicked(editTextName, editTextGroup, editTextInterval, editTextOffset, randomSwitch, b));
	}
}
