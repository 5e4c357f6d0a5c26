package com.tcs.app;

import android.view.View;

/**
 * Displays the Error message.
 */
class ActivityWifiCfg$SetupCallback$ErrorRunnable implements Runnable
{
  final ActivityWifiCfg$SetupCallback callback;

  ActivityWifiCfg$SetupCallback$ErrorRunnable(ActivityWifiCfg$SetupCallback callback)
  {
    this.callback = callback;
  }

  /**
   * Runs on the UI thread. It re-enables the controls so the user can retry, and shows the remote
   * error.
   */
  @Override
  public void run()
  {
    callback.progressBar.setVisibility(View.GONE);
    callback.activity.setViewEnabled(callback.layout, true);
    callback.statusView.setText(callback.activity.getString(R.string.wifiErrorRemote));
    callback.activity.errorRow.setVisibility(View.VISIBLE);
  }
}
