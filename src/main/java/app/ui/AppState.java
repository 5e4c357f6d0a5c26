/*
 * Keeps app-wide state in static fields: UI flags, the size of the function grid, the volume-key
 * speed levels, a phone-call action, and references to the controller, connection and discovery
 * service. Every member is static, so all callers read and write one shared copy, and a value
 * holds until it is set again or the process ends. Most setters only store their value.
 * setLandscapeAllowed also passes the new value to the device and tab screens. clear drops the
 * three service references and keeps every other value.
 */
package app.ui;

import com.tcs.app.ActivityDevices;
import com.tcs.app.ActivityTabsFragment;
import com.tcs.app.DiscoveryService;
import com.tcs.app.TcsController;
import com.tcs.app.connection.ConnectionController;

/**
 * Global application state management
 */
public class AppState {

    /**
     * Empty until setAccAddressHint stores a hint. The setter stores any string it is given, null
     * included, and the getter returns it unchanged.
     */
    private static String accAddressHint = "";
    /**
     * Holds whatever action string setOnPhoneCall last received. It is empty by default, and
     * nothing in this class checks its content.
     */
    private static String onPhoneCall = "";

    /**
     * Set through setController and reset to null by clear, so getController returns null before
     * setup and after clear.
     */
    private static TcsController controller;
    private static boolean connected = false;
    private static boolean busy = false;
    /**
     * Starts true and is only read in this class, through isVerbose.
     */
    private static boolean verbose = true;
    private static boolean landscapeAllowed = true;
    private static boolean landscapeExtended = true;
    private static boolean ready = false;

    /**
     * Rows and columns of function buttons: two rows of five by default. The setters check
     * neither value.
     */
    private static int functionRows = 2;
    private static int functionColumns = 5;
    /**
     * Set through setConnection and nulled by clear, so callers of getConnection must handle null.
     */
    private static ConnectionController connection;

    /**
     * Like connection, this starts null and is reset to null by clear.
     */
    private static DiscoveryService discoveryService;
    private static boolean legacyDiscovery = false;
    private static boolean stopButtonHidden = false;
    private static boolean debug = false;
    private static boolean pingIgnored = false;

    private static boolean volumeForSpeed = false;
    private static boolean topActiveTrain = false;
    /**
     * Starts true, while volumeForSpeed and topActiveTrain start false.
     */
    private static boolean showHiddenFunctions = true;

    /**
     * Indexes 0, 1 and 2 hold the LOW, MID and HIGH volume-key speed levels, and all start at zero.
     */
    private static int[] levels = new int[3];

    public static void setController(TcsController controller) {
        AppState.controller = controller;
    }

    public static void setStopButtonHidden(boolean stopButtonHidden) {
        AppState.stopButtonHidden = stopButtonHidden;
    }
    public static void setPingIgnored(boolean pingIgnored) {
        AppState.pingIgnored = pingIgnored;
    }

    public static String getAccAddressHint() {
        return accAddressHint;
    }

    public static boolean isLandscapeAllowed() {
        return landscapeAllowed;
    }

    public static void setLandscapeExtended(boolean landscapeExtended) {
        AppState.landscapeExtended = landscapeExtended;
    }

    public static boolean isLandscapeExtended() {
        return landscapeExtended;
    }

    public static boolean isLegacyDiscovery() {
        return legacyDiscovery;
    }

    public static boolean isBusy() {
        return busy;
    }

    public static void setLegacyDiscovery(boolean legacyDiscovery) {
        AppState.legacyDiscovery = legacyDiscovery;
    }

    /**
     * getFunctionRows and getFunctionColumns return the stored values as they are. For example,
     * setFunctionColumns(4) with the default rows gives a grid of 2 rows by 4 columns.
     */
    public static void setFunctionColumns(int cnt) {
        AppState.functionColumns = cnt;
    }

    public static void setFunctionRows(int cnt) {
        AppState.functionRows = cnt;
    }

    public static int getFunctionColumns() {
        return functionColumns;
    }
    public static int getFunctionRows() {
        return functionRows;
    }

    public static void setBusy(boolean b) {
        AppState.busy = b;
    }

    public static void setOnPhoneCall(String action) { AppState.onPhoneCall = action; }

    public static String getOnPhoneCall() { return onPhoneCall; }

    public static void setReady(boolean ready) {
        AppState.ready = ready;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void setShowHiddenFunctions(boolean showHiddenFunctions) {
        AppState.showHiddenFunctions = showHiddenFunctions;
    }

    public static boolean isShowHiddenFunctions() { return showHiddenFunctions; }

    public static void setConnection(ConnectionController connection) {
        AppState.connection = connection;
    }
    public static ConnectionController getConnection() { return connection; }

    public static void setTopActiveTrain(boolean topActiveTrain) { AppState.topActiveTrain = topActiveTrain; }
    public static boolean isTopActiveTrain() { return topActiveTrain; }

    public static void setVolumeForSpeed(boolean volumeForSpeed) { AppState.volumeForSpeed = volumeForSpeed; }
    public static boolean isVolumeForSpeed() { return volumeForSpeed; }

    public static boolean isVerbose() { return verbose; }

    public static void setAccAddressHint(String hint) { AppState.accAddressHint = hint; }

    /**
     * Unknown range names are ignored. A null name throws NullPointerException from the string
     * switch.
     */
    public static void setLevel(String range, int value) {

        // Matching is exact and case-sensitive. setLevel("MID", 40) stores 40 in levels[1], while
        // "mid" matches no case and the value is dropped.
        switch(range) {
            case "LOW":
                levels[0] = value;
                break;
            case "MID":
                levels[1] = value;
                break;
            case "HIGH":
                levels[2] = value;
                break;
        }
    }
    public static int getLevel(String range) {
        // A known name returns the stored value, so after setLevel("HIGH", 90), getLevel("HIGH")
        // returns 90. A level that was never set returns 0, and a null name throws here just as in
        // setLevel.
        switch(range) {
            case "LOW":
                return levels[0];
            case "MID":
                return levels[1];
            case "HIGH":
                return levels[2];
            // Any other name reads as 1, so an unknown range differs from a known range still
            // at 0.
            default:
                return 1;
        }
    }

    /**
     * The field is stored first, so isLandscapeAllowed already reports the new value when the two
     * screen calls below run. Both calls receive the same value, and the device screen gets it
     * before the tab auto-orientation.
     */
    public static void setLandscapeAllowed(boolean landscapeAllowed) {
        AppState.landscapeAllowed = landscapeAllowed;
        ActivityDevices.applyScreenRotation(landscapeAllowed);
        ActivityTabsFragment.setAutoOrientation(AppState.landscapeAllowed);
    }

    public static void setConnected(boolean connected) {
        AppState.connected = connected;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static boolean isStopButtonHidden() {
        return stopButtonHidden;
    }

    public static boolean isPingIgnored() {
        return pingIgnored;
    }

    public static void setDebug(boolean debug) {
        AppState.debug = debug;
    }

    public static void setDiscoveryService(DiscoveryService discoveryService) {
        AppState.discoveryService = discoveryService;
    }
    public static DiscoveryService getDiscoveryService() {
        return discoveryService;
    }

    public static TcsController getController() {
        return controller;
    }

    /**
     * Only the controller, connection and discovery references are dropped. Flags, counters, strings
     * and levels keep their values.
     */
    public static void clear() {
        AppState.controller = null;
        AppState.connection = null;
        AppState.discoveryService = null;
    }

}
