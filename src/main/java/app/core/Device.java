/*
 * Holds one central station's identity, network addresses, keys and mirrored settings. It is
 * Serializable and sorts newest timestamp first. The setters for settings always update the local
 * field. When their second flag is true and TcsManager has a session, they also push the value to
 * the station as a preference or config packet. applyPreference goes the other way: it decodes a
 * received preference byte and calls the same setters with that flag false, so nothing is echoed
 * back. getAddress picks one usable address from six slots, honouring TcsManager's IPv6 switch.
 * encrypt and decrypt frame payloads with a two-byte length and a 16-byte tag, keyed by getAuthKey
 * for the current login mode.
 */
package app.core;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Device object corresponds to central station.
 */

public class Device implements Serializable, Comparable<Device> {

    /**
     * Types of station IP addresses
     */
    public enum IpKind {
        /**
         * setAddress stores nothing for NONE, and getAddress(kind) returns an empty string for it.
         */
        NONE(0),
        TCS_IPv4_ETH(1),
        TCS_IPv6_ETH(2),
        TCS_IPv4_WIFI(3),
        TCS_IPv6_WIFI(4);

        private int code;

        private IpKind(int c) {
            code = c;
        }
    }

    /**
     * Station status codes
     */
    public enum StationStatus {
        TCS_STATUS_INIT(0),
        TCS_STATUS_START(1),
        TCS_STATUS_START_NOIP(2),
        TCS_STATUS_NO_DCC(3),
        TCS_STATUS_CUT_DCC(4),
        TCS_STATUS_PROG(5),
        TCS_STATUS_FWUPDATE(6),
        TCS_STATUS_ERROR(7);

        private int code;

