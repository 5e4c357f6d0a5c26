package app.ui;

import com.tcs.app.TrainView;

/**
 * Holds a single TrainView reference.
 */
public class DeviceHolder {
    /**
     * Starts as null, and getView returns null until setView is called.
     */
    private TrainView view = null;

    public TrainView getView() {
        return view;
    }

    public void setView(TrainView v) {
        this.view = v;
    }
}
