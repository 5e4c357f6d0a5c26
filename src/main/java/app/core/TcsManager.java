/*
 * Keeps the core's shared state in static fields: the protocol session, logger and error handler,
 * the lists of devices, trains, accessories, sensors, switches and network nodes, and user
 * settings. start builds the session, logger and error handler; clear drops them and sets most
 * lists to null, after which the lookups return null rather than throwing. Lookups scan their list
 * in order and return the first match. Network ports, the IPv4 multicast group and the multicast
 * interface can be set through system properties.
 */
package app.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/*! Shared state and lookups of the TCS core.
 */
public class TcsManager {
    /**
     * Public and mutable: other code reads and writes these two directly, with no accessor.
     */
    public static String wifiSsid = "TCS-2 Wi-Fi";
    public static String wifiPassword = "TCS-147258369";

    /**
     * Read once when the class loads; changing the system property afterwards has no effect here.
     */
    private static String multicastAddressV4 = System.getProperty("tcs.multicast.group", "224.0.0.251");
    /**
     * Unlike the IPv4 group, this one has no property to override it.
     */
    private static String multicastAddressV6 = "FF02::00FB";

    private static ErrorHandler errorHandler;
    private static Logger logger;
    private static TcsProtocol session;
    /**
     * Starts empty; clear sets it to null, addOrUpdateNode creates a new list when needed, and
     * setNodes may install any list, null included.
     */
    private static List<TcsManager.NetworkNode> nodes = new ArrayList<>();
    private static String phoneName;

    /**
     * Getters hand out these lists themselves, so callers edit them in place; clear sets devices,
     * trains, accessories and sensors to null and no method here creates them again, while
     * switches is left as is.
     */
    private static List<Device> devices = new ArrayList<>();
    private static List<Locomotive> trains = new ArrayList<>();
    private static List<Accessory> accessories = new ArrayList<>();
    private static List<Sensor> sensors = new ArrayList<>();
    private static List<Macro> switches = new ArrayList<>();

    private static Device selectedDevice = null;

    //region configs
    private static boolean showPhotos = true;
    private static boolean debugEnabled = false;
    /**
     * Defaults to 3 and changes only through setMaxTrains; nothing in this class compares it with
     * the size of trains.
     */
    private static int maxTrains = 3;
    private static boolean keepScreenOn = true;
    private static boolean updateAvailable = true;
    /**
     * The login mode: 1 admin, 2 user, 3 guest (setAdminMode, setUserMode, setGuestMode). It starts at 1.
     */
    private static byte mode = 1;
    private static boolean demoAllowed = true;
    private static boolean firmwareUpdateStarted = false;
    private static boolean autoConnect = true;
    private static boolean verbose = false;
    private static boolean directionSwapped = false;
    //endregion

    public static void start(byte[] version, String androidId) {
        // The session is built before the logger, so anything that calls getLogger while
        // TcsProtocol is being constructed gets the previous logger, or null on the first start;
        // start does not rebuild the lists that clear set to null.
        setSession(new TcsProtocol(version, androidId));
        setLogger(new Logger());
        setErrorHandler(new ErrorHandler());
    }

    /**
     * @brief De-initializes protocol session.
     */
    public static void clear() {
        // Afterwards getLogger, getSession and getErrorHandler return null and the list getters
        // for devices, trains, accessories, sensors and nodes return null until start or setNodes
        // run.
        session = null;
        logger = null;
        errorHandler = null;

        devices = null;
        trains = null;
        accessories = null;
        sensors = null;
        nodes = null;

        selectedDevice = null;
    }

    /**
     * Keyed on address through findNode: on a match only name and description are copied onto the
     * stored node, which keeps its place, and the argument is not stored. A null address never
     * matches, so such a node is always appended.
     */
    public static void addOrUpdateNode(NetworkNode node) {
        NetworkNode foundNode = findNode(node.address);
        if(foundNode !=null) {
            foundNode.name = node.name;
            foundNode.description = node.description;
        } else {
            if(nodes==null) {
                nodes = new ArrayList<>();
            }
            nodes.add(node);
        }
    }

    /**
     * Removes only the first node whose address equals the given one; Objects.equals lets a null
     * address match a stored null address, which findNode never does. Null entries are skipped.
     */
    public static void removeNode(NetworkNode node) {
        if(nodes==null) {
            return;
        }

        for (int i = 0; i < nodes.size(); i++) {
            NetworkNode nodeTest = nodes.get(i);
            if(nodeTest!=null) {
                if(Objects.equals(nodeTest.address, node.address)) {
                    nodes.remove(nodeTest);
                    return;
                }
            }
        }

    }

