/*
 * Renders one row of a train list as a checkable layout. One constructor builds a placeholder row
 * (plus icon with "add" or a given label) whose checked state never changes. The other builds a
 * locomotive row with name, address, busy and saved markers and a type image, which
 * addToggleButton or addSpeedControls can swap for a single function button or a speed row. A tap
 * runs performClick, which toggles the state, then onClick, which asks the BeforeToggleListener
 * and toggles back when it answers false. onCreateDrawableState passes the checked state to
 * drawables as state_checked.
 */
package com.tcs.app;

import app.core.Locomotive;

import app.ui.AppSettings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

public class TrainItemView extends RelativeLayout implements Checkable, View.OnClickListener, View.OnLongClickListener  {
	public interface BeforeToggleListener {
		Boolean onBeforeToggle(TrainItemView to);
	};

	public interface FunctionChangeListener {
		void onFunctionChanged(int speed, boolean direction);
	};

	public interface TrainLongClickListener {
		void onTrainLongClick(TrainItemView trainItem);
	};

	private TrainLongClickListener longClickListener;
	private BeforeToggleListener changeListener;
	private boolean checked = false;
	/**
	 * Merged into the drawable state while checked, so selectors keyed on state_checked draw the
	 * row as selected.
	 */
	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
	private int myId = 0;
	/**
	 * True for placeholder rows; setChecked and toggle then do nothing.
	 */
	private boolean clickableOnly = false;

	/**
	 * Static: each constructor overwrites it, and the static roundBitmap reads it, so a row must
	 * be built before that method is called.
	 */
	private static Context appContext = null;
	private Locomotive train = null;
	AppSettings dp = null;

	/**
	 * Set only by the locomotive constructor; resetImage switches on it.
	 */
	private Locomotive.LocoType trainType;

