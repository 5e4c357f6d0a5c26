package app.core;

import app.core.ErrorHandler.ErrorCode;

/**
 * Wrapper for TcsProtocol
 *
 */
public class LocoCommander {

    private TcsProtocol commandStation = null;
    private CommandListener listener = null;

    private static int ACTION_NONE = 0;
    private static int ACTION_STOP = 1;
    private static int ACTION_SEND = 2;
    private static int ACTION_SEND_PAIR = 3;
    private static int ACTION_UNKNOWN = 0xFF;

    /**
     * Set before each send and read by the reply handler to decide whether an OK reply counts as
     * success.
     */
    private int pendingAction = ACTION_NONE;

    /**
     * Command Listener interface
     */
    public static interface CommandListener {

        /**
         * Request successful
         */
        void onSuccess();

        /**
         * Error
         * @param errCode
         */
        void onError(byte errCode);
    }

    /**
     * The session is taken once here. If there is none, no listener is registered and every send
     * method returns -1 for the life of this object.
     */
    public LocoCommander() {
        // Register Listeners on Command Station to check for errors
        commandStation = TcsManager.getSession();
        if(commandStation == null) return;

        // Register to Listeners
        commandStation.setWifiListener(new TcsProtocol.WifiListener() {
            @Override
            public void onWifi(byte errCode) {
                // Only return successful when no error was triggered by device
                if(errCode != ErrorCode.TCS_OK.getCode() && listener != null) {
                    listener.onError(errCode);
                }

                // Hurray!
                if(errCode == ErrorCode.TCS_OK.getCode() && listener != null) {
                    // Success is reported only for an OK reply while an action is pending.
                    // pendingAction is not cleared afterwards, so later OK replies report success
                    // again. Errors are passed on whatever the pending action.
                    if(pendingAction > ACTION_NONE && pendingAction <= ACTION_SEND_PAIR) {
                        listener.onSuccess();
                    }
                    else if(pendingAction == ACTION_UNKNOWN) {

                    }
                }
            }
        });
    }

    /**
     * Sets up the station's own access point with a new password
     * @param password
     * @return 0 Success, -1 Fail
     */
    public int sendApPassword(String password) {
        // A listener is required before sending, since replies reach the caller only through it.
        if(commandStation == null) return -1;
        else if(listener == null) return -1;
        else if(password == null || password.isEmpty()) return -1;

        // send the password
        pendingAction = ACTION_SEND;
        commandStation.sendWifiAp(password);

        return 0;
    }

    /**
     * Makes the station join a Wi-Fi network as a client
     *
     * @param ssid
     * @param password
     * @return 0 Success, -1 Fail
     */
    public int sendClientLogin(String ssid, String password) {
        // Only the password is checked; the SSID is passed on unchecked.
        if(commandStation == null) return -1;
        else if(listener == null) return -1;
        else if(password == null || password.isEmpty()) return -1;

        // send SSID and password
        pendingAction = ACTION_SEND_PAIR;
        commandStation.sendWifiLogin(ssid, password);

        return 0;
    }


    /**
     * Sets the station's Wi-Fi back to its default access point
     * @return 0 Success, -1 Fail
     */
    public int sendWifiDefault() {
        if(commandStation == null) return -1;
        else if(listener == null) return -1;

        // send the default mode
        pendingAction = ACTION_STOP;
        commandStation.sendWifiDefault();

        return 0;
    }

    /**
     * Turns the station's Wi-Fi off
     * @return 0 Success, -1 Fail
     */
    public int sendWifiOff() {
        if(commandStation == null) return -1;
        else if(listener == null) return -1;

        // send the off mode
        // Shares sendWifiDefault's pending action, so both report through the same success path.
        pendingAction = ACTION_STOP;
        commandStation.sendWifiOff();

        return 0;
    }

    /**
     * Set Commander Listener for response
     * @param listener
     */
    public void setListener(CommandListener listener) {
        this.listener = listener;
    }
}