    /**
     * Plain public fields; address is the key for findNode, addOrUpdateNode and removeNode.
     */
    public static class NetworkNode implements Serializable {
        public NetworkNode() {
        }

        public String name = null;
        public String address = null;
        public String description = null;
    }

    //region editors
    /**
     * @brief Finds node by address.
     * @return Returns the node or null, if not found.
     */
    public static NetworkNode findNode(String address) {
        // A null argument or a stored null address never matches, and null entries in the list are
        // skipped.
        if(nodes==null) {
            return null;
        }

        for (int i = 0; i < nodes.size(); i++) {
            NetworkNode nodeTest = nodes.get(i);
            if(nodeTest!=null) {
                if(nodeTest.address!=null && address!=null && nodeTest.address.equals(address)) {
                    return nodeTest;
                }
            }
        }

        return null;
    }

    /**
     * @brief Finds device by its ID bytes.
     * @param device
     * @return Returns the device or null, if not found.
     */
    public static Device findDevice(byte[] device) {
        // Equal length is required before bytes are compared, so a 16-byte id never matches an
        // 8-byte secretKey even when the first 8 bytes agree. A null argument or a device without
        // a key never matches, and a null entry in the list throws NullPointerException.
        if(devices==null)
            return null;

        for (int c = 0; c < devices.size(); c++) {
            Device device_ = devices.get(c);

            if (device != null && device_.secretKey != null && device.length == device_.secretKey.length) {
                boolean same = true;
                for (int i = 0; i < device.length; i++) {
                    if (device[i] != device_.secretKey[i]) {
                        same = false;
                        break;
                    }
                }

                if (same)
                    return device_;
            }
        }

        return null;
    }


    /**
     * Removes a device whose secretKey matches the argument in length and content; devices without
     * a key are skipped, and a null argument throws NullPointerException once a device with a key
     * is reached.
     */
    public static void removeDevice(byte[] device) {
        if(devices==null)
            return;

        for (int c = 0; c < devices.size(); c++) {
            Device device_ = devices.get(c);
            if (device_.secretKey == null) continue;

            boolean same = true;
            int i;
            for (i = 0; i < Math.min(device.length, device_.secretKey.length); i++) {
                if (!(device_.secretKey!=null && device[i] == device_.secretKey[i])) {
                    same = false;
                    break;
                }
            }

            // i reaching both lengths proves equal length: an 8-byte argument against a 16-byte
            // key stops the loop at 8, which equals device.length but not the key's 16, so nothing
            // is removed.
            if (i == device.length && i == device_.secretKey.length && same)
                devices.remove(c);
        }
    }

    /**
     * @brief Finds accessory by address.
     * @return Returns the accessory or null, if not found.
     */
    public static Accessory getAccessory(int id) {
        // Matches on getAddressValue; returns null when accessories is null or no entry matches.
        if(accessories==null)
            return null;

        for(int i = 0; i < accessories.size(); i++)
            if(accessories.get(i).getAddressValue() == id)
                return accessories.get(i);

        return null;
    }

    /**
     * @brief Finds switch by key.
     * @return Returns the switch or null, if not found.
     */
    public static Macro getSwitch(int id) {
        // Same first-match scan, keyed on getKey.
        if(switches==null)
            return null;

        for(int i = 0; i < switches.size(); i++)
            if(switches.get(i).getKey() == id)
                return switches.get(i);

        return null;
    }

    /**
     * @brief Finds train by number.
     * @return Returns the train or null, if not found.
     */
    public static Locomotive getTrain(int slot) {
        // Matches the train's number, not its DCC address; getTrainByAddress covers the address.
        if(trains==null)
            return null;

        for(int i = 0; i < trains.size(); i++)
            if(trains.get(i).getNumber() == slot)
                return trains.get(i);

        return null;
    }

    /**
     * @brief Finds train by DCC address.
     * @return Returns the train or null, if not found.
     */
    public static Locomotive getTrainByAddress(int address) {
        // When two trains share an address, the earlier one in the list is returned.
        if(trains==null)
            return null;

        for(int i = 0; i < trains.size(); i++)
            if(trains.get(i).getLocoAddress() == address)
                return trains.get(i);

        return null;
    }
    //endregion

    //region getters & setters
    public static int getTcpPort() {
        // Fixed values with no setter; the setting station.port (the stand-in's too) moves the port.
        return Integer.getInteger("station.port", 12345);
    }
    /**
     * null until setPhoneName is called.
     */
    public static String getPhoneName() {
        return phoneName;
    }

    /**
     * Integer.getInteger falls back to 5353 when tcs.multicast.port is unset or not a valid
     * integer.
     */
    public static int getMdnsPort() {
        return Integer.getInteger("tcs.multicast.port", 5353);
    }

