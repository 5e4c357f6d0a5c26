package com.tcs.app;

import app.core.TcsManager;
import app.core.Device;
import app.core.LocoCommander;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Class to notify setup events to the UI-thread.
 */
class ActivityWifiCfg$SetupCallback implements LocoCommander.CommandListener
{
  // The activity currently running.
  final ActivityWifiCfg activity;
  // The wait bar
  final ProgressBar progressBar;
  // Later button.
  final Button laterButton;
  // Set button.
  final Button setButton;
  // Restart button.
  final Button restartButton;
  // The panel containing the main controls.
  final LinearLayout layout;
  // The message panel.
  final TextView statusView;

  ActivityWifiCfg$SetupCallback(ActivityWifiCfg activity, ProgressBar progressBar, Button laterButton, Button setButton, Button restartButton, LinearLayout layout, TextView statusView)
  {
    this.activity = activity;
    this.progressBar = progressBar;
    this.laterButton = laterButton;
    this.setButton = setButton;
    this.restartButton = restartButton;
    this.layout = layout;
    this.statusView = statusView;
  }

  /**
   * Hides the wait icon and shows the setup done message.
   */
  private void showSetupDone(ProgressBar progressBar, Button laterButton, Button setButton, Button restartButton, LinearLayout layout, TextView statusView)
  {
    // In AP mode the new password is stored as the description of the device's network node, and
    // the node list is saved. If getMode returns null, the password goes to a fresh node that is
    // not part of that list.
    Device dev = TcsManager.getSelectedDevice();
    if(activity.modeGroup.getCheckedRadioButtonId() == R.id.wifi_mode_ap && dev != null)
    {
      TcsManager.NetworkNode net = dev.getMode();
      if(net == null)
        net = new TcsManager.NetworkNode();
      net.description = activity.password;
      activity.uiHelper.saveWifiList(TcsManager.getNodes());
    }

    // After success only Restart remains. The error row is reused for the success message, in
    // white.
    progressBar.setVisibility(View.GONE);
    laterButton.setVisibility(View.GONE);
    setButton.setVisibility(View.GONE);
    restartButton.setVisibility(View.VISIBLE);
    activity.setViewEnabled(layout, true);
    statusView.setText(activity.getString(R.string.wifiChangeDone));
    statusView.setTextColor(Color.WHITE);
    activity.errorRow.setVisibility(View.VISIBLE);
  }

  @Override
  public void onSuccess()
  {
    final ActivityWifiCfg$SetupCallback callback = this;
    // The callback may arrive off the UI thread. It is posted through this callback's own
    // activity, which stays set after the setup window is destroyed.
    activity.runOnUiThread(() -> callback.showSetupDone(progressBar, laterButton, setButton, restartButton, layout, statusView));
  }

  @Override
  public void onError(byte errCode)
  {
    // Every error code shows the same message.
    activity.runOnUiThread(new ActivityWifiCfg$SetupCallback$ErrorRunnable(this));
  }
}
