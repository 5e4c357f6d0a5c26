/*
 * Tests TextWidthCache under Robolectric. It measures a width once and keeps returning it, even
 * for a different string, until an event marks it dirty. Setting a text appearance and some font
 * callbacks invalidate the width and notify the delegate's onTextSizeChange, which this test
 * counts. Appearance records the font callback passed to updateMeasureState, so the test can fire
 * font results by hand and watch both the cached width and the notification count.
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextWidthCacheTest {
    /**
     * Incremented by the delegate's onTextSizeChange; the assertions track it as 1 after the
     * appearance is set and 3 after the last two callbacks.
     */
    private int notified;

    private final TextWidthCache.TextDrawableDelegate delegate = new TextWidthCache.TextDrawableDelegate() {
        public int[] getState() { return new int[0]; }
        public boolean onStateChange(int[] state) { return false; }
        public void onTextSizeChange() { notified++; }
    };

    /** Keeps the font callback that TextWidthCache hands to the appearance. */
    static class Appearance extends TextAppearance {
        TextAppearanceFontCallback callback;
        Appearance(Context context) { super(context, android.R.style.TextAppearance); }
        @Override public void updateMeasureState(Context context, TextPaint paint, TextAppearanceFontCallback cb) {
            callback = cb;
            super.updateMeasureState(context, paint, cb);
        }
    }

    @Test
    public void widthIsCachedUntilAFontCallbackMarksItDirty() {
        Context context = RuntimeEnvironment.getApplication();
        TextWidthCache helper = new TextWidthCache(delegate);
        float shortWidth = helper.getTextWidth("ab");
        // The longer text gets the width measured for "ab", which shows that the cache returns its
        // value without measuring the new string.
        assertEquals(shortWidth, helper.getTextWidth("a much longer text"), 0f);

        Appearance appearance = new Appearance(context);
        // Setting the appearance notifies the delegate once and invalidates the cache, so the next
        // call measures the long text.
        helper.setTextAppearance(appearance, context);
        assertEquals(1, notified);
        float width = helper.getTextWidth("a much longer text");
        assertNotEquals(shortWidth, width, 0f);

        // A font result flagged true leaves both the cached width and the count unchanged.
        appearance.callback.onFontRetrieved(Typeface.DEFAULT, true);
        assertEquals(width, helper.getTextWidth("ab"), 0f);
        assertEquals(1, notified);

        // Flagged false, the result marks the cache dirty, so "ab" is measured again instead of
        // reusing the long text's width.
        appearance.callback.onFontRetrieved(Typeface.DEFAULT, false);
        assertNotEquals(width, helper.getTextWidth("ab"), 0f);
        appearance.callback.onFontRetrievalFailed(1);
        // The false result and the failure together raise the count from 1 to 3.
        assertEquals(3, notified);
    }
}
