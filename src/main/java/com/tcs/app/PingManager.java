/*
 * Keeps a keep-alive ping going with the current TcsManager session using two java.util.Timer
 * objects. One is a 5-second timeout after each ping; the other waits 10 seconds before the next
 * ping, once a reply or a ping request has come in. startPing sends the first ping and arms the
 * timeout, and the session listeners registered in the constructor call extendPing, which resets
 * the retry count and replaces both timers. When a timeout fires, the ping is resent until two
 * retries have passed; after that a connection error is shown unless AppState ignores pings.
 * stopPing cancels both timers and clears active, after which replies no longer reschedule
 * anything.
 */
package com.tcs.app;

import app.core.TcsManager;
import app.ui.AppState;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class PingManager
{
	private int retryCount = 0;
	private Timer pingTimer = null;
	private Timer timeoutTimer = null;
	private long lastPingTime = 0L;
	private boolean active = false;

	private TimerTask createPingTask()
	{
		return new TimerTask()
		{
			@Override
			public void run()
			{
				// The timer that ran this one-shot task has already fired, so only the field is
				// cleared; any pending timeout is replaced by a new one.
				pingTimer = null;
				if(timeoutTimer != null)
				{
					timeoutTimer.cancel();
					timeoutTimer.purge();
					timeoutTimer = null;
				}
				timeoutTimer = new Timer();
				// Set timeout timer (if response is not received) before a fast reply can cancel it
				timeoutTimer.schedule(createTimeoutTask(), 5000);
				if(TcsManager.getSession() != null)
					TcsManager.getSession().sendPing();
				Log.i("PING", "Ping sent.");
			}
		};
	}

	private TimerTask createTimeoutTask()
	{
		return new TimerTask()
		{
			private void showConnectionError()
			{
				ActivityError activityError = new ActivityError();
				activityError.showError(ActivityError.ErrorCode.APP_ERR_CONNECTION);
				com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("PING timeout. Retry=" + retryCount);
			}

			@Override
			public void run()
			{
				// Retry trace: the first timeout sees 0, resends and leaves 1; the second sees 1,
				// resends and leaves 2; the third sees 2 and shows the error. It resets to 0, then
				// the increment below leaves 1, and no new ping is scheduled on this path.
				timeoutTimer = null;
				final long time = System.currentTimeMillis();
				Log.i("PING", "Ping timeout (" + retryCount + "/2). Timeout after: " + (time - lastPingTime) + "ms");
				if(pingTimer != null)
				{
					pingTimer.cancel();
					pingTimer.purge();
					pingTimer = null;
				}
				// Check retry count
				if(retryCount >= 2)
				{
					if(!AppState.isPingIgnored())
					{
						// Report this error by using UI thread.
						new Handler(Looper.getMainLooper()).post(this::showConnectionError);
					}
					retryCount = 0;
				}
				else
				{
					Log.w("PING", "Ping retry " + (retryCount));
					startPing();
				}
				retryCount++;
			}
		};
	}

	private void extendPing()
	{
		// Replies that arrive after stopPing, or before startPing, are ignored.
		if(!active)
			return;
		Log.i("PING", "Ping extend.");
		lastPingTime = System.currentTimeMillis();
		retryCount = 0;
		if(timeoutTimer != null)
		{
			timeoutTimer.cancel();
			timeoutTimer.purge();
			timeoutTimer = null;
		}
		if(pingTimer != null)
		{
			pingTimer.cancel();
			pingTimer.purge();
			pingTimer = null;
		}

		// Extend current running ping timer
		pingTimer = new Timer();
		// The next ping is sent 10 seconds after the latest reply or request, and each one pushes
		// this back.
		pingTimer.schedule(createPingTask(), 10000);
	}

	private void onPingReceived()
	{
		Log.i("PING", "Ping received.");
		extendPing();
	}

	private void onPingRequest()
	{
		extendPing();
	}

	public PingManager()
	{
		// Requires TcsManager to have a session when the manager is constructed.
		TcsManager.getSession().setPingReceivedListener(this::onPingReceived);
		TcsManager.getSession().setPingRequestListener(this::onPingRequest);
	}

	public void startPing()
	{
		// Requires a selected device; when that device has version checks disabled, pinging never
		// becomes active.
		if(TcsManager.getSelectedDevice().isVersionCheckDisabled())
			return;
		active = true;
		// When this runs from the timeout task, that task has already set timeoutTimer to null, so
		// no armed timer is overwritten.
		timeoutTimer = new Timer();
		// Start timer for firmware ping before a fast reply can cancel it
		timeoutTimer.schedule(createTimeoutTask(), 5000);
		if(TcsManager.getSession() != null)
			TcsManager.getSession().sendPing();
		Log.i("PING", "Ping started and sent.");
	}

	public void stopPing()
	{
		// leaving the control window clears the selected device before this runs
		if(TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isVersionCheckDisabled())
			return;
		retryCount = 0;
		if(timeoutTimer != null)
		{
			timeoutTimer.cancel();
			timeoutTimer.purge();
			timeoutTimer = null;
		}
		if(pingTimer != null)
		{
			pingTimer.cancel();
			pingTimer.purge();
			pingTimer = null;
		}
		active = false;
	}
}
