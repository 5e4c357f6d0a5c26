/*
 * A checkable row for one accessory. It inflates list_trains into itself, shows the name, the
 * address and a category icon, and reports its checked flag as android's state_checked so drawable
 * selectors can follow it. A tap flips the flag and lets the click listener keep or undo the
 * change. bindControls swaps the icon for buttons that PanelBuilder builds from the accessory's
 * mode and output settings. setImage shows a rounded bitmap, or the category icon when given null.
 */
package com.tcs.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.tcs.app.PanelBuilder.TurnoutState;
import com.tcs.app.PanelBuilder.TurnoutType;

import app.core.Accessory;
import app.core.Accessory.Setting;
import app.ui.AppSettings;

public class TrainView extends RelativeLayout implements Checkable, View.OnClickListener, View.OnLongClickListener {
    /**
     * Merged into the drawable state while checked, so selector backgrounds can draw the checked
     * look.
     */
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    ViewHolder views = new ViewHolder();
    /**
     * Static and overwritten by each new view; makeRounded reads screen density through it, so a
     * TrainView must have been built before makeRounded is called.
     */
    private static Context context;
    private OnTrainClickListener changeListener = null;
    private OnTrainLongClickListener longClickListener = null;
    private boolean checked = false;
    /**
     * An id the caller assigns with setMyId; 0 until then.
     */
    private int myId = 0;
    /**
     * While true, toggle and setChecked return without changing checked.
     */
    private boolean toggleLocked = false;
    private Accessory.Category imageType;

    public interface OnTrainLongClickListener {
        void onTrainLongClick(TrainView v);
    }

    public interface OnTrainClickListener {
        /**
         * Returning false undoes the toggle performClick has just made; true keeps it.
         */
        Boolean onTrainClick(TrainView v);
    }

    /**
     * Holds the child views found once in the constructor so later updates skip the lookups.
     */
    public class ViewHolder {
        TextView nameView;
        TextView addressView;
        ImageView imageView;
        ProgressBar progressBar;
        RelativeLayout swInfoLayout;
    }

