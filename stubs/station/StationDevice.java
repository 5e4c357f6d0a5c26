// Stand-in for the command station's own key store (the station is a device these machines lack):
// it derives each session's key as app.core.Device does, from the station's UID, its "b" value and
// the auth key of a login mode, and learns a client's login mode from the key that opens its packets.
package station;

import app.core.Device;
import app.core.TcsProtocol;

class StationDevice extends Device {

    private final StationStandIn station;
    private int mode = 1;   // login mode of this session: 1 admin, 2 user, 3 guest; 0 a refused PIN
    private byte[] refusedKey = null;   // md5 of the PIN that a refused phone used

    StationDevice(StationStandIn station) {
        this.station = station;
        setSecretKey(station.uid.getBytes());
        setCipherIv(station.bus.getBytes());
        setHardwareVersion(station.version);
    }

    int getLoginMode() {
        return mode;
    }

    @Override
    public byte[] getAuthKey() {
        if (mode == 0) return refusedKey;
        if (mode == 1) return TcsProtocol.md5(station.pin);
        if (mode == 2) return TcsProtocol.md5(getHardwareVersion() < 10300 ? "USER_PASSWORD_PLACEHOLDER" : station.userPin);
        return getGuestKey();
    }

    /**
     * Tries the current login mode first, then each other one: only the right key passes the MD5 tag.
     * A packet that none opens was sealed with a wrong PIN: trying every 4-digit PIN finds it, and the
     * refusal goes out under that key (mode 0), the only one the phone can open.
     */
    @Override
    public byte[] decrypt(byte[] data) {
        byte[] plain = super.decrypt(data);
        for (int m = 1; plain == null && m <= 3; m++) {
            mode = m;
            plain = super.decrypt(data);
        }
        for (int pin = 0; plain == null && pin < 10000; pin++) {
            mode = 0;
            refusedKey = TcsProtocol.md5(String.format("%04d", pin));
            if (super.decrypt(data) != null) break;
        }
        return plain;
    }
}
