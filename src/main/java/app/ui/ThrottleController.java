/*
 * Takes each throttle position with the loco's speed-step count; setThrottle only logs them under
 * the tag Throttle as "position/speedSteps", for example 40/128.
 */
package app.ui;

import android.util.Log;

import androidx.fragment.app.FragmentManager;

/**
 * Mobile control of the selected throttle: the seek bar hands it each new position together with
 * the loco's speed steps.
 */
public class ThrottleController {

    private final FragmentManager fragmentManager;

    public ThrottleController(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setThrottle(int position, int speedSteps) {
        Log.i("Throttle", position + "/" + speedSteps);
    }
}