        private StationStatus(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Preference codes
     */
    public enum PreferenceCode {
        /**
         * Codes are grouped by protocol: XpressNet and Z21 from 0x01, JMRI from 0x21, LocoNet from
         * 0x31. A received byte that matches none of them makes findPreferenceCode return null,
         * and applyPreference then ignores it.
         */
        TCS_PREFERENCE_CODE_XNET_EN(0x01),
        TCS_PREFERENCE_CODE_XNET_AUTOADD(0x02),
        TCS_PREFERENCE_CODE_XNET_PERMISSIONS(0x03),
        TCS_PREFERENCE_CODE_Z21_EN(0x04),
        TCS_PREFERENCE_CODE_Z21_AUTOADD(0x05),
        TCS_PREFERENCE_CODE_Z21_PERMISSIONS(0x06),
        TCS_PREFERENCE_CODE_XNET_DISABLE_ACC_DUPLICITY(0x07),
        TCS_PREFERENCE_CODE_Z21_DISABLE_ACC_DUPLICITY(0x08),
        TCS_PREFERENCE_CODE_XNET_SENSORS(0x09),
        TCS_PREFERENCE_CODE_Z21_SENSORS(0x0A),
        TCS_PREFERENCE_CODE_XNET_ALLOW_CV(0x0B),
        TCS_PREFERENCE_CODE_Z21_ALLOW_CV(0x0C),
        TCS_PREFERENCE_CODE_XNET_SENSORS_START(0x0D),
        TCS_PREFERENCE_CODE_Z21_SENSORS_START(0x0E),
        TCS_PREFERENCE_CODE_JMRI_EN(0x21),
        TCS_PREFERENCE_CODE_JMRI_AUTOADD(0x22),
        TCS_PREFERENCE_CODE_JMRI_PERMISSIONS(0x23),
        TCS_PREFERENCE_CODE_JMRI_SENSORS(0x24),
        TCS_PREFERENCE_CODE_JMRI_ALLOW_CV(0x25),
        TCS_PREFERENCE_CODE_LOCONET_EN(0x31),
        TCS_PREFERENCE_CODE_LOCONET_AUTOADD(0x32),
        TCS_PREFERENCE_CODE_LOCONET_PERMISSIONS(0x33),
        TCS_PREFERENCE_CODE_LOCONET_SENSORS(0x34),
        TCS_PREFERENCE_CODE_LOCONET_ALLOW_CV(0x35);

        private int code;

        private PreferenceCode(int c) {
            code = c;
        }

        /**
         * Narrowed to a byte for the packet. Every constant is at most 0x35, so the value survives
         * the cast unchanged; for example 0x21 stays 33.
         */
        public byte getCode() {
            return (byte)code;
        }
    }

    // Stations are stored in the file "TCS" by Java serialization: the version the class had
    // when they were written, so that renamed methods do not make them unreadable.
    private static final long serialVersionUID = -2612656340471920323L;

    /**
     * Static, so it is shared by every device; getGuestKey hashes it on each call.
     */
    private static String guestPassword = "GUEST_PASSWORD";  //password for guest users

    public String name;                     //central station name
    public byte type;                       //central station type
    public byte guid[] = new byte[16];      //global unique ID of central station
    /**
     * Six address slots: one Ethernet slot per IP family, plus a primary and a secondary WLAN slot
     * per family. setAddress fills them and getAddress picks one.
     */
    private String ipv4Eth = null;          //IPv4 ethernet address
    private String ipv6Eth = null;          //IPv6 ethernet address
    private String ipv4Wifi = null;         //IPv4 WLAN address
    private String ipv6Wifi = null;         //IPv6 WLAN address
    private String ipv4WifiSecondary = null;    //secondary IPv4 WLAN address
    private String ipv6WifiSecondary = null;    //secondary IPv6 WLAN address
    /**
     * Returned by getAdminKey, which getAuthKey uses in admin mode; replaced through setAdminKey.
     */
    private byte[] hardwareId = null;           //auth key of the admin login: md5 of the PIN
    /**
     * Returned by getUserKey, which getAuthKey uses in user mode; replaced through setUserKey.
     */
    private byte[] firmwareId = null;           //auth key of the user login
    /**
     * getHardwareVersion reads these three bytes as [0]*10000 + [1]*100 + [2]. setHardwareVersion
     * only swaps in an array of exactly three bytes.
     */
    public byte[] hardwareVersion = new byte[3];    //hardware version
    /**
     * getFirmwareVersion combines the two bytes as [0]*100 + [1].
     */
    public byte[] firmwareVersion = new byte[]{0, 0};    //firmware version
    /**
     * Fixed 40-byte buffer that setSecretKey copies into rather than replaces. getSecretKeyText
     * trims it into the key text for CipherWrapper, and equals compares devices by these bytes
     * alone.
     */
    public byte[] secretKey = new byte[5*8];        //secret key for encrypted communication
    /**
     * 30 bytes. getCipherIvText trims it the same way before it reaches CipherWrapper. setCipherIv
     * replaces the array outright without a length check.
     */
    public byte[] cipherIv = new byte[3*10];        //initialization vector for encrypted communication
    private boolean active = false;                 //true: selected central station
    /**
     * compareTo orders devices by this value, largest first.
     */
    private long timestamp = 0;                     //timestamp, stations are sorted by it
    private boolean connected = false;
    private boolean initialized = false;
    /**
     * Holds the value given to setDccVoltage; getDccVoltage returns it.
     */
    private int counter = 0;                    //DCC voltage setting [V]
    private boolean online = false;
    /**
     * Also returned by isSendingDisabled. While true, isVersionSupported reports false whatever
     * the hardware version.
     */
    private boolean versionCheckDisabled = false;    //true: disable version check
    private boolean wifi = false;                   //station address is WiFi
    private String info = null;                     //station info
    private String label = null;                    //station label
    private boolean secure = false;
    private TcsManager.NetworkNode mode = null;      //central station mode

    //settings for XpressNet
    private boolean xnetEnabled = false;
    private boolean xnetAutoAdd = false;
    private boolean xnetPermissions = false;
    private boolean xnetDisableAccDuplicity = false;
    /**
     * Holds a sensor bus label, not a code. The setter maps it to a byte only when sending, and
     * applyPreference turns received bytes back into a label.
     */
    private String xnetSensors = "-----";
    private boolean xnetAllowCv = false;
    /**
     * Sent and received as four bytes, least significant first.
     */
    private int xnetSensorsStart = 0;

    //settings for Z21
    private boolean z21Enabled = false;
    private boolean z21AutoAdd = false;
    private boolean z21Permissions = false;
    private String z21Sensors = "-----";
    private boolean z21AllowCv = false;

    //settings for JMRI
    private boolean jmriEnabled = false;
    private boolean jmriAutoAdd = false;
    private boolean jmriPermissions = false;
    private String jmriSensors = "-----";
    private boolean jmriAllowCv = false;

    //settings for LocoNet
    private boolean locoNetEnabled = false;
    private boolean locoNetAutoAdd = false;
    private boolean locoNetPermissions = false;
    private String locoNetSensors = "-----";
    private boolean locoNetAllowCv = false;

    private boolean ready = false;
    private boolean locked = false;
    private boolean pendingPreferences = false;
    /**
     * Stays -1 until setCurrent receives a non-negative value, because negative values are ignored
     * there.
     */
    private int current = -1;                   //track current
    /**
     * Stays -1 until setVoltage receives a non-negative value, because negative values are ignored
     * there.
     */
    private double voltage = -1;                //track voltage [V]
    private boolean powerOn = false;            //true: tracks is powered on
    private boolean extended = false;           //true: extended mode is activated
    private boolean firmwareUpdate = false;     //true: central station is in firmware update mode
    private boolean testMode = false;           //true: test mode is activated
    private boolean proxyMode = false;          //true: proxy mode is activated for this station
    /**
     * Sent to the station as config id 0x07 by setFlags.
     */
    private byte flags = 0;                     //station flags
    private boolean dirty = false;

    /**
     * Check if IP address is valid (not empty, not null, not 0.0.0.0)
     */
    private boolean isValidAddress(String address) {
        if(address == null) return false;
        if(address.isEmpty()) return false;
        if(address.contains("0.0.0.0")) return false;
        return true;
    }

    /**
     * Get station status based on code
     */
    public static Device.StationStatus statusOf(int code){
        // Linear search over the constants. An unknown code, for example 9, falls back to
        // TCS_STATUS_INIT, so callers never receive null.
        for(Device.StationStatus ds : Device.StationStatus.values()){
            if(ds.getCode() == code){
                return ds;
            }
        }
        return Device.StationStatus.TCS_STATUS_INIT;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isXnetEnabled() {
        return xnetEnabled;
    }

    /**
     * Every preference setter follows this pattern. The field changes first and always; the packet
     * goes out only when amandmanSend is true and TcsManager has a session, so with no session the
     * change stays local. A boolean is sent as one byte, 1 for true and 0 for false.
     */
    public void setXnetAutoAdd(boolean xnetAutoAdd, boolean amandmanSend){
        this.xnetAutoAdd = xnetAutoAdd;

        if(amandmanSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            if (xnetAutoAdd) preference[0] = 1;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_XNET_AUTOADD.getCode(), preference);
        }
    }

    public String getLocoNetSensors() {
        return locoNetSensors;
    }

    public boolean isZ21Permissions() {
        return z21Permissions;
    }

    public void setXnetDisableAccDuplicity(boolean xnetDisableAccDuplicity, boolean amandmanSend){
        this.xnetDisableAccDuplicity = xnetDisableAccDuplicity;

        if(amandmanSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            if (xnetDisableAccDuplicity) preference[0] = 1;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_XNET_DISABLE_ACC_DUPLICITY.getCode(), preference);
        }
    }

    /**
     * Example: {1, 5} gives 1*100 + 5 = 105. Java bytes are signed, so a byte above 127 adds a
     * negative amount.
     */
    public long getFirmwareVersion() {
        return firmwareVersion[0] * 100 + firmwareVersion[1];
    }

    public boolean isZ21AllowCv() {
        return z21AllowCv;
    }

    /**
     * applyPreference calls this with amandmanSend false, so a value received from the station is
     * stored without being sent back.
     */
    public void setXnetEnabled(boolean xnetEnabled, boolean amandmanSend){
        this.xnetEnabled = xnetEnabled;

        if(amandmanSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            if (xnetEnabled) preference[0] = 1;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_XNET_EN.getCode(), preference);
        }
    }