    /**
     * The interface the IPv4 multicast sockets use, named by the setting tcs.multicast.interface
     * (e.g. "lo", so that runs stay on this machine); null leaves the choice to the system.
     */
    public static java.net.NetworkInterface getMulticastInterface() throws java.net.SocketException {
        String name = System.getProperty("tcs.multicast.interface");
        // NetworkInterface.getByName returns null for a name no interface has, so a misspelled
        // setting also leaves the choice to the system.
        return name == null ? null : java.net.NetworkInterface.getByName(name);
    }

    public static String getMulticastAddressV4() {
        return multicastAddressV4;
    }

    public static String getMulticastAddressV6() {
        return multicastAddressV6;
    }

    public static boolean isShowPhotos() {
        return showPhotos;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static int getMaxTrains() {
        return maxTrains;
    }
    /**
     * Only the three mode setters write mode, so this is always 1, 2 or 3.
     */
    public static byte getMode() {
        return mode;
    }

    public static boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    public static boolean isIpv6Enabled() {
        // Fixed true, with no field or setter behind it.
        return true;
    }

    public static boolean isDemoAllowed() {
        return demoAllowed;
    }

    public static boolean isFirmwareUpdateStarted() {
        return firmwareUpdateStarted;
    }

    public static boolean isAutoConnect() {
        return autoConnect;
    }
    public static boolean isVerbose() {
        return verbose;
    }
    public static boolean isDirectionSwapped() {
        return directionSwapped;
    }
    public static boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public static boolean isAdminMode() {
        // Exactly one of these three is true at any time, since mode only ever holds 1, 2 or 3.
        return mode == 1;
    }
    public static boolean isUserMode() {
        return mode == 2;
    }
    public static boolean isGuestMode() {
        return mode == 3;
    }

    public static List<Device> getDevices() {
        // The live list, not a copy, and null after clear.
        return devices;
    }

    public static List<Locomotive> getTrains() {
        return trains;
    }

    public static List<Accessory> getAccessories() {
        return accessories;
    }

    public static List<Sensor> getSensors() {
        return sensors;
    }

    public static List<Macro> getSwitches() {
        return switches;
    }

    public static List<TcsManager.NetworkNode> getNodes() {
        return nodes;
    }

    public static Logger getLogger() {
        // null before start and after clear; PacketParser reads it in its constructor.
        return logger;
    }

    public static TcsProtocol getSession() {
        return session;
    }
    public static ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public static Device getSelectedDevice() {
        return selectedDevice;
    }

    public static void setSelectedDevice(Device selectedDevice) {
        // Stored as given; not checked against the devices list.
        TcsManager.selectedDevice = selectedDevice;
    }

    public static void setShowPhotos(boolean val) {
        TcsManager.showPhotos = val;
    }

    public static void setDebugEnabled(boolean val) {
        TcsManager.debugEnabled = val;
    }

    public static void setKeepScreenOn(boolean val) {
        TcsManager.keepScreenOn = val;
    }

    public static void setDemoAllowed(boolean val) {
        TcsManager.demoAllowed = val;
    }

    public static void setFirmwareUpdateStarted(boolean val) {
        TcsManager.firmwareUpdateStarted = val;
    }

    public static void setPhoneName(String val) {
        TcsManager.phoneName = val;
    }

    public static void setMaxTrains(int maxTrains) {
        TcsManager.maxTrains = maxTrains;
    }

    public static void setVerbose(boolean verbose) {
        TcsManager.verbose = verbose;
    }

    public static void setUpdateAvailable(boolean available) {
        TcsManager.updateAvailable = available;
    }

    public static void setDirectionSwapped(boolean directionSwapped) {
        TcsManager.directionSwapped = directionSwapped;
    }

    public static void setNodes(List<NetworkNode> nodes) {
        // Keeps the caller's list itself, so later edits to it change the nodes used here; null is
        // accepted and the node methods handle it.
        TcsManager.nodes = nodes;
    }

    public static void setGuestMode() {
        // Each mode setter writes one fixed value, which isAdminMode, isUserMode and isGuestMode
        // read back.
        TcsManager.mode = 3;
    }
    public static void setUserMode() {
        TcsManager.mode = 2;
    }
    public static void setAdminMode() {
        TcsManager.mode = 1;
    }

    //endregion

    //region initializers

    private static void setErrorHandler(ErrorHandler errorHandler) {
        // These private setters are called only from start, so these objects change only through
        // start or clear.
        TcsManager.errorHandler = errorHandler;
    }


    private static void setLogger(Logger logger) {
        TcsManager.logger = logger;
    }


    private static void setSession(TcsProtocol session) {
        TcsManager.session = session;
    }

    //endregion


}
