package app.ui;

import com.tcs.app.TrainView;

/**
 * Holds a single TrainView reference.
 */
public class DeviceHolder {
    /**
     * Starts as null, and getDevice returns null until setDevice is called.
     */
    private TrainView device = null;

    public TrainView getDevice() {
        return device;
    }

    public void setDevice(TrainView v) {
        this.device = v;
    }
}
