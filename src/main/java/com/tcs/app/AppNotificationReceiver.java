/*
 * Handles taps on notification actions. The intent action either logs a tap on the main device, or
 * allows or refuses a device through the current session. After any action, including unknown
 * ones, the notification named by the notificationId extra is cancelled.
 */
package com.tcs.app;

import app.core.TcsManager;
import app.core.NetworkConfig;
import app.core.TcsProtocol;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The id is 0 when the extra is absent.
		int notificationId = intent.getIntExtra("notificationId", 0);
		String action = intent.getAction();
		if (action.contentEquals("NotificationDeviceMain")) {
			NetworkConfig dev = (NetworkConfig)intent.getSerializableExtra("Device");
			if (dev != null) {
				Log.i("NOTIFICATION", "Clicked main device " + dev.getName());
			}
		} else if (action.contentEquals("NotificationDeviceYes")) {
			NetworkConfig dev = (NetworkConfig)intent.getSerializableExtra("Device");
			if (dev != null) {
				Log.i("NOTIFICATION", "Clicked device yes " + dev.getName());
				TcsProtocol session = TcsManager.getSession();
				if (session != null) {
					// true allows the device and false refuses it. Nothing is sent when there is
					// no session.
					session.sendAllowDevice(dev, true);
				}
			}
		} else if (action.contentEquals("NotificationDeviceNo")) {
			NetworkConfig dev = (NetworkConfig)intent.getSerializableExtra("Device");
			if (dev != null) {
				Log.i("NOTIFICATION", "Clicked device no " + dev.getName());
				TcsProtocol session = TcsManager.getSession();
				if (session != null) {
					session.sendAllowDevice(dev, false);
				}
			}
		}
		Log.i("NOTIFICATION", "Clicked button " + action + ", notif: " + notificationId);
		NotificationManager notMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notMgr.cancel(notificationId);
	}
}
