// Stand-in for the font callback behind com.google.android.material.internal.q_2: material's own
// TextAppearanceFontCallback, with its two events under the short names that q_2 implements.
package d3;

import android.graphics.Typeface;

import com.google.android.material.resources.TextAppearanceFontCallback;

public abstract class f_2 extends TextAppearanceFontCallback {
    public abstract void b(Typeface typeface, boolean fontResolvedSynchronously);

    public abstract void a(int reason);

    @Override
    public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
        b(typeface, fontResolvedSynchronously);
    }

    @Override
    public void onFontRetrievalFailed(int reason) {
        a(reason);
    }
}
