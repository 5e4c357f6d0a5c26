/*
 * Stores one interface configuration as raw numbers and answers questions about it through
 * predicates and a printable type name. The constructor and copyFrom both write the same seven
 * fields through the same setters, and active is kept apart from them. Protocol maps to a name in
 * getTypeName, mode 1 means allowed, flags 1 means admin, and options picks one of four connection
 * states. The static helpers test a bare number and need no instance. findById looks an entry up
 * by id in a caller's list.
 */
package app.core;

import java.io.Serializable;
import java.util.List;

/**
 * One interface configuration. Mode, options and flags are each compared against one exact
 * value, never tested as bit masks.
 */
public class NetworkConfig implements Serializable {
    private String name;
    private byte flags;
    /**
     * Held by reference: setData and copyFrom keep the caller's array, so later writes to that
     * array show through getData.
     */
    private byte[] payload;
    private int id;
    private int protocol;
    private int mode;
    private int options;
    /**
     * Starts true and only setActive changes it; neither the constructor nor copyFrom writes it.
     */
    private boolean active = true;

    /**
     * These helpers take a bare number, so they work before any object exists; type 2 passes
     * isWifiCode, isWifiProtocol and isWifiMode, and type 4 passes isLocoNetCode.
     */
    public static boolean isWifiCode(int type) {
        return (type == 2);
    }

    public static boolean isLocoNetCode(int type) {
        return (type == 4);
    }

    public static boolean isWifiProtocol(int type) {
        return (type == 2);
    }

    public static boolean isWifiMode(int type) {
        return (type == 2);
    }

    /**
     * No setter checks its value, so any number is stored; an unknown value only makes the
     * matching predicates false.
     */
    public NetworkConfig(String name, byte[] data, int id, int protocol, byte flags, int mode, int options)
    {
        setName(name);
        setData(data);
        setId(id);
        setProtocol(protocol);
        setMode(mode);
        setOptions(options);
        setFlags(flags);
    }

    //region getters & setters

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return payload;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Compares the whole byte, so flags 1 is admin while 3 or -1 are not.
     */
    public boolean isAdmin() {
        return flags == 1;
    }

    /**
     * Returns interface id.
     */
    public int getId() {
        return id;
    }

    /**
     * Returns interface type.
     */
    private int getProtocol() {
        return protocol;
    }

    /**
     * Returns interface option.
     */
    private int getOptions() {
        return options;
    }

    /**
     * Returns interface type, printable.
     */
    public String getTypeName() {
        // Protocols 1 to 8 each give a name, e.g. 6 gives "BLE"; 0, negatives and 9 or more give
        // the empty string.
        if (getProtocol() == 1)
            return "IP";
        else if (getProtocol() == 2)
            return "WIFI";
        else if (getProtocol() == 3)
            return "XNET";
        else if (getProtocol() == 4)
            return "LOCONET";
        else if (getProtocol() == 5)
            return "UART";
        else if (getProtocol() == 6)
            return "BLE";
        else if (getProtocol() == 7)
            return "USB";
        else if (getProtocol() == 8)
            return "Z21";
        else return "";
    }

    /**
     * Mode 1 alone counts as allowed; since setMode is private, mode changes only through the
     * constructor or copyFrom.
     */
    public boolean isAllowed() {
        return mode == 1;
    }

    /**
     * These are exact matches. An options value of 3 makes both isConnected and isDisconnected
     * false.
     */
    public boolean isConnected() {
        return getOptions() == 1;
    }

    public boolean isDisconnected() {
        return getOptions() == 2;
    }

    /**
     * Connected, disconnected, pending and disconnecting use options 1, 2, 4 and 8, so at most one
     * is true, and options 0 makes all four false.
     */
    public boolean isPending() {
        return getOptions() == 4;
    }

    public boolean isDisconnecting() {
        return getOptions() == 8;
    }


    public void setName(String name) {
        this.name = name;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public void setData(byte[] data) {
        this.payload = data;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    private void setId(int id) {
        this.id = id;
    }

    private void setMode(int mode) {
        this.mode = mode;
    }

    private void setOptions(int options) {
        this.options = options;
    }

    private void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    //endregion

    //region editors

    /**
     * Copies another configuration.
     * @param other configuration to copy.
     */
    public void copyFrom(NetworkConfig other) {
        // Every field except active is taken from other, so the target keeps its own active flag,
        // and both objects then share one payload array.
        setName(other.name);
        setData(other.payload);
        setId(other.id);
        setProtocol(other.protocol);
        setMode(other.mode);
        setOptions(other.options);
        setFlags(other.flags);
    }

    /**
     * Scans in list order and returns the first match, so with duplicate ids the earliest entry
     * wins; returns null when none matches, and a null list throws NullPointerException.
     */
    public static NetworkConfig findById(List<NetworkConfig> list, int id)
    {
        for(int i = 0; i < list.size(); i++)
        {
            if(list.get(i).getId() == id)
                return list.get(i);
        }
        return null;
    }

    //endregion
}
