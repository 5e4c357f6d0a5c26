/*
 * Forwards the fragment's resume and pause to the single Listener as onActivated and
 * onDeactivated. It has no view of its own.
 */
package v4;

import androidx.fragment.app.Fragment;

/**
 * Headless fragment that reports when the handset's control mode is taken up (the screen comes to
 * the front) or left, only in device mode.
 */
public class ModeChooser extends Fragment {

    public interface Listener {
        void onActivated();

        void onDeactivated();
    }

    private Listener listener = null;

    public static ModeChooser newInstance() {
        return new ModeChooser();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both conditions are checked on every resume. A listener set after onResume hears nothing
        // until the next resume, and without device mode neither callback fires.
        if (listener != null && DeviceModeChecker.isDeviceMode()) {
            listener.onActivated();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (listener != null && DeviceModeChecker.isDeviceMode()) {
            listener.onDeactivated();
        }
    }
}
