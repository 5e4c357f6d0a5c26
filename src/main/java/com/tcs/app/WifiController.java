/*
 * Wraps the platform WifiManager and ConnectivityManager for the owning activity. The first
 * startScan registers a receiver for scan-result broadcasts, and cancelScan unregisters it. Each
 * broadcast reads the current results and forwards every access point to the single ScanListener.
 * connect builds a WifiConfiguration from a NetworkNode and reports the outcome to the
 * ConnectionListener within the same call. The multicast lock is created once and reused.
 */
package com.tcs.app;

import app.core.TcsManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;

/**
 * WiFi helper of the station list and of the station's WiFi settings: scans for access points,
 * joins a station's access point, holds the multicast lock and tells the WiFi state.
 */
public class WifiController {

    /**
     * Scan events. The station list reads onScanResult and onScanError, the WiFi settings read
     * onNetworkFound and onScanStopped; each overrides the ones it needs.
     */
    public interface ScanListener {
        default void onScanResult(String ssid, String bssid, List<ScanResult.InformationElement> resultsIe) {}
        default void onNetworkFound(String ssid, String capabilities, List<ScanResult.InformationElement> resultsIe) {}
        default void onScanComplete() {}
        default void onScanError() {}
        default void onScanStopped() {}
    }

    public interface ConnectionListener {
        void onConnectionFailed(TcsManager.NetworkNode node);
        void onConnectionEstablished(TcsManager.NetworkNode node);
    }

    private final Activity activity;
    private final WifiManager wifiManager;
    /**
     * Created on the first acquire and kept afterwards. Release leaves the object in place for the
     * next acquire.
     */
    private WifiManager.MulticastLock multicastLock = null;
    private ScanListener scanListener = null;
    private ConnectionListener connectionListener = null;
    /**
     * Keeps the receiver from being registered twice. It also prevents unregistering a receiver
     * that is not registered, which the platform rejects with IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results that arrive while no listener is set are ignored, and onScanComplete is not
            // sent for them.
            if (scanListener == null) return;
            for (ScanResult result : wifiManager.getScanResults()) {
                // Information elements are read only from API 30 (R). On older systems listeners
                // receive null and must accept it.
                List<ScanResult.InformationElement> ies = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? result.getInformationElements() : null;
                scanListener.onScanResult(result.SSID, result.BSSID, ies);
                // Every result goes to both callbacks, so a listener overriding both sees each
                // access point twice.
                scanListener.onNetworkFound(result.SSID, result.capabilities, ies);
            }
            // Sent once per broadcast after all results, even when the result list is empty.
            scanListener.onScanComplete();
        }
    };

    public WifiController(Activity activity) {
        this.activity = activity;
        // The WifiManager is taken from the application context, not from the activity itself.
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void setScanListener(ScanListener listener) {
        scanListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public void enableWifi() {
        // From API 29, setWifiEnabled has no effect for ordinary apps and returns false, so WiFi
        // may still be off afterwards.
        if (!wifiManager.isWifiEnabled()) wifiManager.setWifiEnabled(true);
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * True when the active network runs over WiFi.
     */
    public boolean isOnWifi() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // A missing capabilities object counts as not on WiFi.
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * SSID of the joined network without the quotes, or "" when there is none.
     */
    public String getSsid() {
        if (wifiManager.getConnectionInfo() == null || wifiManager.getConnectionInfo().getSSID() == null) return "";
        // The platform reports the SSID wrapped in double quotes, e.g. "Home" comes back as Home.
        // Every quote is removed, including any inside the name.
        return wifiManager.getConnectionInfo().getSSID().replaceAll("\"", "");
    }

    /**
     * Starts a scan; the results reach the scan listener when the system reports them.
     */
    public boolean startScan() {
        // However often a scan starts, the receiver is registered once until cancelScan clears the
        // flag.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            // From API 33 a receiver registration must state whether it is exported. Older
            // versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                activity.registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);
            else
                activity.registerReceiver(scanReceiver, filter);
            receiverRegistered = true;
        }
        boolean result = wifiManager.startScan();
        // startScan returns false when the system refuses or throttles the scan. The listener then
        // gets onScanError at once, while the receiver stays registered.
        if (!result && scanListener != null) scanListener.onScanError();
        return result;
    }

    public void cancelScan() {
        // Unregistering stops further results. onScanStopped is sent even when no scan was
        // running.
        if (receiverRegistered) {
            activity.unregisterReceiver(scanReceiver);
            receiverRegistered = false;
        }
        if (scanListener != null) scanListener.onScanStopped();
    }

    /**
     * Joins the network of the node: name is the SSID, address the BSSID, description the password.
     */
    public void connect(TcsManager.NetworkNode node) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID and a WPA passphrase in double quotes, e.g. a node
        // named S1 gives "S1".
        config.SSID = "\"" + node.name + "\"";
        config.BSSID = node.address;
        // A null or empty description sets up an open network with no key management.
        if (node.description == null || node.description.isEmpty())
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        else
            config.preSharedKey = "\"" + node.description + "\"";
        // addNetwork returns -1 on failure, and from API 29 it fails for ordinary apps.
        int netId = wifiManager.addNetwork(config);
        // The && chain stops at the first failure, so enableNetwork and reconnect are skipped
        // after a failed add. true means the requests were accepted, not that the link is already
        // up.
        boolean joined = netId != -1 && wifiManager.enableNetwork(netId, true) && wifiManager.reconnect();
        // The listener is called before connect returns, on the caller's thread.
        if (connectionListener == null) return;
        if (joined) connectionListener.onConnectionEstablished(node);
        else connectionListener.onConnectionFailed(node);
    }

    public void acquireMulticastLock() {
        if (multicastLock == null) {
            multicastLock = wifiManager.createMulticastLock("TCS");
            // Not reference-counted: any number of acquire calls are undone by a single release.
            multicastLock.setReferenceCounted(false);
        }
        multicastLock.acquire();
    }

    public void releaseMulticastLock() {
        // Releases only a held lock, so a second call or a call before any acquire does nothing.
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
    }
}