	/**
	 * Restores the type image when no picture is set. Here OTHER shares the steam image, while the
	 * constructor gives OTHER the generic image. It switches on trainType, so call it only on
	 * locomotive rows.
	 */
	public void resetImage() {
		switch (trainType) {
			case STEAM:
			case OTHER:
				views.image.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.train_none_steam));
				break;
			case ELECTRIC:
				views.image.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.train_none_electric));
				break;
			case DIESEL:
				views.image.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.train_none_diesel));
				break;
			case WAGON:
				views.image.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.train_none_wagon));
				break;
			case MOTOR_UNIT:
				views.image.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.train_none_motor_unit));
				break;
			case ELECTRIC_UNIT:
				views.image.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.train_none_electric_unit));
				break;
			default:
				views.image.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.other_white));
				break;
		}
		refreshDrawableState();
	}

	/**
	 * Caches the inflated child views. On placeholder rows busy, saved and functions stay null, so
	 * setBusy, setSaved and both control builders need a locomotive row.
	 */
	public static class ViewHolder {
		TextView name;
		TextView address;
		TextView busy;
		TextView saved;
		ProgressBar progress;
		ImageView image;

		RelativeLayout functions;
	}

	ViewHolder views = new ViewHolder();

	public int getMyId() {
		return myId;
	}

	public Locomotive getTrain() {
		return train;
	}

	/**
	 * Clears earlier controls and hides the image, so the row holds exactly one button, labelled
	 * "F" plus id in both states: id 3 gives "F3". The button is 60 by 30 dp with a 2 dp right
	 * margin, and each change is forwarded to listener.
	 */
	public void addToggleButton(Activity activity,int id, boolean defaultValue, final CompoundButton.OnCheckedChangeListener listener) {

		views.functions.removeAllViews();

		views.image.setVisibility(View.GONE);
		views.functions.setVisibility(View.VISIBLE);

		ToggleButton btn = new ToggleButton(activity);
		btn.setBackgroundResource(R.drawable.custom_layout);

		btn.setId(id);
		btn.setChecked(defaultValue);
		btn.setText("F" + id);
		btn.setTextOn("F" + id);
		btn.setTextOff("F" + id);

		int btnWidth = (int)dp.dpToPx(60);
		int btnHeigth = (int)dp.dpToPx(30);
		int space = (int)dp.dpToPx(2);

		TableRow.LayoutParams params = new TableRow.LayoutParams(btnWidth, btnHeigth);
		params.setMargins(0, 0, space, 0);

		btn.setLayoutParams(params);
		btn.setPadding(space, space, space, space);
		btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
											   @Override
											   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
												   listener.onCheckedChanged(buttonView, isChecked);
											   }
										   }
		);

		views.functions.addView(btn);

	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	/**
	 * direction is the value captured when the controls were built, so every press sends the same
	 * inverted value until the controls are rebuilt.
	 */
	private static void toggleDirection(boolean direction, FunctionChangeListener listener, int speed, View fv) {
		listener.onFunctionChanged(speed, !direction);
	}

	/**
	 * Steps down by 10 and clamps at 0: 25 gives 15 and 5 gives 0. The direction passes through
	 * unchanged.
	 */
	private static void decreaseSpeed(int speed, FunctionChangeListener listener, boolean state, View fv) {
		int number = speed - 10;
		if (number < 0) {
			number = 0;
		}
		listener.onFunctionChanged(number, state);
	}

	/**
	 * Steps up by 10 and clamps at 127: 100 gives 110 and 120 gives 127.
	 */
	private static void increaseSpeed(int speed, FunctionChangeListener listener, boolean state, View fv) {
		int number = speed  + 10;
		if (number > 127) {
			number = 127;
		}
		listener.onFunctionChanged(number, state);
	};

	/**
	 * The row reads: toggle arrow, "-", number, "+". The shown number and the speed the lambdas
	 * capture never change on a click, so showing a new number needs a fresh call.
	 */
	public void addSpeedControls(Activity activity,int speed, boolean direction, final FunctionChangeListener listener) {

		// Removing earlier children keeps a single control row, so a repeat call rebuilds it with
		// the new values.
		views.functions.removeAllViews();

		views.image.setVisibility(View.GONE);
		views.functions.setVisibility(View.VISIBLE);

		LinearLayout layout = new LinearLayout(activity);
		// 135 dp fits three 30 dp buttons with 2 dp margins on both sides (102 dp) and leaves 33
		// dp for the number.
		int layoutWidth = (int)dp.dpToPx(135);
		int layoutHeigth = (int)dp.dpToPx(30);
		layout.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth, layoutHeigth));
		layout.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);


		int btnWidth = (int)dp.dpToPx(30);
		int btnHeigth = (int)dp.dpToPx(30);
		int space = (int)dp.dpToPx(2);

		TableRow.LayoutParams params = new TableRow.LayoutParams(btnWidth, btnHeigth);
		params.setMargins(space, 0, space, 0);

		final Button btnDirection = new Button(activity);
		btnDirection.setBackgroundResource(R.drawable.custom_layout);
		btnDirection.setText("<");
		btnDirection.setLayoutParams(params);
		btnDirection.setPadding(space, space, space, space);

		// The arrow shows ">" only when direction equals Locomotive.DEFAULT_TRUE. Every other
		// case shows "<".
		if (direction == Locomotive.DEFAULT_FALSE) {
			btnDirection.setText("<");
		}
		else if (direction == Locomotive.DEFAULT_TRUE) {
			btnDirection.setText(">");

		}
		else {
			btnDirection.setText("<");
		}

		final Button btnLess = new Button(activity);
		btnLess.setBackgroundResource(R.drawable.custom_layout);
		btnLess.setText("-");
		btnLess.setLayoutParams(params);
		btnLess.setPadding(space, space, space, space);

		final Button btnMore = new Button(activity);
		btnMore.setBackgroundResource(R.drawable.custom_layout);
		btnMore.setText("+");
		btnMore.setLayoutParams(params);
		btnMore.setPadding(space, space, space, space);

		final TextView numberText = new TextView(activity);
		numberText.setText(speed  + "");

		layout.addView(btnDirection);
		layout.addView(btnLess);
		layout.addView(numberText);
		layout.addView(btnMore);

		views.functions.addView(layout);

		btnDirection.setOnClickListener(fv -> toggleDirection(direction, listener, speed, fv));

		btnLess.setOnClickListener(fv -> decreaseSpeed(speed, listener, direction, fv));

		btnMore.setOnClickListener(fv -> increaseSpeed(speed, listener, direction, fv));

	}


	/**
	 * Placeholder row: only name, address, image and progress are looked up, and clickableOnly
	 * makes the row ignore checking.
	 */
	public TrainItemView(Context context) {
		super(context);
		appContext = context;
		dp = new AppSettings(context);
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.list_trains_add, this);

		views.name = v.findViewById(R.id.train_name);
		views.address = v.findViewById(R.id.train_address);

		views.name.setText(context.getString(R.string.add));

		views.image = v.findViewById(R.id.image);
		views.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.plus));

		views.progress = v.findViewById(R.id.progressWait);


		this.setOnClickListener(this);
		this.setOnLongClickListener(this);

		clickableOnly = true;

	}

	/**
	 * Placeholder row with a label in place of "add".
	 */
	public TrainItemView(Context context, String label) {
		this(context);
		views.name.setText(label);
	}

	public TrainItemView(Context context, Locomotive train, String name, int address, Locomotive.LocoType trainType) {
		super(context);

		dp = new AppSettings(context);

		appContext = context;

		this.train = train;
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.list_trains, this);

		this.trainType = trainType;

		views.name = v.findViewById(R.id.train_name);
		views.name.setText(name + " ");
		views.address = v.findViewById(R.id.train_address);
		// A negative address shows as empty text: -1 gives "" and 12 gives "12".
		views.address.setText(address >= 0 ? "" + address : "");

		views.busy = v.findViewById(R.id.train_busy);
		// The busy marker follows train.isForward().
		if (train.isForward()) {
			views.busy.setVisibility(View.VISIBLE);
		}
		else {
			views.busy.setVisibility(View.GONE);
		}

		views.saved = v.findViewById(R.id.train_saved);
		// The saved marker follows train.isChanged(), the flag that LocoTemplateStore sets on
		// saved entries.
		if (train.isChanged()) {
			views.saved.setVisibility(View.VISIBLE);
		}
		else {
			views.saved.setVisibility(View.GONE);
		}


		views.progress = v.findViewById(R.id.progressWait);
		views.functions = v.findViewById(R.id.swInfo);
		// Controls stay hidden until addToggleButton or addSpeedControls shows them in place of
		// the image.
		views.functions.setVisibility(View.GONE);


		views.image = v.findViewById(R.id.image);

		switch (trainType) {
			case STEAM:
				views.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train_none_steam));
				break;
			case ELECTRIC:
				views.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train_none_electric));
				break;
			case DIESEL:
				views.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train_none_diesel));
				break;
			case WAGON:
				views.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train_none_wagon));
				break;
			case MOTOR_UNIT:
				views.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train_none_motor_unit));
				break;
			case ELECTRIC_UNIT:
				views.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train_none_electric_unit));
				break;
			case OTHER:
				views.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.other_white));
				break;
			default:
				views.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.other_white));
				break;
		}


		this.setOnClickListener(this);
		this.setOnLongClickListener(this);



		clickableOnly = false;

	}

	/**
	 * Draws an opaque rounded rectangle, then paints the bitmap with SRC_IN, so only pixels inside
	 * the rectangle survive and the corners turn transparent. The radius is scaled by screen
	 * density: 15 at density 2.0 gives 30 px.
	 */
	public static Bitmap roundBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels * appContext.getResources().getDisplayMetrics().density;
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Unlike the constructor, this shows negative addresses as numbers.
	 */
	public void setAddress(int address) {
		views.address.setText(String.valueOf(address));
	}

	public void setBusy(boolean isBusy) {
		views.busy.setVisibility(isBusy ? View.VISIBLE : View.GONE);
	}

	public void setChangedListener(BeforeToggleListener listener) {
		changeListener = listener;
	}

	@Override
	public void setChecked(boolean _checked) {
		if (clickableOnly) {
			// clickable-only items keep their checked state
		}
		else {
			this.checked = _checked;
			refreshDrawableState();
		}
	}

	/**
	 * Switching this on freezes the current checked state, since setChecked and toggle then ignore
	 * calls.
	 */
	public void setClicableOnly(boolean _clickableOnly) {
		clickableOnly = _clickableOnly;
	}

	/**
	 * A null image falls back to the type image through resetImage; any other picture gets rounded
	 * corners with a radius of 15 before density scaling.
	 */
	public void setImage(Bitmap image) {
		if (image == null) {

			resetImage();

		}
		else {
			Bitmap roundBitmap = roundBitmap(image, 15);
			views.image.setImageBitmap(roundBitmap);
		}
		refreshDrawableState();
	}

	/**
	 * Each call adds a new 60 by 15 dp ImageView at the top right with 10 dp top and right
	 * margins, so calling twice stacks two logos.
	 */
	public void setLogo(Drawable logo) {

		int btnWidth = (int)dp.dpToPx(60);
		int btnHeigth = (int)dp.dpToPx(15);

		logo.setBounds(0, 0, btnWidth, btnHeigth);

		ImageView logoView = new ImageView(appContext);
		logoView.setImageDrawable(logo);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(btnWidth, btnHeigth);
		int r = (int)dp.dpToPx(10);

		layoutParams.setMargins(0, r, r, 0);
		layoutParams.addRule(ALIGN_PARENT_RIGHT);

		logoView.setLayoutParams(layoutParams);
		addView(logoView);
	}

	public void setLongClick(TrainLongClickListener listener) {
		longClickListener = listener;
	}

	public void setMyId(int id) {
		this.myId = id;
	}

	@Override
	public void onClick(View view) {
		// performClick has toggled the row already; a false result from the listener toggles it
		// back. With no listener, the toggle stays.
		if (changeListener != null) {
			Boolean result = changeListener.onBeforeToggle(this);
			if (!result) {
				toggle();
			}
		}
	}

	@Override
	public boolean onLongClick(View view) {
		if (longClickListener != null) {
			longClickListener.onTrainLongClick(this);
		}
		// A handled long press is consumed, so its release does not click the row as well.
		return longClickListener != null;
	}

	/**
	 * Toggling before super.performClick lets onClick see the new state and undo it when the
	 * listener refuses.
	 */
	@Override
	public boolean performClick() {
		toggle();
		return super.performClick();
	}

	public void setName(String name) {
		views.name.setText(name);
	}


	public void setSaved(boolean isSaved) {
		views.saved.setVisibility(isSaved ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows or hides the progress spinner, which both row kinds look up.
	 */
	public void setWait(boolean wait) {

		views.progress.setVisibility(wait ? View.VISIBLE : View.GONE);
	}

	@Override
	public void toggle() {
		if (clickableOnly) {
			// clickable-only items never toggle
		}
		else {
			this.checked = !this.checked;
			this.refreshDrawableState();
		}

	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// extraSpace + 1 reserves room for the single checked state merged below.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}


}
