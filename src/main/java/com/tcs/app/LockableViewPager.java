/*
 * A ViewPager whose swiping can be switched off. While swipeable is false, it neither intercepts
 * nor handles touches, so its child views still receive them.
 */
package com.tcs.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockableViewPager extends ViewPager {
	/**
	 * Starts true, so the pager behaves like a plain ViewPager until setSwipeable(false) is
	 * called.
	 */
	private boolean swipeable = true;
	public LockableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (this.swipeable) {
			return super.onInterceptTouchEvent(event);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.swipeable) {
			return super.onTouchEvent(event);
		}
		return false;
	}

	public void setSwipeable(boolean swipeable) {
		this.swipeable = swipeable;
	}
}