    public TrainView(Context c, String name, int address, Accessory.Category category) {
        super(c);
        context = c;

        LayoutInflater inflater = (LayoutInflater) c.getSystemService(c.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout under this view and returns this view,
        // so the lookups below search the row itself.
        View itemView = inflater.inflate(R.layout.list_trains, this);

        imageType = category;

        views.nameView = itemView.findViewById(R.id.train_name);
        views.nameView.setText(name);
        views.addressView = itemView.findViewById(R.id.train_address);
        // The address is shown as plain decimal text, so 12 becomes "12".
        views.addressView.setText(((Integer)address).toString());

        views.progressBar = itemView.findViewById(R.id.progressWait);
        // Hidden until setWait(true) shows it.
        views.progressBar.setVisibility(GONE);

        views.swInfoLayout = itemView.findViewById(R.id.swInfo);
        // Hidden until bindControls swaps it in for the icon.
        views.swInfoLayout.setVisibility(GONE);

        views.imageView = itemView.findViewById(R.id.image);

        // image
        if (imageType == null) {
            // A null category is stored as NONE, because a switch on a null enum throws and
            // updateImage switches on this field too.
            imageType = Accessory.Category.NONE;
        }

        switch (imageType) {
            case LIGHT:
                views.imageView.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.light_white, null));
                break;

            case HOUSE:
                views.imageView.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.house_white, null));
                break;

            case TURNOUT:
                views.imageView.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.vyhybka_white, null));
                break;

            case SIGNAL:
                views.imageView.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.signal_white, null));
                break;

            case NONE:
            default:
                views.imageView.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.other_white, null));
                break;
        }

        // The view is its own click and long-click listener, so taps reach onClick through
        // performClick.
        setOnClickListener(this);
        setOnLongClickListener(this);
        toggleLocked = false;
    }

    public static Bitmap makeRounded(Bitmap src, int cornerRadius) {
        // Same size as the source with an alpha channel, so the cut-off corners stay transparent.
        Bitmap result = Bitmap.createBitmap(src.getWidth(),src.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint p = new Paint();

        Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
        RectF rectF = new RectF(rect);
        // The radius is given in dp and scaled by density, so 15 at density 2.0 gives 30 px.
        float roundPx = cornerRadius * context.getResources().getDisplayMetrics().density;
        p.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        p.setColor(0xFF424242); //background color
        // The opaque rounded rectangle is only a mask; its colour never shows.
        canvas.drawRoundRect(rectF, roundPx, roundPx, p);

        // SRC_IN keeps source pixels only where the mask was drawn, clipping the bitmap to the
        // rounded shape.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, p);

        return result;
    }

    public void updateImage() {
        // Never null here, since the constructor replaces null with NONE.
        switch (imageType) {
            case HOUSE:
                views.imageView.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.house_white, null));
                break;

            case LIGHT:
                views.imageView.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.light_white, null));
                break;

            case SIGNAL:
                views.imageView.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.signal_white, null));
                break;

            case TURNOUT:
                views.imageView.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.vyhybka_white, null));
                break;

            case NONE:
            default:
                views.imageView.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.other_white, null));
                break;
        }

        refreshDrawableState();
    }

    public void bindControls(Accessory accessory, Accessory.OutputSlot[] outputs, Activity parent,
                             PanelBuilder.OnToggleListener toggleListener,
                             PanelBuilder.OnButtonPressedListener buttonPressedListener) {

        // Clearing the panel first keeps repeated calls from stacking buttons.
        views.imageView.setVisibility(GONE);
        views.swInfoLayout.setVisibility(VISIBLE);
        views.swInfoLayout.removeAllViews();

        int buttonSizePx = 50;
        AppSettings appSettings = new AppSettings(parent);
        // The 50 dp button size is turned into pixels for the current screen.
        buttonSizePx = (int) appSettings.dpToPx(buttonSizePx);
        PanelBuilder builder = new PanelBuilder(parent, views.swInfoLayout);
        builder.setToggleListener(toggleListener);
        builder.setClickListener(buttonPressedListener);

        // With no mode the panel is left shown but empty.
        if (accessory.getMode() == null) {
            return;
        }

        switch (accessory.getMode()) {
            case ON_OFF:
            case SW4_ON_OFF:
            case BUTTON:
            case SW4_BUTTON:
            case TIMED_BUTTON:
            case SW4_TIMED_BUTTON:
                views.swInfoLayout.setRotation(90.0f);

                // Button modes use only the first output; outputs must hold at least one slot here
                // and two for TURNOUT.
                boolean state = outputs[0].getState();

                // Bit value 2 of the output's setting code marks it inverted: a code of 3 gives 3
                // & 2 = 2, so invert is true, while a code of 1 gives false.
                boolean invert = ((accessory.getSettingCodeForAddress(outputs[0].getAddress()) & 2) == 0x002);
                builder.addRotatedButton(outputs[0].getAddress(), invert, state,
                        buttonSizePx, accessory.getMode());
                break;

            case HOUSE:
            case SW4_HOUSE:
                state = outputs[0].getState();

                invert = ((accessory.getSettingCodeForAddress(outputs[0].getAddress()) & 2) == 0x002);
                // House modes pass the address plus one, and the next argument flags the SW4
                // variant.
                builder.addSingleButton(outputs[0].getAddress() + 1, invert, state,
                        (accessory.getMode() == Accessory.Mode.SW4_HOUSE), buttonSizePx);
                break;

            case TURNOUT:
                views.swInfoLayout.setRotation(90.0f);

                int settingCode[] = new int[2];
                settingCode[0] = accessory.getSettingCodeForAddress(outputs[0].getAddress());
                settingCode[1] = accessory.getSettingCodeForAddress(outputs[1].getAddress());

                boolean switch1 = outputs[0].getState();
                boolean switch2 = outputs[1].getState();

                TurnoutState turnoutState;
                TurnoutType turnoutType;

                // The pair of setting codes picks the turnout type and which output leads. The
                // state is the first output's setting only when output 0 is on and output 1 off,
                // and the second's otherwise. For example, codes STRAIGHT and LEFT with switches
                // true and false give STRAIGHT, while false and true, or both on, give LEFT.
                if ((settingCode[0] == Setting.STRAIGHT.getCode()) &&
                        (settingCode[1] == Setting.LEFT.getCode())) {
                    turnoutType = TurnoutType.LEFT;
                    turnoutState = (switch1 == true && switch2 == false) ?
                            TurnoutState.STRAIGHT : TurnoutState.LEFT;
                    invert = false;
                } else if ((settingCode[0] == Setting.LEFT.getCode()) &&
                        (settingCode[1] == Setting.STRAIGHT.getCode())) {
                    turnoutType = TurnoutType.LEFT;
                    turnoutState = (switch1 == true && switch2 == false) ?
                            TurnoutState.LEFT : TurnoutState.STRAIGHT;
                    // Among the recognised pairs, invert is true whenever the first output is the
                    // diverging or X setting rather than STRAIGHT or V.
                    invert = true;
                } else if ((settingCode[0] == Setting.RIGHT.getCode()) &&
                        (settingCode[1] == Setting.STRAIGHT.getCode())) {
                    turnoutType = TurnoutType.RIGHT;
                    turnoutState = (switch1 == true && switch2 == false) ?
                            TurnoutState.RIGHT : TurnoutState.STRAIGHT;
                    invert = true;
                } else if ((settingCode[0] == Setting.STRAIGHT.getCode()) &&
                        (settingCode[1] == Setting.RIGHT.getCode())) {
                    turnoutType = TurnoutType.RIGHT;
                    turnoutState = (switch1 == true && switch2 == false) ?
                            TurnoutState.STRAIGHT : TurnoutState.RIGHT;
                    invert = false;
                } else if ((settingCode[0] == Setting.CROSS_V.getCode()) &&
                        (settingCode[1] == Setting.CROSS_X.getCode())) {
                    turnoutType = TurnoutType.CROSS;
                    turnoutState = (switch1 == true && switch2 == false) ?
                            TurnoutState.CROSS_V : TurnoutState.CROSS_X;
                    invert = false;
                } else if ((settingCode[0] == Setting.CROSS_X.getCode()) &&
                        (settingCode[1] == Setting.CROSS_V.getCode())) {
                    turnoutType = TurnoutType.CROSS;
                    turnoutState = (switch1 == true && switch2 == false) ?
                            TurnoutState.CROSS_X : TurnoutState.CROSS_V;
                    invert = true;
                } else {
                    // Any other pair of codes, including two equal ones, gives NONE for both type
                    // and state.
                    turnoutType = TurnoutType.NONE;
                    turnoutState = TurnoutState.NONE;
                    invert = false;
                }

                // Only the first output's address is passed; the turnout button is given one
                // address.
                builder.addTurnoutButton(outputs[0].getAddress(), turnoutType, invert,
                        turnoutState,
                        buttonSizePx);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (longClickListener != null) {
            longClickListener.onTrainLongClick(this);
        }
        // A handled long press is consumed, so its release does not click the view as well.
        return longClickListener != null;
    }

    @Override
    public void onClick(View v) {
        // Without a change listener the toggle from performClick stays.
        if (changeListener != null) {
            if (!changeListener.onTrainClick(this)) {
                toggle();
            }
        }
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick lets onClick and its listener already read the new
        // checked value.
        toggle();
        return super.performClick();
    }

    public void setName(String trainName) {
    }

    public void setAddress(int trainAddress) {
    }

    public int getMyId() {
        return myId;
    }

    public void setMyId(int id) {
        myId = id;
    }

    /**
     * Change the checked state of the view
     */
    public void setChecked(boolean checked) {
        if (toggleLocked == true) {
            return;
        }

        this.checked = checked;
        refreshDrawableState();
    }

    public void setLongClick(OnTrainLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setWait(boolean onOff) {
        if (onOff == true) {
            views.progressBar.setVisibility(VISIBLE);
        } else {
            views.progressBar.setVisibility(GONE);
        }
    }

    /**
     * @return The current checked state of the view
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * Change the checked state of the view to the inverse of its current state
     */
    public void toggle() {
        if (toggleLocked == true) {
            return;
        }

        checked = !checked;
        refreshDrawableState();
    }

    /**
     * Set the listener invoked on click, after performClick has toggled the view; a false result
     * toggles it back.
     */
    public void setChangedListener(OnTrainClickListener listener) {
        this.changeListener = listener;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so state_checked can be merged into the array without growing
        // it.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    /**
     * Set the bitmap encoded image
     */
    public void setImage(Bitmap bmp) {

        if (bmp != null) {
            // Corners are rounded with a 15 dp radius; a null bitmap restores the category icon
            // instead.
            Bitmap b = makeRounded(bmp, 15);
            views.imageView.setImageBitmap(b);
        } else {
            updateImage();
        }

        // update drawable
        refreshDrawableState();

    }
}
