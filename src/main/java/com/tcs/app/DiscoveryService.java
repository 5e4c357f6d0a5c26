package com.tcs.app;

import app.core.Device;
import app.core.TcsManager;
import app.core.TcsProtocol;
import app.ui.AppSettings;
import app.ui.AppState;
import multicast.MulticastV4Task;
import multicast.MulticastV6Task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs device discovery. Verbose mode adds an mDNS scan. Legacy discovery adds two multicast tasks
 * and a discover request sent through the session every 20 s.
 */
public class DiscoveryService
{
	private Context context = null;
	private final int scanIntervalMs = 60000;
	private MdnsDiscovery scanTask = null;
	private Timer discoveryTimer = null;
	private DiscoveryCallback listener = null;

	private WifiController wifiController;
	private AppSettings preferences;
	private final int pollIntervalMs = 20000;
	private MulticastV4Task multicastV4Task = null;
	private MulticastV6Task multicastV6Task = null;
	private Timer pollTimer = null;
	private TcsProtocol session;

	public interface DiscoveryCallback
	{
		void onDiscoveryFinished();
	}

	DiscoveryService(Context ctx, WifiController wifiController)
	{
		context = ctx;
		this.wifiController = wifiController;
		preferences = new AppSettings(context);

		if (AppState.isLegacyDiscovery())
		{
			// In legacy discovery mode a session must already exist when this is constructed.
			session = TcsManager.getSession();
			session.setDiscoveryListener(new TcsProtocol.DiscoveryListener() {
				@Override
				public void onDiscovered(Device info)
				{
					if (info != null) {
						// only devices below version 0x01A1 are handled here
						if (info.getHardwareVersion() < 0x01A1) {
							// a station heard for the first time joins the list, as MdnsDiscovery adds its own,
							// on the main thread, where ActivityDevices shows that list
							new Handler(Looper.getMainLooper()).post(() -> {
								if (!TcsManager.getDevices().contains(info)) TcsManager.getDevices().add(info);
								updateDevice(info);
								if (DiscoveryService.this.listener != null) DiscoveryService.this.listener.onDiscoveryFinished();
							});
						}
					}
				}
			});
		}
	}

	private void updateDevice(Device info)
	{
		boolean addrChanged = false;
		if (info != null)
		{
			info.setTimestamp(preferences.currentTimeMillis());
			info.setInitialized(true);
			for (int i = 0; i < TcsManager.getDevices().size(); i++)
			{
				Device dev = TcsManager.getDevices().get(i);
				// Only the first device equal to info is updated. The address change is recorded
				// before its data is copied over.
				if (dev != null && dev.equals(info))
				{
					addrChanged = dev.hasDifferentAddress(info);
					Device cfg = TcsManager.findDevice(info.secretKey);
					if (cfg != null) {
						cfg.copyFrom(info);
					}
					break;
				}
			}
			// The list is re-sorted on every update, even when nothing matched.
			Collections.sort(TcsManager.getDevices());
			// connectDevice is reached only when no device is selected and either keep-screen-on is
			// enabled with info connected, or info is locked, in which case it is unlocked first.
			if (!TcsManager.isKeepScreenOn() || !info.isConnected() || TcsManager.getSelectedDevice() != null) {
				if (TcsManager.getSelectedDevice() != null || !info.isLocked()) {
					if (addrChanged && TcsManager.getSelectedDevice() != null) {
						TcsManager.getSelectedDevice();
					}
					return;
				}
				info.setLocked(false);
			}
			ActivityDevices.connectDevice(info);
		}
	}

	private void startScanTask(MdnsDiscovery scan)
	{
		if (scan == null) {
			return;
		}
		// Both adds and removals notify the listener, but only added services update the device
		// list.
		scan.setCallback(new MdnsDiscovery.Callback() {
			@Override
			public void onServiceAdded(Device info)
			{
				updateDevice(info);
				if (DiscoveryService.this.listener != null)
				{
					DiscoveryService.this.listener.onDiscoveryFinished();
				}
			}

			@Override
			public void onServiceRemoved(Device info)
			{
				if (DiscoveryService.this.listener != null)
				{
					DiscoveryService.this.listener.onDiscoveryFinished();
				}
			}
		});
	}

	public void restart()
	{
		stopDiscovery();
		startDiscovery();
		// After the restart, the immediate discover and listener call run only when both multicast
		// tasks exist.
		if (scanTask != null)
		{
			scanTask.onResume();
		}
		if (AppState.isLegacyDiscovery())
		{
			if (multicastV4Task == null) {
				return;
			}
			if (multicastV6Task == null) {
				return;
			}
			if (listener != null) {
				listener.onDiscoveryFinished();
			}
			if (session != null) {
				session.sendDiscover();
			}
		}
	}

	void setListener(DiscoveryCallback callback)
	{
		listener = callback;
	}

	public void startDiscovery()
	{
		Log.i("Discovery", "Discovery starting...");
		if (AppState.isVerbose())
		{
			// The mDNS task is created once and nulled by stopDiscovery, so a restart builds a
			// fresh one.
			if (scanTask == null)
			{
				scanTask = new MdnsDiscovery(context);
				startScanTask(scanTask);
				scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		TimerTask timerTaskDiscovery = new TimerTask()
		{
			@Override
			public void run()
			{
				if (wifiController != null)
				{
					wifiController.startScan();
				}
			}
		};
		// a start without a stop between (onStart on Wi-Fi starts twice) replaces the running timer
		if (discoveryTimer != null) discoveryTimer.cancel();
		discoveryTimer = new Timer();
		discoveryTimer.schedule(timerTaskDiscovery, scanIntervalMs, scanIntervalMs);
		if (AppState.isLegacyDiscovery())
		{
			// Running multicast tasks are left alone. stopDiscovery nulls them so they can be
			// recreated.
			if (multicastV4Task != null) {
				return;
			}
			if (multicastV6Task != null) {
				return;
			}
			multicastV4Task = new MulticastV4Task();
			multicastV4Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			multicastV6Task = new MulticastV6Task();
			multicastV6Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					if (session != null) {
						session.sendDiscover();
					}
				}
			};
			pollTimer = new Timer();
			// The first discover is sent at once (delay 0), then every 20000 ms.
			pollTimer.schedule(task, 0, pollIntervalMs);
		}
		Log.i("Discovery", "Discovery started.");
	}

	public void stopDiscovery()
	{
		Log.i("Discovery", "Discovery stopping...");
		if (discoveryTimer != null)
		{
			discoveryTimer.cancel();
		}
		if (AppState.isVerbose())
		{
			if (scanTask != null)
			{
				scanTask.stop();
				scanTask = null;
			}
		}
		TcsManager.getDevices();
		if (AppState.isLegacyDiscovery()) {
			// A cancelled Timer can't be reused. startDiscovery always creates a new one.
			if (pollTimer != null) {
				pollTimer.cancel();
			}
			if (multicastV4Task != null) {
				multicastV4Task.stop();
				multicastV4Task = null;
			}
			if (multicastV6Task != null) {
				multicastV6Task.stop();
				multicastV6Task = null;
			}
		}

		// wifiController must be non-null here, since this runs in every mode.
		wifiController.cancelScan();
		Log.i("Discovery", "Discovery stopped.");
	}
}
