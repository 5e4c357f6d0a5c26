/*
 * Listens to the session's accessory events for the new-automation screen. When an accessory is
 * initialised, it draws that accessory's switch panel into the given layout inside a popup. A tap
 * on the panel rewrites the passed Command when one is being edited. When the command is null, it
 * appends a new pair command to the screen's automation instead. Both paths refresh the screen's
 * command views and dismiss the popup, so one tap ends the choice.
 */
package com.tcs.app;

import app.core.Accessory;
import app.core.Macro.Command;
import app.core.TcsProtocol;

import android.widget.PopupWindow;
import android.widget.RelativeLayout;

// Shows the switch panel of the chosen accessory once the accessory has been initialised.
class AutoControlAccessoryListener
	implements TcsProtocol.AccessoryListener {
  private final RelativeLayout layout;
  
  private final int width;
  
  private final Accessory accessory;
  
  private final ActivityNewAutoControl control;
  
  private final Command command;
  
  private final PopupWindow window;
  
  AutoControlAccessoryListener(ActivityNewAutoControl control, RelativeLayout layout, Accessory accessory, int width, Command command, PopupWindow window) {
    this.control = control;
    this.layout = layout;
    this.accessory = accessory;
    this.width = width;
    this.command = command;
    this.window = window;
  }
  
  public void onAccessoryRemoved(int addr) {}
  
  public void onAccessoryAdded(Accessory accessory) {}
  
  public void onAccessoryAdd(byte addr) {}
  
  public void onAccessoryDel(byte addr) {}
  
  public void onAccessoryEvent(int addr) {}
  
  public void onAccessoryChanged(Accessory accessory) {}
  
  public void onAccessoryUpdated(Accessory accessory) {}
  
  /**
   * Only init events act. The panel is built on the UI thread.
   */
  public void onAccessoryInit(Accessory accessory) {
    // The event's accessory argument is ignored. The panel is always drawn for the accessory held
    // since construction, whichever accessory was initialised.
    this.control.activity.runOnUiThread(() -> showAccessoryPopup(this.layout, this.accessory, this.width, this.command, this.window));
  }
  
  public void onAccessoriesListed() {}
  
  private void showAccessoryPopup(RelativeLayout layout, Accessory accessory, int width, Command command, PopupWindow window) {
    PanelBuilder panel = new PanelBuilder(this.control.activity, layout);
    panel.drawPanel(accessory, width, true);
    // A click on an output takes the single path and a toggle takes the pair path. Both store the
    // choice and then close the popup.
    panel.setClickListener(output -> applyAccessorySingle(accessory, command, window, output));
    panel.setToggleListener((output, coil) -> applyAccessoryPair(accessory, command, window, output, coil));
  }
  
  /**
   * Output n uses the coils at 2n and 2n+1, e.g. output 3 uses the addresses at 6 and 7. The first
   * coil is stored as on and the second as off.
   */
  private void applyAccessorySingle(Accessory accessory, Command command, PopupWindow window, int output) {
    int coil1 = accessory.getAddressAt(output * 2);
    int coil2 = accessory.getAddressAt(output * 2 + 1);
    // A non-null command is edited in place. The accessory's address replaces any earlier one, and
    // slots 0 and 1 are overwritten, not appended.
    if (command != null) {
      command.setAddress(accessory.getAddress());
      command.setSlot(0, coil1, true);
      command.setSlot(1, coil2, false);
    } else {
      // With no command being edited, a new pair command with the accessory's address is added to
      // the screen's automation.
      this.control.automation.addPairCommand(accessory.getAddress(), coil1, true, coil2, false);
    } 
    // The views are refreshed before the popup closes, so the stored command is visible once the
    // panel is gone.
    this.control.refreshControlViews();
    window.dismiss();
  }
  
  /**
   * The coil argument is not used. Each tap stores the first coil as on and the second as off.
   */
  private void applyAccessoryPair(Accessory accessory, Command command, PopupWindow window, int output, boolean coil) {
    // only the four-way switches use a pair of coils per output
    int coil2, coil1 = accessory.getAddressAt(output);
    // SW4 modes double the output index as applyAccessorySingle does, e.g. output 1 uses the
    // addresses at 2 and 3. All other modes use the address at index output alone.
    if (accessory.getMode() == Accessory.Mode.SW4_HOUSE || accessory
      .getMode() == Accessory.Mode.SW4_ON_OFF || accessory
      .getMode() == Accessory.Mode.SW4_BUTTON || accessory
      .getMode() == Accessory.Mode.SW4_TIMED_BUTTON) {
      coil1 = accessory.getAddressAt(output * 2);
      coil2 = accessory.getAddressAt(output * 2 + 1);
    } else {
      // -1 marks "no second coil" for single-coil modes.
      coil2 = -1;
    } 
    // Same storing rule as applyAccessorySingle. A second coil of -1 is passed on unchanged, into
    // slot 1 or into the new pair command.
    if (command != null) {
      command.setAddress(accessory.getAddress());
      command.setSlot(0, coil1, true);
      command.setSlot(1, coil2, false);
    } else {
      this.control.automation.addPairCommand(accessory.getAddress(), coil1, true, coil2, false);
    } 
    this.control.refreshControlViews();
    window.dismiss();
  }
}
