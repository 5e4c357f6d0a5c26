package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

/**
 * Holds a TextPaint and caches the width of the last measured text. Font callbacks mark that cache
 * dirty and notify the delegate, which is held through a WeakReference and may already be gone.
 */
public class q_2 {
    private d3.d_2 f;

    private final TextPaint a = new TextPaint(1);
    private final d3.f_2 b = new d3.f_2() {
        @Override
        public void b(Typeface typeface, boolean fontResolvedSynchronously) {
            // A font resolved synchronously neither marks the width dirty nor notifies the
            // delegate from here.
            if (fontResolvedSynchronously) {
                return;
            }
            q_2.this.d = true;
            b_2 delegate = (b_2) q_2.this.e.get();
            if (delegate != null) {
                delegate.a();
            }
        }

        @Override
        public void a(int reason) {
            q_2.this.d = true;
            b_2 delegate = (b_2) q_2.this.e.get();
            if (delegate != null) {
                delegate.a();
            }
        }
    };
    private boolean d = true;
    private float c;
    private WeakReference<b_2> e = new WeakReference<>(null);

    public interface b_2 {
        int[] getState();

        boolean onStateChange(int[] state);

        void a();
    }

    public q_2(b_2 delegate) {
        g(delegate);
    }

    private float c(CharSequence text) {
        return text == null ? 0.0f : this.a.measureText(text, 0, text.length());
    }

    public d3.d_2 d() {
        return this.f;
    }

    public TextPaint e() {
        return this.a;
    }

    /**
     * While the cache is clean the argument is ignored, so a different string returns the old
     * width until i(true) or a font callback marks it dirty.
     */
    public float f(String text) {
        // The measured width is cached until marked dirty again
        if (!this.d) {
            return this.c;
        }
        float width = c(text);
        this.c = width;
        this.d = false;
        return width;
    }

    public void g(b_2 delegate) {
        this.e = new WeakReference<>(delegate);
    }

    public void h(d3.d_2 textAppearance, Context context) {
        if (this.f != textAppearance) {
            this.f = textAppearance;
            if (textAppearance != null) {
                textAppearance.o(context, this.a, this.b);
                b_2 delegate = this.e.get();
                if (delegate != null) {
                    // The delegate's state is copied onto the paint between the o() and n() calls.
                    this.a.drawableState = delegate.getState();
                }
                textAppearance.n(context, this.a, this.b);
                this.d = true;
            }
            // Runs whenever the appearance changes, including to null, but not when the same
            // appearance is set again.
            b_2 delegate2 = this.e.get();
            if (delegate2 != null) {
                delegate2.a();
                delegate2.onStateChange(delegate2.getState());
            }
        }
    }

    public void i(boolean textWidthDirty) {
        this.d = textWidthDirty;
    }

    public void j(Context context) {
        // Requires a non-null appearance set earlier through h().
        this.f.n(context, this.a, this.b);
    }
}
