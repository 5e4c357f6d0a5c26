package app.ui;

import android.content.Context;
import android.widget.ToggleButton;

import app.core.Locomotive;

import com.tcs.app.R;
import com.tcs.app.SpeedSeekBar;

/**
 * Train view with the function toggle button hidden and the function layout shown
 */
public class ToggleItemView extends SpeedSeekBar {

    /**
     * A functionsCount of zero or below falls back to 4 slots. The toggle is hidden, so the
     * function layout always shows.
     */
    public ToggleItemView(Context context, Locomotive loco, int speedStepCount, int functionsCount, boolean showPercents) {
        super(context, loco, speedStepCount, functionsCount > 0 ? functionsCount : 4, showPercents);
        ToggleButton btnFunc = (ToggleButton) findViewById(R.id.btnFunc);
        btnFunc.setVisibility(GONE);
        funcLayout.setVisibility(VISIBLE);
    }
}
