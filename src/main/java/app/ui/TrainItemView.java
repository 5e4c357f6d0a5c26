/*
 * Draws one train row inflated from list_trains, keeps its child views in a ViewHolder and acts as
 * a checkable item whose checked flag feeds the drawable state. A tap runs performClick, which
 * toggles first and then reaches onClick through the listener the row sets on itself. onClick asks
 * the OnBeforeToggleListener whether to keep the change. clickableOnly freezes the checked flag
 * for both toggle and setChecked.
 */
package app.ui;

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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tcs.app.R;

public class TrainItemView extends RelativeLayout implements Checkable,
		View.OnClickListener, View.OnLongClickListener {
	/**
	 * Called after performClick has toggled the row; a false result lets onClick toggle it back. A
	 * null result fails when it is unboxed.
	 */
	public static interface OnBeforeToggleListener {
		public Boolean onBeforeToggle(TrainItemView trainItemView);
	}

	public static interface OnItemLongClickListener {
		public void onLongClicked(TrainItemView trainItemView);
	}

	/**
	 * Caches the row's child views so the setters need no repeated lookups; bindViews fills it
	 * once.
	 */
	public static class ViewHolder {
		TextView nameView, addressView, busyView, savedView;
		ImageView imageView;
		ProgressBar waitView;
		RelativeLayout switchContainer;
	}

	private static final int[] CHECKED_STATE_ATTRS = { android.R.attr.state_checked };
	private final Context context;
	private boolean checked = false;
	private boolean clickableOnly = false;
	private final ViewHolder holder = new TrainItemView.ViewHolder();
	private OnItemLongClickListener longClickListener;
	private OnBeforeToggleListener changedListener;
	private AppSettings densityHelper = null;
	/**
	 * An opaque number stored for callers through setMyId and getMyId; it starts at 0.
	 */
	private int myId = 0;

	public TrainItemView(Context context) {
		super(context);
		// initialize layout
		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.list_trains, this);
		this.context = context;
		this.densityHelper = new AppSettings(context);
		bindViews(view);
		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	/**
	 * Every id looked up here must exist in list_trains, since each view is used straight after.
	 * The row then starts blank, with no texts, status views, switch or image.
	 */
	private void bindViews(View inflated) {
		holder.nameView = inflated.findViewById(R.id.train_name);
		holder.addressView = inflated
				.findViewById(R.id.train_address);
		holder.busyView = inflated.findViewById(R.id.train_busy);
		holder.savedView = inflated.findViewById(R.id.train_saved);
		holder.waitView = inflated
				.findViewById(R.id.progressWait);
		holder.imageView = inflated.findViewById(R.id.image);
		holder.switchContainer = inflated
				.findViewById(R.id.swInfo);
		holder.nameView.setText("");
		holder.addressView.setText("");
		holder.busyView.setVisibility(View.GONE);
		holder.savedView.setVisibility(View.GONE);
		holder.waitView.setVisibility(View.GONE);
		holder.switchContainer.setVisibility(View.GONE);
		holder.imageView.setImageDrawable(null);
	}

	public Bitmap roundBitmap(Bitmap bitmap, int dp) {

		Bitmap circleBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(circleBitmap);
		Paint paint = new Paint();
		Rect rec = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rect = new RectF(rec);
		// The radius converts dp by screen density, so 15 dp at density 2.0 gives 30 px.
		float radius = dp * context.getResources().getDisplayMetrics().density;

		paint.setAntiAlias(true);
		// Clears the new bitmap to transparent, so the corners outside the rounded rectangle stay
		// see-through.
		canvas.drawARGB(0, 0, 0, 0);
		// Only this paint's alpha matters, since SRC_IN below keeps source pixels only where the
		// destination is opaque.
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rect, radius, radius, paint);
		// keep only the bitmap pixels inside the rounded rectangle
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rec, rec, paint);
		return circleBitmap;
	}

	public void setIconPadded(int resource, int padding) {
		// padding is given in dp and applied on all four sides.
		int m = (int) this.densityHelper.dpToPx(padding);
		holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, resource));
		holder.imageView.setPadding(m, m, m, m);
	}

	public void addSwitch(Activity act, boolean isChecked,
                          CompoundButton.OnCheckedChangeListener listener) {
		// Removing earlier children keeps a single switch when addSwitch is called again. The
		// image is hidden so the switch takes its place.
		holder.switchContainer.removeAllViews();
		holder.imageView.setVisibility(View.GONE);
		holder.switchContainer.setVisibility(View.VISIBLE);
		Switch sw = new Switch(act);
		sw.setChecked(isChecked);
		sw.setTrackResource(R.drawable.custom_switch_track);
		sw.setThumbResource(R.drawable.custom_switch_thumb);
		sw.setOnCheckedChangeListener(listener);
		holder.switchContainer.addView(sw);
	}

	public int getMyId() {
		return myId;
	}

	public boolean isChecked() {
		return checked;
	}

	public void onClick(View v) {
		if (changedListener != null) {
			// A false answer undoes the toggle already made in performClick. With no listener set,
			// the toggle stands.
			if (!changedListener.onBeforeToggle(this))
				toggle();
		}
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so mergeDrawableStates has room to add state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_ATTRS);
		}
		return drawableState;
	}

	public boolean onLongClick(View view) {
		if (this.longClickListener != null)
			longClickListener.onLongClicked(this);
		// A handled long click is consumed, so its release does not click the row as well.
		return longClickListener != null;
	}

	@Override
	public boolean performClick() {
		// Toggles before super.performClick calls onClick, so the listener sees the new checked
		// state.
		toggle();
		return super.performClick();
	}

	public void setAddress(int res) {
		holder.addressView.setText(res);
	}

	public void setAddress(String address) {
		holder.addressView.setText(address);
	}

	public void setBusy(boolean yes) {
		holder.busyView.setVisibility(yes ? View.VISIBLE : View.GONE);
	}

	public void setChangedListener(OnBeforeToggleListener listener) {
		this.changedListener = listener;
	}

	public void setChecked(boolean checked) {
		// In clickable-only mode the flag is frozen and the call is ignored.
		if (clickableOnly)
			return;
		this.checked = checked;
		refreshDrawableState();
	}

	public void setClicableOnly(boolean clickOnly) {
		this.clickableOnly = clickOnly;
	}

	public void setDrawable(int drawable) {
		holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, drawable));
	}

	public void setImage(Bitmap bitmap) {
		if (bitmap != null) {
			// Corners are rounded with a 15 dp radius. A null bitmap leaves the current image in
			// place.
			bitmap = roundBitmap(bitmap, 15);
			holder.imageView.setImageBitmap(bitmap);
		}
		refreshDrawableState();
	}

	public void setLogo(Drawable d) {
		int width = (int) densityHelper.dpToPx(60);
		int height = (int) densityHelper.dpToPx(15);
		// The logo is 60 by 15 dp, pinned to the row's right edge with a 10 dp top and right
		// margin. Each call adds another ImageView.
		d.setBounds(0, 0, width, height);
		ImageView image = new ImageView(context);
		image.setImageDrawable(d);
		LayoutParams params = new LayoutParams(width, height);
		int margin = (int) densityHelper.dpToPx(10);

		params.setMargins(0, margin, margin, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		image.setLayoutParams(params);
		this.addView(image);
	}

	public void setLongClick(OnItemLongClickListener listener) {
		this.longClickListener = listener;
	}

	public void setMyId(int myId) {
		this.myId = myId;
	}

	public void setName(String name) {
		holder.nameView.setText(name);
	}

	public void setSaved(boolean yes) {
		holder.savedView.setVisibility(yes ? View.VISIBLE : View.GONE);
	}

	public void setWait(boolean yes) {
		holder.waitView.setVisibility(yes ? View.VISIBLE : View.GONE);
	}

	public void toggle() {
		if (clickableOnly)
			return;
		this.checked = !this.checked;
		this.refreshDrawableState();
	}
}
