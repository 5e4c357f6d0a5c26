package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextWidthCacheTest {
    private int notified;

    private final q_2.b_2 delegate = new q_2.b_2() {
        public int[] getState() { return new int[0]; }
        public boolean onStateChange(int[] state) { return false; }
        public void a() { notified++; }
    };

    /** Keeps the font callback that q_2 hands to the appearance. */
    static class Appearance extends d3.d_2 {
        d3.f_2 callback;
        Appearance(Context context) { super(context, android.R.style.TextAppearance); }
        @Override public void o(Context context, TextPaint paint, d3.f_2 cb) { callback = cb; super.o(context, paint, cb); }
    }

    @Test
    public void widthIsCachedUntilAFontCallbackMarksItDirty() {
        Context context = RuntimeEnvironment.getApplication();
        q_2 helper = new q_2(delegate);
        float shortWidth = helper.f("ab");
        assertEquals(shortWidth, helper.f("a much longer text"), 0f);

        Appearance appearance = new Appearance(context);
        helper.h(appearance, context);
        assertEquals(1, notified);
        float width = helper.f("a much longer text");
        assertNotEquals(shortWidth, width, 0f);

        appearance.callback.b(Typeface.DEFAULT, true);
        assertEquals(width, helper.f("ab"), 0f);
        assertEquals(1, notified);

        appearance.callback.b(Typeface.DEFAULT, false);
        assertNotEquals(width, helper.f("ab"), 0f);
        appearance.callback.a(1);
        assertEquals(3, notified);
    }
}
