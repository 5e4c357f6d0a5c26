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
     * Send arbitrary String
     * @param text
     * @return 0 Success, -1 Fail
     */
    public int sendText(String text) {
        // A listener is required before sending, since replies reach the caller only through it.
        if(commandStation == null) return -1;
        else if(listener == null) return -1;
        else if(text == null || text.isEmpty()) return -1;

        // send text
        pendingAction = ACTION_SEND;
        commandStation.sendWifi(text);

        return 0;
    }

    /**
     * Send Key/Value pair
     *
     * @param key
     * @param value
     * @return 0 Success, -1 Fail
     */
    public int sendKeyValue(String key, String value) {
        // Only the value is checked; the key is passed on unchecked.
        if(commandStation == null) return -1;
        else if(listener == null) return -1;
        else if(value == null || value.isEmpty()) return -1;

        // send key/value pair
        pendingAction = ACTION_SEND_PAIR;
        commandStation.sendWifiLogin(key, value);

        return 0;
    }


    /**
     * Sends reset packet
     * @return 0 Success, -1 Fail
     */
    public int stopAll() {
        if(commandStation == null) return -1;
        else if(listener == null) return -1;

        // send reset packet
        pendingAction = ACTION_STOP;
        commandStation.sendWifiReset();

        return 0;
    }

    /**
     * Sends second reset packet
     * @return 0 Success, -1 Fail
     */
    public int startAll() {
        if(commandStation == null) return -1;
        else if(listener == null) return -1;

        // send reset packet
        // Shares stopAll's pending action, so both report through the same success path.
        pendingAction = ACTION_STOP;
        commandStation.sendWifiReset2();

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
