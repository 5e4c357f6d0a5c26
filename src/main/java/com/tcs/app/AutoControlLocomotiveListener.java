/*
 * Listens to the session's train events for the new-automation screen. When the station reports
 * onTrainAccessory for a locomotive, it places a throttle view for that locomotive into the
 * popup's layout. The throttle's direction, speed and function callbacks become automation
 * commands. An existing Command is rewritten; otherwise a new command is appended to the screen's
 * automation. Speed and function choices refresh the command views and dismiss the popup, but a
 * direction tap does neither.
 */
package com.tcs.app;

import app.core.Locomotive;
import app.core.Macro.Command;
import app.core.TcsProtocol;

import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import app.ui.ThrottleState;
import app.ui.ToggleItemView;

// Shows the throttle of the chosen locomotive once the locomotive has been initialised.
class AutoControlLocomotiveListener
	implements TcsProtocol.TrainListener {
  private final int width;
  
  private final RelativeLayout layout;
  
  private final Command command;
  
  private final Locomotive selectedLoco;
  
  private final ActivityNewAutoControl control;
  
  private final PopupWindow window;
  
  AutoControlLocomotiveListener(ActivityNewAutoControl control, int width, RelativeLayout layout, Command command, Locomotive selectedLoco, PopupWindow window) {
    this.control = control;
    this.width = width;
    this.layout = layout;
    this.command = command;
    this.selectedLoco = selectedLoco;
    this.window = window;
  }
  
  public void onRelease() {}
  
  public void onImageAdded(byte add) {}
  
  public void onImageDeleted(byte add) {}
  
  public void onTrainAdded(int locoId) {}
  
  public void onAddSet() {}
  
  public void onDeinit() {}
  
  public void onTrainUpdated(Locomotive loco) {}
  
  /**
   * Only this event acts. The throttle is built on the UI thread.
   */
  public void onTrainAccessory(Locomotive loco) {
    // The throttle is built for the event's loco. All stored commands are addressed with the
    // locoId of selectedLoco, which was given to the constructor.
    this.control.activity.runOnUiThread(() -> addLocoControl(loco, this.width, this.layout, this.command, this.selectedLoco, this.window));
  }
  
  public void onTrainChanged(Locomotive loco) {}
  
  public void onTrainRemoved(int locoId) {}
  
  public void onTrainsListed() {}
  
  public void onTrainImageUpdated(Locomotive loco) {}
  
  public void onTrainInited(Locomotive loco) {}
  
  public void onRemoveSet() {}
  
  /**
   * The ThrottleState is absent for a locomotive never listed in the popup, so each use checks for
   * null.
   */
  private void addLocoControl(Locomotive loco, int width, RelativeLayout layout, Command command, Locomotive selectedLoco, PopupWindow window) {
    // When present, the state's train entry is marked as no longer waiting and as checked, and
    // setLoco links it to the new view.
    ThrottleState state = (ThrottleState)loco.getUserData();
    if (state != null)
      state.getTrain().setWait(false); 
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    if (state != null)
      state.getTrain().setChecked(true); 
    ToggleItemView view = new ToggleItemView(this.control.activity, loco, width, 0, true);
    view.setLayoutParams(params);
    layout.addView(view);
    if (state != null)
      state.setLoco(view); 
    // Each callback captures command, selectedLoco and window from this call, so all three
    // handlers act on the same command and the same popup.
    view.setOnbtnDirClickListener(b -> applyLocoDirection(command, selectedLoco, b));
    view
      .setOnSpeedChangedListener((value, isForward) -> applyLocoSpeed(command, selectedLoco, window, value, isForward));
    view
      .setOnFuncChangedListener((btnId, inverted) -> applyLocoFunction(command, selectedLoco, window, btnId, inverted));
  }
  
  /**
   * Only an existing command takes the direction. For a new command nothing is added and the popup
   * stays open.
   */
  private static void applyLocoDirection(Command command, Locomotive loco, boolean b) {
    // With a command, each tap resets its address to the chosen loco's id before setting the
    // direction.
    if (command != null) {
      command.setAddress(loco.getLocoId());
      command.setDirectionCommand(b);
    } 
  }
  
  /**
   * A new command stores both speed and direction. An existing one gets only the speed.
   */
  private void applyLocoSpeed(Command command, Locomotive loco, PopupWindow window, int value, boolean isForward) {
    // For an existing command, isForward is dropped. For example, value 40 chosen backwards stores
    // only the speed 40.
    if (command != null) {
      command.setAddress(loco.getLocoId());
      command.setSpeedCommand(value);
    } else {
      // A new speed command carries the value and the direction together.
      this.control.automation.addSpeedCommand(loco.getLocoId(), value, isForward);
    } 
    this.control.refreshControlViews();
    window.dismiss();
  }
  
  /**
   * Stores the function button and its inverted flag, then closes the popup.
   */
  private void applyLocoFunction(Command command, Locomotive loco, PopupWindow window, int btnId, boolean inverted) {
    // Same edit-or-append rule as for speed. btnId and inverted are passed through unchanged.
    if (command != null) {
      command.setAddress(loco.getLocoId());
      command.setFunctionCommand(btnId, inverted);
    } else {
      this.control.automation.addFunctionCommand(loco.getLocoId(), btnId, inverted);
    } 
    this.control.refreshControlViews();
    window.dismiss();
  }
}
