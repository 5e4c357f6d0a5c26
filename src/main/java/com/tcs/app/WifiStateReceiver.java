/*
 * Maps each received broadcast to one of three states and passes it to the single StateListener.
 * Without a listener the broadcast is dropped. Which actions arrive depends on the filter used
 * when the receiver is registered.
 */
package com.tcs.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Turns connectivity and supplicant broadcasts into the WiFi state the station list acts on.
 */
public class WifiStateReceiver extends BroadcastReceiver {

    public enum WifiState {
        TCS_WIFI_STATE_CONNECTED,
        TCS_WIFI_STATE_DISCONNECTED,
        TCS_WIFI_STATE_OTHER
    }

    public interface StateListener {
        void onStateChanged(WifiState state);
    }

    private StateListener listener = null;

    public void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null) return;
        // Remains OTHER when a network is connected but not over WiFi, e.g. mobile data.
        WifiState state = WifiState.TCS_WIFI_STATE_OTHER;
        if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(intent.getAction())) {
            // The supplicant broadcast carries its state in an extra. A missing extra counts as
            // disconnected.
            state = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false) ?
                    WifiState.TCS_WIFI_STATE_CONNECTED : WifiState.TCS_WIFI_STATE_DISCONNECTED;
        } else {
            // Any other action ignores the intent's contents and reads the current active network
            // instead, so every broadcast reports the live state.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected())
                state = WifiState.TCS_WIFI_STATE_DISCONNECTED;
            else if (info.getType() == ConnectivityManager.TYPE_WIFI)
                state = WifiState.TCS_WIFI_STATE_CONNECTED;
        }
        listener.onStateChanged(state);
    }
}
