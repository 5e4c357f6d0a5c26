/*
 * Static helpers with no state. Each call queries the key map again, and the led methods only log
 * the requested indicator pattern, and only when device mode holds.
 */
package v4;

import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

/**
 * Tells whether the app runs on a handset with its own control keys (BUTTON_2 stops all, BUTTON_3
 * selects the next train), and drives its stop indicator.
 */
public class DeviceModeChecker {

    public static boolean isDeviceMode() {
        // Both keys must be present; a device with only one of them is not in device mode.
        return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_2)
                && KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_3);
    }

    public static boolean isActive() {
        // isActive and isCompactMode always give the same answer as isDeviceMode.
        return isDeviceMode();
    }

    public static boolean isCompactMode() {
        return isDeviceMode();
    }

    /**
     * Indicator led steady (on) or off.
     */
    public static void stopAll(int led, boolean on) {
        if (isDeviceMode()) {
            // Only a log line is written, e.g. led 1 with on true logs "led 1 on".
            Log.i("DeviceMode", "led " + led + (on ? " on" : " off"));
        }
    }

    /**
     * Indicator led blinking with the given on and off times in ms.
     */
    public static void goAll(int led, int onMs, int offMs) {
        if (isDeviceMode()) {
            Log.i("DeviceMode", "led " + led + " blink " + onMs + "/" + offMs);
        }
    }
}
