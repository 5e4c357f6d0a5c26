// Stand-in for the text appearance behind com.google.android.material.internal.q_2: it hands on to
// material's own TextAppearance, under the short names that q_2 calls.
package d3;

import android.content.Context;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;

public class d_2 extends TextAppearance {
    public d_2(Context context, int styleResId) {
        super(context, styleResId);
    }

    /** Sets the paint's size, typeface and spacing: what measuring needs. */
    public void o(Context context, TextPaint paint, f_2 callback) {
        updateMeasureState(context, paint, callback);
    }

    /** Sets all that drawing needs, colours included. */
    public void n(Context context, TextPaint paint, f_2 callback) {
        updateDrawState(context, paint, callback);
    }
}
