/*
 * Keeps one TextPaint set up from a TextAppearance and caches the width of the last measured text
 * behind a dirty flag. setTextAppearance applies the appearance's measure and draw state to the
 * paint, marks the width dirty and tells the delegate to remeasure and refresh its state. Fonts
 * that resolve later arrive through fontCallback and trigger the same invalidation. Every
 * notification first checks that the weakly held delegate still exists.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

/**
 * Holds a TextPaint and caches the width of the last measured text. Font callbacks mark that cache
 * dirty and notify the delegate, which is held through a WeakReference and may already be gone.
 */
public class TextWidthCache {
    private TextAppearance textAppearance;

    private final TextPaint textPaint = new TextPaint(1);
    private final TextAppearanceFontCallback fontCallback = new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
            // A font resolved synchronously neither marks the width dirty nor notifies the
            // delegate from here.
            if (fontResolvedSynchronously) {
                return;
            }
            textWidthDirty = true;
            TextDrawableDelegate delegate = TextWidthCache.this.delegate.get();
            if (delegate != null) {
                delegate.onTextSizeChange();
            }
        }

        @Override
        public void onFontRetrievalFailed(int reason) {
            // A failed load is handled like a late font: the width is remeasured on next use and
            // the delegate is told.
            textWidthDirty = true;
            TextDrawableDelegate delegate = TextWidthCache.this.delegate.get();
            if (delegate != null) {
                delegate.onTextSizeChange();
            }
        }
    };
    /**
     * Starts true so the first getTextWidth call measures instead of returning the initial 0.
     */
    private boolean textWidthDirty = true;
    private float textWidth;
    /**
     * Starts as an empty reference, so get() returns null instead of the field itself being null.
     */
    private WeakReference<TextDrawableDelegate> delegate = new WeakReference<>(null);

    public interface TextDrawableDelegate {
        int[] getState();

        boolean onStateChange(int[] state);

        void onTextSizeChange();
    }

    public TextWidthCache(TextDrawableDelegate delegate) {
        setDelegate(delegate);
    }

    private float calculateTextWidth(CharSequence text) {
        // Null text gives 0 without touching the paint; otherwise the whole sequence is measured
        // with the paint's current typeface and size.
        return text == null ? 0.0f : this.textPaint.measureText(text, 0, text.length());
    }

    public TextAppearance getTextAppearance() {
        return this.textAppearance;
    }

    public TextPaint getTextPaint() {
        return this.textPaint;
    }

    /**
     * While the cache is clean the argument is ignored, so a different string returns the old
     * width until setTextWidthDirty(true) or a font callback marks it dirty.
     */
    public float getTextWidth(String text) {
        // The measured width is cached until marked dirty again
        if (!this.textWidthDirty) {
            return this.textWidth;
        }
        // Example: right after setTextAppearance the flag is true, so this call measures, stores
        // the width and clears the flag; the next call returns the stored value.
        float width = calculateTextWidth(text);
        this.textWidth = width;
        this.textWidthDirty = false;
        return width;
    }

    public void setDelegate(TextDrawableDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    public void setTextAppearance(TextAppearance textAppearance, Context context) {
        // Compared by reference, so an equal but distinct TextAppearance object still reapplies
        // everything.
        if (this.textAppearance != textAppearance) {
            this.textAppearance = textAppearance;
            if (textAppearance != null) {
                // Sets the typeface and size that measureText uses; fontCallback receives any font
                // that resolves later.
                textAppearance.updateMeasureState(context, this.textPaint, this.fontCallback);
                TextDrawableDelegate delegate = this.delegate.get();
                if (delegate != null) {
                    // The delegate's state is copied onto the paint between the measure and draw updates.
                    this.textPaint.drawableState = delegate.getState();
                }
                textAppearance.updateDrawState(context, this.textPaint, this.fontCallback);
                // Marked dirty only after both updates, so the next measurement uses the new
                // paint. With a null appearance the paint keeps its old settings and the cached
                // width stays.
                this.textWidthDirty = true;
            }
            // Runs whenever the appearance changes, including to null, but not when the same
            // appearance is set again.
            TextDrawableDelegate delegate2 = this.delegate.get();
            if (delegate2 != null) {
                delegate2.onTextSizeChange();
                // Hands the delegate its own current state back so it can redraw with the
                // refreshed paint.
                delegate2.onStateChange(delegate2.getState());
            }
        }
    }

    /**
     * Callers set true after the text changes so that getTextWidth measures the new string.
     */
    public void setTextWidthDirty(boolean textWidthDirty) {
        this.textWidthDirty = textWidthDirty;
    }

    /**
     * Unlike setTextAppearance, this neither marks the width dirty nor notifies the delegate.
     */
    public void updateTextPaintDrawState(Context context) {
        // Requires a non-null appearance set earlier through setTextAppearance().
        this.textAppearance.updateDrawState(context, this.textPaint, this.fontCallback);
    }
}
