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
     * A heightSevenths of zero or below falls back to 4. The toggle is hidden, so the
     * function layout always shows.
     */
    public ToggleItemView(Context context, Locomotive loco, int totalWidth, int heightSevenths, boolean interactive) {
        super(context, loco, totalWidth, heightSevenths > 0 ? heightSevenths : 4, interactive);
        ToggleButton btnFunc = findViewById(R.id.btnFunc);
        btnFunc.setVisibility(GONE);
        funcLayout.setVisibility(VISIBLE);
    }
}
