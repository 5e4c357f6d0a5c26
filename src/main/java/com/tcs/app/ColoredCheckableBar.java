/*
 * A fixed-width image bar, sized in dp and pinned to the bottom of a RelativeLayout parent at a
 * given left offset, whose background drawable is chosen at construction by a green, yellow or red
 * BarColor. It also keeps a checked flag and adds android's state_checked to its drawable state
 * while the flag is set, so a state-list background can draw the checked look; setChecked and
 * toggle refresh that state each time.
 */
package com.tcs.app;

import android.content.Context;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.ui.AppSettings;

public class ColoredCheckableBar extends AppCompatImageView implements Checkable
{
	private static final int[] CHECKED_STATE_SET      = {
			android.R.attr.state_checked };
	private boolean checked = false;
	private AppSettings density = null;
	private Context context = null;
	public enum BarColor
	{
		BAR_GREEN(1),
		BAR_YELLOW(2),
		BAR_RED(3),
		;
		private int value;
		BarColor(final int value)
		{
			this.value = value;
		}
	};

	public ColoredCheckableBar(Context ctx, final int barHeight, final int leftMargin, final BarColor color)
	{
		super(ctx);
		density = new AppSettings(ctx);
		context = ctx;

		// Width is always 10 dp and height is barHeight in dp, but leftMargin goes to setMargins
		// unconverted, so callers pass it in pixels.
		int width = (int)density.dpToPx(10);
		int height = (int)density.dpToPx(barHeight);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.setMargins(leftMargin, 0, 0, 0);
		// ALIGN_PARENT_BOTTOM only takes effect when the parent is a RelativeLayout, which is why
		// these layout params are used.
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		setScaleType(ImageView.ScaleType.FIT_XY);
		setLayoutParams(lp);

		AppSettings settings = new AppSettings(ctx);

		// A null color throws NullPointerException in this switch, since Java switches on an enum
		// by calling its ordinal.
		switch(color)
		{
			case BAR_GREEN:
				settings.applyBackground(this, ContextCompat.getDrawable(ctx, R.drawable.custom_seek_green));
				break;
			case BAR_YELLOW:
				settings.applyBackground(this, ContextCompat.getDrawable(ctx, R.drawable.custom_seek_yellow));
				break;
			case BAR_RED:
				settings.applyBackground(this, ContextCompat.getDrawable(ctx, R.drawable.custom_seek_red));
				break;
		}
	}

	@Override
	public boolean isChecked()
	{
		return checked;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace)
	{
		// One extra slot is reserved so that mergeDrawableStates has room to append state_checked
		// without growing the array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked())
		{
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	@Override
	public void setChecked(boolean checked)
	{
		this.checked = checked;
		// refreshDrawableState makes the view call onCreateDrawableState again, so the background
		// picks up the new checked state.
		refreshDrawableState();
	}

	@Override
	public void toggle()
	{
		checked = !checked;
		refreshDrawableState();
	}
}