    /**
     * Packs the three bytes into one comparable number. {2, 0, 19} gives 20019, the threshold in
     * requestPreferences; {0, 3, 4} gives 304, the minimum in isVersionSupported.
     */
    public long getHardwareVersion(){
        return hardwareVersion[0] * 10000 + hardwareVersion[1] * 100 + hardwareVersion[2];
    }

    public boolean isZ21AutoAdd() {
        return z21AutoAdd;
    }

    /**
     * When sending, sensors must not be null because equals is called on it. An unrecognised label
     * is still stored exactly as given.
     */
    public void setXnetSensors(String sensors, boolean amandmanSend){
        this.xnetSensors = sensors;

        if(amandmanSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            // "S88" sends 1, "RS-BUS" 2 and "RailCom" 3. Any other label, including the "-----"
            // default, leaves the byte at 0.
            if(sensors.equals("S88")) preference[0] = 1;
            else if(sensors.equals("RS-BUS")) preference[0] = 2;
            else if(sensors.equals("RailCom")) preference[0] = 3;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_XNET_SENSORS.getCode(), preference);
        }
    }

    public String getLabel() {
        return label;
    }

    public boolean isZ21Enabled() {
        return z21Enabled;
    }

    public void setXnetSensorsStart(int sensors, boolean amandmanSend){
        this.xnetSensorsStart = sensors;

        if(amandmanSend && TcsManager.getSession() != null) {
            // Least significant byte first: 0x01020304 goes out as {0x04, 0x03, 0x02, 0x01}.
            // applyPreference rebuilds the int in the same order.
            byte[] preference = new byte[] {(byte)(sensors & 0xFF), (byte)((sensors >> 8) & 0xFF), (byte)((sensors >> 16) & 0xFF), (byte)((sensors >> 24) & 0xFF)};
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_XNET_SENSORS_START.getCode(), preference);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Compares the addresses getAddress would pick right now, so the result depends on
     * TcsManager's IPv6 switch. Two devices with no usable address both give an empty string and
     * count as the same. device must not be null.
     */
    public boolean hasDifferentAddress(Device device){
        if (!this.getAddress().equals(device.getAddress())) return true;
        return false;
    }

    /**
     * Same send pattern as the other setters. On receipt, applyPreference treats this code as true
     * only for a byte of exactly 1.
     */
    public void setZ21Permissions(boolean z21Permissions, boolean amandmentSend){
        this.z21Permissions = z21Permissions;

        if(amandmentSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            if (z21Permissions) preference[0] = 1;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_Z21_PERMISSIONS.getCode(), preference);
        }
    }

    /**
     * Get authentication key depending on selected authentication mode
     * @return authentication key
     */
    public byte[] getAuthKey() {
        // Checks run in order, so if several modes report true, admin wins over user and user over
        // guest. With no mode active the key is null, and encrypt and decrypt pass that null into
        // CipherWrapper.
        if(TcsManager.isAdminMode()){
            return getAdminKey();
        } else if(TcsManager.isUserMode()){
            return getUserKey();
        } else if(TcsManager.isGuestMode()){
            return getGuestKey();
        } else return null;
    }

    public void requestPreferences() {
        // Nothing is sent when there is no session or no selected device. Otherwise one get
        // request goes out per preference code.
        if (TcsManager.getSession() != null && TcsManager.getSelectedDevice() != null) {
            for (Device.PreferenceCode item : Device.PreferenceCode.values()) {

                // Uses the selected device's hardware version, not this object's. The condition
                // reduces to this: below 20019, i.e. {2, 0, 19}, skip the two SENSORS_START codes;
                // at or above it, request every code.
                if((TcsManager.getSelectedDevice().getHardwareVersion() < 20019 &&
                        item != Device.PreferenceCode.TCS_PREFERENCE_CODE_XNET_SENSORS_START &&
                        item != Device.PreferenceCode.TCS_PREFERENCE_CODE_Z21_SENSORS_START) ||
                        TcsManager.getSelectedDevice().getHardwareVersion() >= 20019) {

                    TcsManager.getSession().sendGetPreference(item.getCode());
                }
            }
        }
    }

    /**
     * Same send pattern; on receipt, any non-zero byte turns this flag on.
     */
    public void setZ21AllowCv(boolean z21AllowCv, boolean amandmentSend){
        this.z21AllowCv = z21AllowCv;

        if(amandmentSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            if (z21AllowCv) preference[0] = 1;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_Z21_ALLOW_CV.getCode(), preference);
        }
    }

    public byte[] getAdminKey() {
        return hardwareId;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Same send pattern; on receipt, any non-zero byte turns this flag on.
     */
    public void setZ21AutoAdd(boolean z21AutoAdd, boolean amandmanSend){
        this.z21AutoAdd = z21AutoAdd;

        if(amandmanSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            if (z21AutoAdd) preference[0] = 1;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_Z21_AUTOADD.getCode(), preference);
        }
    }

    /**
     * Return authentication key based on guest password
     */
    public byte[] getGuestKey() {
        // Computed fresh from the shared guestPassword on every call, so every device yields the
        // same guest key.
        return TcsProtocol.md5(guestPassword);
    }

    public void setCipherIv(byte[] cipherIv) {
        // Keeps the caller's array itself, unlike copyFrom, which clones the source IV.
        this.cipherIv = cipherIv;
    }

    public void setZ21Enabled(boolean z21Enabled, boolean amandmanSend){
        this.z21Enabled = z21Enabled;

        if(amandmanSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            if (z21Enabled) preference[0] = 1;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_Z21_EN.getCode(), preference);
        }
    }

    public byte[] getUserKey() {
        return firmwareId;
    }

    public void setActive(boolean active){
        this.active = active;
    }

    /**
     * Same label-to-byte mapping as setXnetSensors; a null label throws only when sending.
     */
    public void setZ21Sensors(String sensors, boolean amandmanSend){
        this.z21Sensors = sensors;

        if(amandmanSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            if(sensors.equals("S88")) preference[0] = 1;
            else if(sensors.equals("RS-BUS")) preference[0] = 2;
            else if(sensors.equals("RailCom")) preference[0] = 3;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_Z21_SENSORS.getCode(), preference);
        }
    }

    public String getInfo() {
        return info;
    }

    public void setVoltage(double voltage, boolean amandmanSetParam){
        // Negative values are ignored entirely: nothing is stored and nothing is sent.
        if(voltage >= 0) {
            this.voltage = voltage;
            if (amandmanSetParam && TcsManager.getSession() != null) {
                // Example: 12.5 V is sent as 12500. Anything below one millivolt is dropped by the
                // int cast.
                TcsManager.getSession().sendSetConfig((byte) 0x03, (int) (voltage * 1000));  //voltage in mV
            }
        }
    }

    /**
     * Copy addresses and station definition from another device
     */
    public void copyFrom(Device deviceDefinition) {

        // Each slot is written only when the source returns non-null. getAddress(kind) returns an
        // empty string instead of null for empty WLAN slots, and for IPv6 Ethernet when IPv6 is
        // off. Those calls therefore still store an empty string, which isValidAddress treats as
        // no address. For WLAN, the source's primary-or-secondary value lands in this device's
        // primary or secondary slot according to the source's wifi flag.
        String ipv4Eth = deviceDefinition.getAddress(IpKind.TCS_IPv4_ETH);
        if (ipv4Eth != null) setAddress(ipv4Eth, IpKind.TCS_IPv4_ETH, deviceDefinition.isWifi());
        String ipv4Wifi = deviceDefinition.getAddress(IpKind.TCS_IPv4_WIFI);
        if (ipv4Wifi != null) setAddress(ipv4Wifi, IpKind.TCS_IPv4_WIFI, deviceDefinition.isWifi());
        String ipv6Eth = deviceDefinition.getAddress(IpKind.TCS_IPv6_ETH);
        if (ipv6Eth != null) setAddress(ipv6Eth, IpKind.TCS_IPv6_ETH, deviceDefinition.isWifi());
        String ipv6Wifi = deviceDefinition.getAddress(IpKind.TCS_IPv6_WIFI);
        if (ipv6Wifi != null) setAddress(ipv6Wifi, IpKind.TCS_IPv6_WIFI, deviceDefinition.isWifi());
        // Version and IV arrays are cloned so later changes on one device do not reach the other.
        // secretKey, the admin and user keys, and active, connected and online state are not
        // copied, so this device keeps its own.
        name = deviceDefinition.getName();
        hardwareVersion = deviceDefinition.hardwareVersion.clone();
        firmwareVersion = deviceDefinition.firmwareVersion.clone();
        cipherIv = deviceDefinition.cipherIv.clone();
        type = deviceDefinition.type;
        timestamp = deviceDefinition.getTimestamp();
        initialized = deviceDefinition.isInitialized();
        secure = deviceDefinition.isSecure();
        wifi = deviceDefinition.isWifi();
        info = deviceDefinition.getInfo();
        label = deviceDefinition.getLabel();
        secure = deviceDefinition.isSecure();
    }

    /**
     * Decode byte to Enum type of data preference (based on definition)
     */
    PreferenceCode findPreferenceCode(byte code){
        // Returns null for any byte without a constant; applyPreference stops there.
        for(Device.PreferenceCode dpc : Device.PreferenceCode.values()){
            if(dpc.getCode() == code){
                return dpc;
            }
        }
        return null;
    }

    public void setCurrent(int current, boolean amandmanSetParam) {
        // Negative values are ignored. Otherwise the value is stored and sent unchanged as config
        // id 0x00.
        if(current >= 0) {
            this.current = current;
            if (amandmanSetParam && TcsManager.getSession() != null) {
                TcsManager.getSession().sendSetConfig((byte) 0x00, current);
            }
        }
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSecretKeyText(){
        // Decodes the 40 bytes with the platform charset. trim then removes leading and trailing
        // characters up to space, which includes the zero bytes filling an unused tail.
        return new String(this.secretKey).trim();
    }

    public void setDccVoltage(byte dccVoltage) {
        // The byte is widened with its sign, so 0xFF is stored as -1.
        this.counter = dccVoltage;
    }

    public String getHardwareVersionText(){
        // Example: {2, 0, 19} gives "2.0.19".
        return hardwareVersion[0] + "." + hardwareVersion[1] + "." + hardwareVersion[2];
    }

    public void setProxyMode(boolean proxyMode, boolean amandmanSetParam){
        this.proxyMode = proxyMode;
        if(amandmanSetParam && TcsManager.getSession() != null){
            TcsManager.getSession().sendSetConfig((byte)0x06, proxyMode ? 1 : 0);    //set proxy mode
        }
    }

    public TcsManager.NetworkNode getMode(){
        return this.mode;
    }

    public void setTestMode(boolean testMode, boolean amandmanSetParam){
        this.testMode = testMode;
        if(amandmanSetParam && TcsManager.getSession() != null){
            TcsManager.getSession().sendSetConfig((byte)0x05, testMode ? 1 : 0);    //set test mode
        }
    }

    public String getXnetSensors() {
        return xnetSensors;
    }

    public void setVersionCheckDisabled(boolean status){
        this.versionCheckDisabled = status;
    }

    public int getXnetSensorsStart() {
        return xnetSensorsStart;
    }

    public void setFlags(byte flags, boolean amandmanSetParam){
        this.flags = flags;
        if(amandmanSetParam && TcsManager.getSession() != null){
            // flags is widened to int with its sign before sending, so 0x80 goes out as -128.
            TcsManager.getSession().sendSetConfig((byte)0x07, flags);  //set flags
        }
    }

    public String getZ21Sensors() {
        return z21Sensors;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isWifi() {
        return wifi;
    }

    public void setReady(boolean ready){
        this.ready = ready;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setFirmwareUpdate(boolean firmwareUpdate, boolean amandmanSetParam){
        this.firmwareUpdate = firmwareUpdate;
        if(amandmanSetParam && TcsManager.getSession() != null){
            TcsManager.getSession().sendSetConfig((byte)0x04, firmwareUpdate ? 1 : 0);    //set firmware update mode
        }
    }

    public boolean isActive(){
        return active;
    }

    /**
     * add IP address of central station
     * @param address IP address
     * @param kind IPv4, IPv6, Eth, Wifi
     */
    public void setAddress(String address, IpKind kind, boolean isWifi){
        // Ethernet kinds return immediately and leave the wifi flag alone. WLAN kinds break out of
        // the switch so that this.wifi takes isWifi after storing. isWifi chooses the primary or
        // secondary WLAN slot.
        switch (kind){
            case TCS_IPv4_ETH:
                this.ipv4Eth = address;
                return;
            case TCS_IPv6_ETH:
                this.ipv6Eth = address;
                return;
            case TCS_IPv4_WIFI:
                if(isWifi){ //primary wifi IP
                    this.ipv4Wifi = address;
                } else{ //secondary wifi IP
                    this.ipv4WifiSecondary = address;
                }
                break;
            case TCS_IPv6_WIFI:
                if(isWifi){ //primary wifi IP
                    // For IPv6 the other WLAN slot is cleared, so only one IPv6 WLAN address is
                    // held at a time. For IPv4 both slots can stay filled.
                    this.ipv6WifiSecondary = null;
                    this.ipv6Wifi = address;
                } else{ //secondary wifi IP
                    this.ipv6Wifi = null;
                    this.ipv6WifiSecondary = address;
                }
                break;
            // NONE stores nothing and leaves the wifi flag unchanged.
            default:
                return;
        }
        this.wifi = isWifi;
    }

    public boolean isVersionSupported(){
        byte[] supportedVersion = new byte[]{0, 3, 4};
        // Minimum is 0*10000 + 3*100 + 4 = 304. Hardware {0, 3, 4} passes and {0, 3, 3}, which
        // gives 303, fails.
        long supportedVer = supportedVersion[0] * 10000 + supportedVersion[1] * 100 + supportedVersion[2];

        if(versionCheckDisabled) return false;
        return getHardwareVersion() >= supportedVer;
    }

    public void setJmriPermissions(boolean jmriPermissions, boolean amandmentSend) {
        this.jmriPermissions = jmriPermissions;

        if(amandmentSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            if (jmriPermissions) preference[0] = 1;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_JMRI_PERMISSIONS.getCode(), preference);
        }
    }

    public boolean isProxyMode(){
        return this.proxyMode;
    }

    public void setJmriAllowCv(boolean jmriAllowCv, boolean amandmentSend){
        this.jmriAllowCv = jmriAllowCv;

        // Same send pattern; it reads the field just assigned, which equals the argument.
        if(amandmentSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            if (this.jmriAllowCv) preference[0] = 1;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_JMRI_ALLOW_CV.getCode(), preference);
        }
    }

    public boolean isTestMode(){
        return this.testMode;
    }

    public void setJmriAutoAdd(boolean status, boolean amandmentSend){
        this.jmriAutoAdd = status;

        if(amandmentSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            if (status) preference[0] = 1;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_JMRI_AUTOADD.getCode(), preference);
        }
    }

    /**
     * No packet goes to a device whose version check is disabled, such as the demo entry.
     */
    public boolean isSendingDisabled(){
        return versionCheckDisabled;
    }

    public boolean isVersionCheckDisabled(){
        return versionCheckDisabled;
    }

    public void setJmriEnabled(boolean jmriEnabled, boolean amandmentSend){
        this.jmriEnabled = jmriEnabled;

        if(amandmentSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            if (jmriEnabled) preference[0] = 1;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_JMRI_EN.getCode(), preference);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setJmriSensors(String jmriSensors, boolean amandmentSend){
        this.jmriSensors = jmriSensors;

        if(amandmentSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            // Same label-to-byte mapping as the other sensor setters; an unknown label sends 0.
            if(jmriSensors.equals("S88")) preference[0] = 1;
            else if(jmriSensors.equals("RS-BUS")) preference[0] = 2;
            else if(jmriSensors.equals("RailCom")) preference[0] = 3;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_JMRI_SENSORS.getCode(), preference);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void setLocoNetPermissions(boolean locoNetPermissions, boolean amandmentSend){
        this.locoNetPermissions = locoNetPermissions;

        if(amandmentSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            if (this.locoNetPermissions) preference[0] = 1;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_LOCONET_PERMISSIONS.getCode(), preference);
        }
    }

    public boolean isFirmwareUpdate() {
        return firmwareUpdate;
    }

    public void setLocoNetAllowCv(boolean locoNetAllowCv, boolean amandmentSend){
        this.locoNetAllowCv = locoNetAllowCv;

        if(amandmentSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            if (this.locoNetAllowCv) preference[0] = 1;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_LOCONET_ALLOW_CV.getCode(), preference);
        }

    }

    public boolean hasEthernetAddress(){
        // IPv4 Ethernet always counts when usable. IPv6 Ethernet counts only while TcsManager has
        // IPv6 enabled.
        if(isValidAddress(ipv4Eth)) return true;
        if(TcsManager.isIpv6Enabled()){
            if(isValidAddress(ipv6Eth)) return true;
        }
        return false;
    }

    public void setLocoNetAutoAdd(boolean locoNetAutoAdd, boolean amandmentSend) {
        this.locoNetAutoAdd = locoNetAutoAdd;

        if(amandmentSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            if (locoNetAutoAdd) preference[0] = 1;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_LOCONET_AUTOADD.getCode(), preference);
        }

    }

    public boolean hasWifiAddress(){
        // Either WLAN slot counts, primary or secondary. IPv6 slots are checked only while IPv6 is
        // enabled.
        if(isValidAddress(ipv4WifiSecondary)) return true;
        if(isValidAddress(ipv4Wifi)) return true;
        if(TcsManager.isIpv6Enabled()){
            if(isValidAddress(ipv6WifiSecondary)) return true;
            if(isValidAddress(ipv6Wifi)) return true;
        }
        return false;
    }

    public void setLocoNetEnabled(boolean locoNetEnabled, boolean amandmentSend) {
        this.locoNetEnabled = locoNetEnabled;

        if(amandmentSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            if (locoNetEnabled) preference[0] = 1;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_LOCONET_EN.getCode(), preference);
        }
    }

    public void setLocoNetSensors(String locoNetSensors, boolean amandmentSend) {
        this.locoNetSensors = locoNetSensors;

        if(amandmentSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            if(locoNetSensors.equals("S88")) preference[0] = 1;
            else if(locoNetSensors.equals("RS-BUS")) preference[0] = 2;
            else if(locoNetSensors.equals("RailCom")) preference[0] = 3;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_LOCONET_SENSORS.getCode(), preference);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null) {
            if(obj instanceof Device) {
                Device d = (Device) obj;
                // Two devices are equal exactly when their 40 secretKey bytes match, whatever
                // their name, address or type.
                return Arrays.equals(this.secretKey, d.secretKey);
            } else return false;
        } else return false;
    }

    public boolean isJmriPermissions() {
        return jmriPermissions;
    }

    public void setPendingPreferences(boolean pendingPreferences, boolean amandmentSend) {
        this.pendingPreferences = pendingPreferences;
        if(amandmentSend && TcsManager.getSession() != null) {
            // This flag goes to the station through sendSetLogging, not as a preference code.
            TcsManager.getSession().sendSetLogging(pendingPreferences);
        }
    }

    public boolean isJmriAllowCv() {
        return jmriAllowCv;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isJmriAutoAdd() {
        return jmriAutoAdd;
    }

    public boolean isJmriEnabled() {
        return jmriEnabled;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isLocoNetPermissions() {
        return locoNetPermissions;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void clearAddresses(){
        // After this, getAddress returns an empty string until setAddress runs again. The wifi
        // flag keeps its old value.
        ipv4Eth = ipv4WifiSecondary = ipv4Wifi = ipv6Eth = ipv6WifiSecondary = ipv6Wifi = null;
    }

    public boolean isLocoNetAllowCv() {
        return locoNetAllowCv;
    }

    public void setAdminKey(byte[] adminKey) {
        this.hardwareId = adminKey;
    }

    @Override
    public int compareTo(Device o) {
        // Arguments are reversed so sorting puts the newest timestamp first: timestamps 5 and 9
        // sort as 9, 5. Long.compare avoids the overflow a subtraction could hit.
        return Long.compare(o.timestamp, this.timestamp);
    }

    public boolean isLocoNetAutoAdd() {
        return locoNetAutoAdd;
    }

    public void setUserKey(byte[] userKey) {
        this.firmwareId = userKey;
    }

    public boolean isLocoNetEnabled() {
        return locoNetEnabled;
    }

    public void setType(byte type) {
        this.type = type;
    }

    /**
     * Decrypt received data. Return decrypted and authenticated data.
     * @param data encrypted data with authentication tag.
     * @return decrypted data without authentication tag
     */
    public byte[] decrypt(byte[] data){
        // A new CipherWrapper is built on every call from the trimmed key text, the trimmed IV
        // text and the current login-mode key. Switching login mode between calls therefore
        // changes the key used.
        CipherWrapper cipherWrapper = new CipherWrapper("AES/ECB/NoPadding", getSecretKeyText(), getCipherIvText(), getAuthKey());
        byte[] output = null;
        byte[] rawData = null;

        try {
            byte[] encrypted = data; //received data
            byte[] decrypted;
            int rawDataSize;

            byte[] tag = new byte[16];
            byte[] decryptedTag;

            // The layout parsed below is two length bytes (low byte first), the payload, zero
            // padding, and a final 16-byte tag. With ECB each block decrypts on its own, so one
            // call recovers both payload and tag.
            decrypted = cipherWrapper.decrypt(encrypted);

            //check data size
            if(data.length < 16) return null;

            //compute data size from first 2 bytes
            rawDataSize = ((decrypted[0] & 0xFF) | ((decrypted[1] & 0xFF) << 8)) & 0xFFFF;
            // Example: leading bytes 0x05, 0x00 give a payload length of 5. A length larger than
            // the whole decrypted block is rejected with null.
            if(rawDataSize > decrypted.length) return null;

            //get raw data
            rawData = new byte[decrypted.length - tag.length];
            int index = 0;
            // rawData is everything before the last 16 bytes, including the length bytes and
            // padding. That is the same range encrypt builds its tag over, so the two tags can
            // match.
            for(int i = 0; i < rawData.length; i++){
                rawData[i] = decrypted[i];
            }

            //compute own TAG on raw data (including first 2 bytes - size bytes)
            decryptedTag = cipherWrapper.md5Bytes(rawData);

            //get final decrypted data
            byte[] result = new byte[rawDataSize];
            // The payload starts after the two length bytes. If the stated length reaches past the
            // data, an index exception is caught below and the method returns null.
            for(int i = 0; i < result.length; i++){
                result[i] = decrypted[i + 2];
            }

            //get received tag
            for(int i = encrypted.length - tag.length; i < encrypted.length - tag.length + tag.length; i++){
                // Fills tag with the last 16 decrypted bytes, the received tag.
                tag[index++] = decrypted[i];
            }

            //authenticate data by comparing local and decrypted tag
            if(!Arrays.equals(tag, decryptedTag)) return null;

            // Reached only when the tags match. Every earlier return or exception leaves the
            // result null, so callers need only check for null.
            output = result;
        } catch (Exception e) {
            // The exception is recorded with Crashlytics and printed. output stays null.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return output;
    }

    public boolean isPendingPreferences() {
        return pendingPreferences;
    }

    public void skipValue(int value){
    }

    /**
     * Encrypt data using AES algorithm
     * @param data data for encryption
     * @return encrypted data with authentication tag
     */
    public byte[] encrypt(byte[] data){
        // Built the same way as in decrypt, so both directions use the same key for the current
        // login mode.
        CipherWrapper cipherWrapper = new CipherWrapper("AES/ECB/NoPadding", getSecretKeyText(), getCipherIvText(), getAuthKey());
        byte[] output = null;

        try {
            // The size is rounded up to whole 16-byte blocks because the cipher uses NoPadding.
            // With 5 data bytes, 2 + 5 = 7, plus 9 gives 16. When 2 + length is already a multiple
            // of 16, a full extra block is added: 14 data bytes give 32.
            byte[] payload = new byte[2 + data.length + (16 - (2 + data.length) % 16)];    //first 2 bytes is length
            byte[] encrypted;
            byte[] encryptedTag;

            //Add size to first 2 bytes
            payload[0] = (byte)(data.length & 0xFF);
            // Low byte first, matching decrypt; only the low 16 bits fit. Example: a length of 300
            // is written as 0x2C, 0x01.
            payload[1] = (byte)((data.length >> 8) & 0xFF);

            //add data
            for(int i = 0; i < data.length; i++){
                payload[i + 2] = data[i];
            }

            //construct tag
            byte[] tag = cipherWrapper.md5Bytes(payload);

            //encrypt data with tag
            encrypted = cipherWrapper.encrypt(payload);

            //construct final output
            output = new byte[encrypted.length + 16];
            // Output is the encrypted payload followed by the separately encrypted tag. decrypt
            // relies on this order and reads the final 16 bytes as the tag.
            int index = 0;
            for(int i = 0; i < encrypted.length; i++){
                output[index++] = encrypted[i];
            }
            // output has exactly 16 bytes left for the encrypted tag, matching the 16-byte tag
            // decrypt reads back.
            encryptedTag = cipherWrapper.encrypt(tag);
            for(int i = 0; i < encryptedTag.length; i++){
                output[index++] = encryptedTag[i];
            }
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            // Any failure returns null, after the exception is recorded and printed.
            output = null;
            e.printStackTrace();
        }

        return output;
    }

    public boolean isConnected(){
        return this.connected;
    }

    /**
     * Apply preference received from central station (without sending it back).
     * @param paramType parameter number
     * @param value array of data (parameters)
     */
    public void applyPreference(byte paramType, byte[] value){
        // value must hold at least one byte, or four for SENSORS_START. Otherwise an index
        // exception reaches the caller.
        PreferenceCode code = findPreferenceCode(paramType);
        if (code == null) return;   //unknown preference code

        switch(code) {
            case TCS_PREFERENCE_CODE_XNET_EN:
                // Every setter here receives false as its second argument, so the received value
                // is stored but not sent back.
                setXnetEnabled(value[0] == 0 ? false : true, false);
                break;

            case TCS_PREFERENCE_CODE_XNET_AUTOADD:
                setXnetAutoAdd(value[0] == 0 ? false : true, false);
                break;

            case TCS_PREFERENCE_CODE_XNET_PERMISSIONS:
                // Permission flags are true only for a byte of exactly 1; enable, auto-add,
                // duplicity-off and allow-CV flags are true for any non-zero byte. A 2 therefore
                // turns XNET_EN on but leaves XNET_PERMISSIONS off.
                setXnetPermissions(value[0] == 1 ? true : false, false);
                break;

            case TCS_PREFERENCE_CODE_XNET_DISABLE_ACC_DUPLICITY:
                setXnetDisableAccDuplicity(value[0] == 1 ? true : false, false);
                break;

            case TCS_PREFERENCE_CODE_XNET_SENSORS:
                // The sensor byte is turned into a label through a throwaway Sensor, and the label
                // is what gets stored.
                Sensor.SensorType type = new Sensor(0, value[0], 0).getType();
                setXnetSensors(type.getLabel(), false);
                break;

            case TCS_PREFERENCE_CODE_XNET_SENSORS_START:
                // Rebuilds the int from four bytes, low byte first. The masks stop each byte's
                // sign from spreading: {0x10, 0x27, 0x00, 0x00} gives 10000.
                int sensorsStart =value[3] << 24 & 0xFF000000 | value[2] << 16 & 0x00FF0000 | value[1] << 8 & 0x0000FF00 | value[0] & 0x000000FF;
                setXnetSensorsStart(sensorsStart, false);
                break;

            case TCS_PREFERENCE_CODE_XNET_ALLOW_CV:
                setXnetAllowCv(value[0] == 0 ? false : true, false);
                break;

            case TCS_PREFERENCE_CODE_Z21_EN:
                setZ21Enabled(value[0] == 0 ? false : true, false);
                break;

            case TCS_PREFERENCE_CODE_Z21_AUTOADD:
                setZ21AutoAdd(value[0] == 0 ? false : true, false);
                break;

            case TCS_PREFERENCE_CODE_Z21_PERMISSIONS:
                setZ21Permissions(value[0] == 1 ? true : false, false);
                break;

            case TCS_PREFERENCE_CODE_Z21_SENSORS:
                Sensor.SensorType z21Type = new Sensor(0, value[0], 0).getType();
                setZ21Sensors(z21Type.getLabel(), false);
                break;

            case TCS_PREFERENCE_CODE_Z21_ALLOW_CV:
                setZ21AllowCv(value[0] == 0 ? false : true, false);
                break;

            case TCS_PREFERENCE_CODE_JMRI_EN:
                setJmriEnabled(value[0] == 0 ? false : true, false);
                break;
            case TCS_PREFERENCE_CODE_JMRI_AUTOADD:
                setJmriAutoAdd(value[0] == 0 ? false : true, false);
                break;
            case TCS_PREFERENCE_CODE_JMRI_PERMISSIONS:
                setJmriPermissions(value[0] == 1 ? true : false, false);
                break;
            case TCS_PREFERENCE_CODE_JMRI_SENSORS:
                Sensor.SensorType jmriType = new Sensor(0, value[0], 0).getType();
                setJmriSensors(jmriType.getLabel(), false);
                break;
            case TCS_PREFERENCE_CODE_JMRI_ALLOW_CV:
                setJmriAllowCv(value[0] == 0 ? false : true, false);
                break;

            case TCS_PREFERENCE_CODE_LOCONET_EN:
                setLocoNetEnabled(value[0] == 0 ? false : true, false);
                break;
            case TCS_PREFERENCE_CODE_LOCONET_AUTOADD:
                setLocoNetAutoAdd(value[0] == 0 ? false : true, false);
                break;
            case TCS_PREFERENCE_CODE_LOCONET_PERMISSIONS:
                setLocoNetPermissions(value[0] == 1 ? true : false, false);
                break;
            case TCS_PREFERENCE_CODE_LOCONET_SENSORS:
                Sensor.SensorType locoType = new Sensor(0, value[0], 0).getType();
                setLocoNetSensors(locoType.getLabel(), false);
                break;
            case TCS_PREFERENCE_CODE_LOCONET_ALLOW_CV:
                setLocoNetAllowCv(value[0] == 0 ? false : true, false);
                break;
            // Codes with no case here, such as Z21_SENSORS_START and Z21_DISABLE_ACC_DUPLICITY,
            // are ignored.
            default:
                break;
        }
    }

    public boolean isExtended(){
        return extended;
    }

    /**
     * Set firmware version of central station
     */
    public void setFirmwareVersion(byte[] firmwareVersion){
        // Arrays shorter than two bytes are ignored. The caller's array is kept as is, not copied,
        // and getFirmwareVersion reads only its first two bytes.
        if(firmwareVersion.length >= 2) {
            this.firmwareVersion = firmwareVersion;
        }
    }

    public boolean isPowerOn(){
        return powerOn;
    }

    public void setInfo(String info){
        this.info = info;
    }

    public String getAddress(){
        //priority: ipv6 ethernet, ipv6 wifi, ipv6 2nd wifi, ipv4 ethernet, ipv4 wifi, ipv4 2nd wifi
        if(TcsManager.isIpv6Enabled()){
            if(isValidAddress(ipv6Eth)) {
                return ipv6Eth;
            } else if(isValidAddress(ipv6Wifi)) {
                return ipv6Wifi;
            } else if(isValidAddress(ipv6WifiSecondary)) {
                return ipv6WifiSecondary;
            }
        }
        if(isValidAddress(ipv4Eth)) {
            return ipv4Eth;
        } else if(isValidAddress(ipv4Wifi)) {
            return ipv4Wifi;
        } else if(isValidAddress(ipv4WifiSecondary)) {
            return ipv4WifiSecondary;
        } else {
            // Empty string, never null, when no slot is usable; hasDifferentAddress relies on that
            // for equals.
            return "";
        }
    }

    public void setConnected(boolean connected){
        this.connected = connected;
    }

    public String getCipherIvText(){
        return new String(this.cipherIv).trim();
    }

    public boolean isGatewayType(){
        return type == (byte)0x03 ||
                type == (byte)0x04 ||
                type == (byte)0x05;
    }

    public void setExtended(boolean extended, boolean amandmanSetParam){
        this.extended = extended;
        if(amandmanSetParam && TcsManager.getSession() != null){
            TcsManager.getSession().sendSetConfig((byte)0x02, extended ? 1 : 0);    //set extended mode
        }
    }

    public boolean isTypeSeven() {
        return type == (byte)0x07;
    }

    public void setSecretKey(byte[] key){
        // A key longer than 40 bytes is dropped without any change. A shorter key overwrites only
        // its own length at the start of the buffer, and the bytes after it keep their earlier
        // contents.
        if(key.length <= this.secretKey.length) {
            for(int i = 0; i < key.length; i++){
                secretKey[i] = key[i];
            }
        }
    }

    public boolean isTypeSix() {
        return type == (byte)0x06;
    }

    public void setPowerOn(boolean powerOn, boolean amandmenSetParam){
        this.powerOn = powerOn;
        if(amandmenSetParam && TcsManager.getSession() != null){
            // Sent as config id 0x01, 1 for on and 0 for off.
            TcsManager.getSession().sendSetConfig((byte)0x01, powerOn ? 1 : 0);
        }
    }

    @Override
    public String toString() {
        // Returns name as is, which stays null until a name is set or copied.
        return name;
    }

    public double getVoltage() {
        return voltage;
    }

    public boolean isOnline() {
        return online;
    }

    public void setHardwareVersion(byte[] hardwareVersion) {
        // Anything other than exactly three bytes is ignored, which keeps getHardwareVersion's
        // three reads in range.
        if(hardwareVersion.length == 3) {
            this.hardwareVersion = hardwareVersion;
        }
    }

    public int getCurrent() {
        return current;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public int getDccVoltage() {
        return counter;
    }

    public boolean isXnetPermissions() {
        return xnetPermissions;
    }

    public void setMode(TcsManager.NetworkNode networkNode){
        this.mode = networkNode;
    }

    public byte getFlags() {
        return flags;
    }

    public boolean isXnetAllowCv() {
        return xnetAllowCv;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * Return IP address of central station
     * @param kind IPv4, IPv6, Ethernet, WiFi
     * @return address
     */
    public String getAddress(IpKind kind){
        // Unlike getAddress(), this makes no validity check. IPv4 Ethernet can return null, as can
        // IPv6 Ethernet while IPv6 is on. The other cases return an empty string when nothing is
        // stored or IPv6 is off. For WLAN, the primary slot wins over the secondary.
        switch (kind){
            case TCS_IPv4_ETH:
                return ipv4Eth;
            case TCS_IPv6_ETH:
                if(TcsManager.isIpv6Enabled()){
                    return ipv6Eth;
                } else return "";
            case TCS_IPv4_WIFI:
                if(ipv4Wifi != null) return ipv4Wifi;
                else if(ipv4WifiSecondary != null) return ipv4WifiSecondary;
                else return "";
            case TCS_IPv6_WIFI:
                if(TcsManager.isIpv6Enabled()){
                    if(ipv6Wifi != null) return ipv6Wifi;
                    else if(ipv6WifiSecondary != null) return ipv6WifiSecondary;
                    else return "";
                } else return "";
            default:
                return "";
        }
    }

    public boolean isXnetAutoAdd() {
        return xnetAutoAdd;
    }

    public void setXnetPermissions(boolean xnetPermissions, boolean amandmanSend) {
        this.xnetPermissions = xnetPermissions;

        if(amandmanSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            if (xnetPermissions) preference[0] = 1;
            // Same send pattern; on receipt, applyPreference sets this flag only for a byte of
            // exactly 1.
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_XNET_PERMISSIONS.getCode(), preference);
        }
    }

    public String getJmriSensors() {
        return jmriSensors;
    }

    public boolean isXnetDisableAccDuplicity() {
        return xnetDisableAccDuplicity;
    }

    public void setXnetAllowCv(boolean xnetAllowCv, boolean amandmanSend){
        this.xnetAllowCv = xnetAllowCv;

        if(amandmanSend && TcsManager.getSession() != null) {
            byte[] preference = new byte[] {0};
            // Same send pattern; on receipt, any non-zero byte turns this flag on.
            if (this.xnetAllowCv) preference[0] = 1;
            TcsManager.getSession().sendSetPreference(PreferenceCode.TCS_PREFERENCE_CODE_XNET_ALLOW_CV.getCode(), preference);
        }
    }
}
