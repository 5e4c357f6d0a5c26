/*
 * A RelativeLayout control that shows a locomotive's speed as a row of rising colored bars, with
 * stop, direction and function buttons. The constructor inflates the layout, builds bars only for
 * interactive trains that are not wagons, wires the buttons, and builds the function buttons
 * through refreshFuncButtons. The slider position is held either as a pending percent (from
 * setValue or setValueInt) or as lastTouchX (from touches); getPercentValue reconciles the two,
 * getValue maps the result onto the speed-step range, and onDraw checks the bars up to that
 * fraction. notifySpeedChanged sends each speed change to a registered OnSpeedChangedListener, or
 * else writes it to the train and sends it with updateOnStation. A long press in admin mode opens
 * a popup that edits a function's kind, order, on flag and momentary flag, sends the change
 * through the TcsManager session and rebuilds the buttons.
 */
package com.tcs.app;

import app.core.Locomotive;
import app.core.TcsManager;
import app.core.TcsProtocol;

import app.ui.AppSettings;
import app.ui.AppState;
import app.ui.ThrottleController;
import app.ui.ThrottleState;
import app.ui.TrainFunctionsView;
import v4.DeviceModeChecker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatToggleButton;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.List;

/**
 * Speed slider with stop, direction and function buttons for a locomotive.
 */
public class SpeedSeekBar extends RelativeLayout implements View.OnTouchListener {
    /**
     * Used for inflating, for drawables and for string resources. When bars are built, the
     * constructor casts it to Activity to read display metrics.
     */
    protected final Context context;
    private final AppSettings displayHelper;

    /**
     * May stay null when the constructor gets no train; most paths check it before use.
     */
    protected Locomotive train = null;
    protected TextView speedText = null;
    private RelativeLayout seekLayout = null, borderLayout = null;
    /**
     * Built only for interactive trains that are not wagons. While it is null, onDraw and the
     * wedge test in onTouch are skipped.
     */
    private ColoredCheckableBar[] bars = null;
    /**
     * The range is reset to 0..speed steps once a train is set. lastValue is the last step seen by
     * onTouch. barCount starts at 25 and grows by 10 once in the constructor on wide portrait
     * screens.
     */
    private int minValue = 0, maxValue = 100, lastValue = 0, funcCount = 0, barCount = 25;
    /**
     * -1 in percent means that no programmatic value is pending. lastTouchX is the x of the last
     * accepted touch.
     */
    private float percent = -1, lastTouchX;
    private CompoundButton resetToggle = null;
    private ToggleButton[] funcButtons;
    private Button dirButton;
    private int totalWidth = 0;
    private boolean initialized = false, selected = false;
    protected boolean interactive = true;
    private int funcVisibility = View.VISIBLE;
    private HorizontalScrollView funcScroll;
    protected LinearLayout funcLayout;
    private ThrottleController mobileControl = null;
    private OnSpeedChangedListener speedChangedListener = null;
    private OnFuncChangedListener funcChangedListener = null;
    private OnDirClickListener dirClickListener = null;
    protected View.OnTouchListener externalTouchListener;

    /**
     * heightSevenths scales the bar area and the bar slope, totalWidth sizes the bars, and
     * interactive set to false hides the controls and disables touch.
     */
    public SpeedSeekBar(Context context, Locomotive train, int totalWidth, int heightSevenths, boolean interactive) {
        super(context);
        displayHelper = new AppSettings(context);
        // The view does not save or restore its own state. setWillNotDraw(false) is needed because
        // a ViewGroup skips onDraw by default, and onDraw is where the bars are checked.
        setSaveEnabled(false);
        setWillNotDraw(false);
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.seek_speed, this);

        borderLayout = findViewById(R.id.seekSpeedL);
        seekLayout = findViewById(R.id.seekSpeedLayout);
        // The height shrinks only for heightSevenths 1..6; for example, 5 gives 5/7 of the layout
        // height. Values of 7 or more, or of 0 or less, leave it unchanged.
        final double localRate = heightSevenths / 7.0;
        if (heightSevenths > 0 && localRate > 0 && localRate < 1) {
            RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) seekLayout.getLayoutParams();
            llp.height *= localRate;
            seekLayout.setLayoutParams(llp);
        }

        this.totalWidth = totalWidth;
        this.interactive = interactive;
        // Touch input is wired only for interactive trains that are not wagons, the same condition
        // that builds the bars.
        if (train != null && this.interactive && (train.getLocoType() != Locomotive.LocoType.WAGON)) {
            seekLayout.setOnTouchListener(this);
        }

        int barHeightStep = 0;
        // No train or range is set yet, so this value only seeds the label; setValueInt below
        // overwrites the label under the same condition through notifySpeedChanged.
        int value = this.getValue();
        if (train != null && this.interactive && (train.getLocoType() != Locomotive.LocoType.WAGON)) {
            speedText = findViewById(R.id.textSpeed);
            speedText.setText("Speed: " + value);
        }

        TextView trainNameText = findViewById(R.id.textTrain);
        if (train != null) {
            this.train = train;
            // This is only the initial count; refreshFuncButtons recounts from the sorted function
            // list.
            funcCount = train.getFunctionCount();
            // The range must be set before setValueInt, which divides by maxValue to get a
            // percent.
            this.setSpeedRange(0, this.train.getSpeedSteps());
            funcButtons = new ToggleButton[funcCount];
            trainNameText.setText(train.getNumber() + " | " + train.getName());
            trainNameText.setTextColor(Color.WHITE);
            // The layout is not measured yet, so the value stays pending in percent. For example,
            // position 40 of 128 steps gives 31.25 percent, and getValue turns that back into
            // (int)(0.3125 * 128) = 40.
            this.setValueInt(this.train.getPosition());

            // The function-row visibility is stored per train in ThrottleState, so a newly built
            // bar for the same train starts the way the last one was left.
            final ThrottleState userData = (ThrottleState) this.train.getUserData();
            this.funcVisibility = userData != null ? userData.getFunctionsVisibility() : View.VISIBLE;
        }

        funcLayout = findViewById(R.id.funcLayout);
        funcLayout.setVisibility(funcVisibility);
        funcScroll = findViewById(R.id.layoutFuncScroll);

        if (train != null && this.interactive && (train.getLocoType() != Locomotive.LocoType.WAGON)) {
            // The bars share the given width less 40 dp.
            final int width = totalWidth - (int) displayHelper.dpToPx(40);

            final int orientation = this.getResources().getConfiguration().orientation;
            int extraBars = 0;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The physical screen width in inches. Together with the orientation, it decides
            // whether extra bars are added.
            double widthInches = displayMetrics.widthPixels / displayMetrics.xdpi;

            // Pixel width per bar after a 10 px gap each. Width 560 with 25 bars gives (560 - 250)
            // / 25 = 12.4, rounded to 12. Bar i then starts at i * (10 + barWidth).
            int barWidth = (int) ((float) (width - 10 * barCount) / barCount + 0.5);
            // Vertical step per bar. Bar i is raised by i * barHeightStep / 2 in integer math, so
            // with 7, bar 10 gets 35.
            if (heightSevenths > 0) barHeightStep = heightSevenths;
            else barHeightStep = 7;

            // On screens wider than 3 inches that are not in landscape, 10 more bars are added and
            // the slope is flattened by 2. For example, 35 bars with width 560 give a barWidth of
            // (560 - 350) / 35 = 6, and a step of 7 becomes 5.
            if (widthInches > 3 && orientation != Configuration.ORIENTATION_LANDSCAPE) {
                extraBars = 10;
                barCount += extraBars;
                barHeightStep -= 2;
                barWidth = (int) ((float) (width - 10 * barCount) / barCount + 0.5);
            }

            bars = new ColoredCheckableBar[barCount];
            for (int i = 0; i < barCount; i++) {
                // Integer thresholds split the colors. With 25 bars, 25 * 5 / 6 = 20 and 25 * 4 /
                // 6 = 16, so bars 0–16 are green, 17–20 yellow and 21–24 red. With 35 bars the
                // splits are at 23 and 29.
                if (i > barCount * 5 / 6)
                    bars[i] = new ColoredCheckableBar(context, i * barHeightStep / 2, i * 10 + i * barWidth, ColoredCheckableBar.BarColor.BAR_RED);
                else if (i > barCount * 4 / 6)
                    bars[i] = new ColoredCheckableBar(context, i * barHeightStep / 2, i * 10 + i * barWidth, ColoredCheckableBar.BarColor.BAR_YELLOW);
                else bars[i] = new ColoredCheckableBar(context, i * barHeightStep / 2, i * 10 + i * barWidth, ColoredCheckableBar.BarColor.BAR_GREEN);
                seekLayout.addView(bars[i]);
                // This only sets a starting checked state; onDraw then sets every bar from the
                // current value.
                bars[i].toggle();
            }
        }

        final Button stopButton = findViewById(R.id.btnStop);
        dirButton = findViewById(R.id.btnDir);
        final ToggleButton funcToggle = findViewById(R.id.btnFunc);

        // With a speed listener, stop is only reported as 0 together with the current direction.
        // Otherwise the train itself is set to 0, the slider is zeroed, and the station update is
        // sent three times, the same count notifySpeedChanged uses when the position reaches 0.
        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (speedChangedListener != null) speedChangedListener.onSpeedChanged(0, train.isToggled());
                else {
                    if (train != null) {
                        train.setPosition(0);
                        SpeedSeekBar.this.setValue(0);
                        int steps = 3;
                        for (int i = 0; i < steps; i++)
                            SpeedSeekBar.this.train.updateOnStation();
                    }
                    // Keeps the external throttle at 0 in step with the slider.
                    if (mobileControl != null)
                        mobileControl.setThrottle(0, train.getSpeedSteps());
                }
            }
        });

        // direction button using Drawable (not background)
        Drawable arrow = null;
        arrow = ContextCompat.getDrawable(context, TcsManager.isDirectionSwapped() ? R.drawable.arrow_right_24 : R.drawable.arrow_left_24);
        // The default and DEFAULT_FALSE show the same arrow, and DEFAULT_TRUE shows the other; the
        // swapped-direction setting swaps the pair. The same choice is repeated in the click handler and in
        // updateTrain. A bar without a train shows the default arrow.
        if (this.train == null || this.train.isToggled() == Locomotive.DEFAULT_FALSE)
            arrow = ContextCompat.getDrawable(context, TcsManager.isDirectionSwapped() ? R.drawable.arrow_right_24 : R.drawable.arrow_left_24);
        else if (this.train.isToggled() == Locomotive.DEFAULT_TRUE)
            arrow = ContextCompat.getDrawable(context, !TcsManager.isDirectionSwapped() ? R.drawable.arrow_right_24 : R.drawable.arrow_left_24);
        dirButton.setCompoundDrawablesWithIntrinsicBounds(null, arrow, null, null);

        dirButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (train != null) {
                    // The value returned by toggle is written back, so isToggled below already
                    // gives the new direction.
                    train.setToggled(train.toggle());

                    if (dirClickListener != null) dirClickListener.onDirectionChanged(train.isToggled());
                    else {
                        // Without a direction listener, a direction change also stops the train:
                        // position 0, slider 0 and three station updates, as the stop button does.
                        train.setPosition(0);
                        SpeedSeekBar.this.setValue(0);
                        int steps = 3;
                        for (int i = 0; i < steps; i++)
                            train.updateOnStation();
                        if (mobileControl != null)
                            mobileControl.setThrottle(0, train.getSpeedSteps());
                    }

                    // Redraws the arrow for the new direction with the same choice the constructor
                    // makes.
                    Drawable newArrow = ContextCompat.getDrawable(context, TcsManager.isDirectionSwapped() ? R.drawable.arrow_right_24 : R.drawable.arrow_left_24);
                    if (train.isToggled() == Locomotive.DEFAULT_FALSE)
                        newArrow = ContextCompat.getDrawable(context, TcsManager.isDirectionSwapped() ? R.drawable.arrow_right_24 : R.drawable.arrow_left_24);
                    else if (train.isToggled() == Locomotive.DEFAULT_TRUE)
                        newArrow = ContextCompat.getDrawable(context, !TcsManager.isDirectionSwapped() ? R.drawable.arrow_right_24 : R.drawable.arrow_left_24);
                    dirButton.setCompoundDrawablesWithIntrinsicBounds(null, newArrow, null, null);
                }
            }
        });

        // Set before the listener is attached, so the initial state does not run the handler.
        funcToggle.setChecked(funcVisibility == View.VISIBLE);
        funcToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new visibility is stored in the train's ThrottleState, when one exists, so
                // it survives a rebuild of the bar.
                final ThrottleState userData = (ThrottleState) SpeedSeekBar.this.train.getUserData();
                funcVisibility = isChecked ? View.VISIBLE : View.GONE;
                if (userData != null) userData.setFunctionsVisibility(funcVisibility);
                funcLayout.setVisibility(funcVisibility);
            }
        });

        // Wagons and non-interactive bars keep only the name and the bar area, which is fixed at
        // the given width less 40 dp and a height of 50 dp.
        if (train != null && (train.getLocoType() == Locomotive.LocoType.WAGON
                || this.interactive == false)) { //hidden controls for wagons or non-interactive views
            stopButton.setEnabled(false);
            stopButton.setVisibility(View.GONE);
            dirButton.setVisibility(View.GONE);
            funcToggle.setVisibility(View.GONE);
            if (displayHelper != null) {
                final int width = totalWidth - (int) displayHelper.dpToPx(40);
                final int height = (int) displayHelper.dpToPx(50);
                seekLayout.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            }
        }
        LinearLayout trainSet = findViewById(R.id.trainSetLayout);

        // Each linked locomotive gets its own TrainFunctionsView in the train-set row; null
        // entries are skipped.
        List<Locomotive> linkedLocos = this.train != null ? this.train.getLinkedLocos() : Collections.<Locomotive>emptyList();
        for (int k = 0; k < linkedLocos.size(); k++) {
            Locomotive linkedLoco = linkedLocos.get(k);
            if (linkedLoco != null) {
                TrainFunctionsView tvl = new TrainFunctionsView(context, linkedLoco);
                trainSet.addView(tvl);
            }
        }

        // Builds the function buttons. The popup actions pass the edited function's number here
        // instead of -1, so that the view scrolls to that button.
        refreshFuncButtons(-1);
    }

    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            resetToggle.setChecked(false);
        }
    };

    /**
     * x and y are screen coordinates just below the long-pressed button, and view is that button,
     * which is refreshed in place when the kind changes.
     */
    private void showFuncPopup(int x, int y, Locomotive loco, int funcNumber, View view) {
        LinearLayout viewGroup = findViewById(R.id.popup);
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_layout, viewGroup);
        TextView funcNumberText = popupView.findViewById(R.id.textFunc);
        funcNumberText.setText("F" + funcNumber);
        // Focusable, so the popup takes touches. Outside-touch dismissal together with a
        // background drawable lets a tap outside the popup close it.
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
        popupWindow.showAtLocation(popupView, Gravity.NO_GRAVITY, x, y);

        LinearLayout ll = popupView.findViewById(R.id.lFuncEditType);
        Button btnType;
        // One button per function kind, showing its ThrottleState icon or the text "F" plus the
        // number. The kind the function already has is disabled, so it cannot be chosen again.
        for (Locomotive.FunctionKind kind : Locomotive.FunctionKind.values()) {
            int sizeRaw = (int) displayHelper.dpToPx(50);
            int margin = (int) displayHelper.dpToPx(5);
            RelativeLayout.LayoutParams paramsT = new RelativeLayout.LayoutParams(sizeRaw, sizeRaw);
            paramsT.setMargins(0, 0, margin, 0);

            btnType = new Button(context);
            btnType.setBackgroundResource(R.drawable.custom_layout);
            btnType.setLayoutParams(paramsT);
            final ThrottleState userData = (ThrottleState) loco.getUserData();
            int resourceId = userData != null ? userData.iconFor(kind) : 0;
            if (resourceId == 0) {
                btnType.setText("F" + funcNumber);
            } else {
                int sizePx = (int) displayHelper.dpToPx(20);
                Drawable d = ContextCompat.getDrawable(context, resourceId);
                // getDrawable returns the wrapped drawable, so its size comes from setBounds: a 20
                // dp square shifted 5 dp to the right.
                d = new ScaleDrawable(d, 0, sizePx, sizePx).getDrawable();
                margin = (int) displayHelper.dpToPx(5);
                d.setBounds(margin, 0, margin + sizePx, sizePx);
                btnType.setCompoundDrawables(d, null, null, null);
            }
            if (loco.getFunctionKind(funcNumber) == kind) {
                btnType.setEnabled(false);
            }

            final Button b = btnType;
            b.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A change is applied only while a session exists: the kind is sent with the
                    // function's current on flag, stored locally, and the long-pressed button gets
                    // its new icon. Without a session the tap does nothing and the popup stays
                    // open.
                    int number = loco.getNumber();
                    int locoId = loco.getLocoId();
                    if (TcsManager.getSession() != null){
                        TcsManager.getSession().sendTrainFunctionType(number, locoId, funcNumber, kind, loco.isFunctionOn(funcNumber));
                        loco.setFunctionKind(funcNumber, kind);
                        // The view is the function button that opened the popup, so
                        // createFuncButton reuses it rather than making a new one.
                        SpeedSeekBar.this.createFuncButton(context, loco, funcNumber, (AppCompatToggleButton) view);
                        popupWindow.dismiss();
                    }
                }
            });
            ll.addView(b);
        }

        final HorizontalScrollView sll = popupView.findViewById(R.id.scrollFuncEditType);
        final ToggleButton btnTypeEdit = popupView.findViewById(R.id.btnTrainFuncEditType);
        final ToggleButton btnOrderEdit = popupView.findViewById(R.id.btnTrainFuncEditOrder);
        final LinearLayout moveBtns = popupView.findViewById(R.id.lFuncMoveButtons);
        final LinearLayout onOffLayout = popupView.findViewById(R.id.LayoutFuncOnOff);
        ImageButton btnMoveLeft = popupView.findViewById(R.id.btnTrainFuncEditMoveLeft);
        ImageButton btnMoveRight = popupView.findViewById(R.id.btnTrainFuncEditMoveRight);
        Switch sOnOff = popupView.findViewById(R.id.swFuncOnOFF);
        Switch sMom = popupView.findViewById(R.id.swFuncHide);

        // Kind editing and order editing exclude each other. Each one hides the other toggle and
        // the on/off switches while it is active.
        btnTypeEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean b = ((ToggleButton) v).isChecked();
                if (b) {
                    sll.setVisibility(VISIBLE);
                    btnOrderEdit.setVisibility(View.GONE);
                    onOffLayout.setVisibility(View.GONE);
                } else {
                    sll.setVisibility(View.GONE);
                    btnOrderEdit.setVisibility(VISIBLE);
                    onOffLayout.setVisibility(VISIBLE);
                }
            }
        });

        btnOrderEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sll.setVisibility(View.GONE);
                boolean b = ((ToggleButton) v).isChecked();
                if (b) {
                    btnTypeEdit.setVisibility(View.GONE);
                    onOffLayout.setVisibility(View.GONE);
                    moveBtns.setVisibility(VISIBLE);
                } else {
                    btnTypeEdit.setVisibility(VISIBLE);
                    onOffLayout.setVisibility(VISIBLE);
                    moveBtns.setVisibility(View.GONE);
                }
            }
        });

        btnMoveLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // moveFunction reports whether the function moved. Only then is the new order sent
                // and the buttons rebuilt, with this function passed in so the row scrolls to it;
                // the popup stays open.
                if (loco.moveFunction(funcNumber, -1)) {
                    final TcsProtocol session = TcsManager.getSession();
                    if (session != null){
                        session.sendTrainFunctionOrder(loco);
                    }
                    SpeedSeekBar.this.refreshFuncButtons(funcNumber);
                }
            }
        });
        btnMoveRight.setOnClickListener(v -> moveFuncRight(loco, funcNumber, v));

        sOnOff.setTrackResource(R.drawable.custom_switch_track);
        sOnOff.setThumbResource(R.drawable.custom_switch_thumb);
        sOnOff.setVisibility(VISIBLE);
        // Checked before the listener is attached, so showing the popup does not send an on/off
        // change.
        sOnOff.setChecked(loco.isFunctionOn(funcNumber));
        sOnOff.setOnCheckedChangeListener((switchButton, on) -> setFuncOn(loco, funcNumber, switchButton, on));

        sMom.setTrackResource(R.drawable.custom_switch_track);
        sMom.setThumbResource(R.drawable.custom_switch_thumb);
        sMom.setVisibility(VISIBLE);
        // The switch shows the inverse of the momentary flag: checked means not momentary.
        sMom.setChecked(!loco.isFunctionMomentary(funcNumber));
        sMom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Under createFuncButton's rule, a function that is not momentary loses its button
                // unless hidden functions are shown, so this change can remove the button from the
                // rebuilt row.
                loco.setFunctionMomentary(funcNumber, !isChecked);
                final TcsProtocol session = TcsManager.getSession();
                if (session != null){
                    session.sendTrainFunctionOrder(loco);
                }
                SpeedSeekBar.this.refreshFuncButtons(funcNumber);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Returns null when hidden functions are not shown and the function is not momentary, so such
     * functions get no button. A button passed in is kept, and only its icon and padding are refreshed.
     */
    private AppCompatToggleButton createFuncButton(Context current, Locomotive loco, int funcNumber, AppCompatToggleButton funcButton) {
        if (!AppState.isShowHiddenFunctions() && !loco.isFunctionMomentary(funcNumber)) return null;

        // Only a new button gets its text, size, listeners and starting check; a reused button
        // keeps all of these.
        if (funcButton == null) {
            funcButton = new AppCompatToggleButton(current);
            funcButton.setBackgroundResource(R.drawable.custom_layout);
            View.generateViewId();
            // A new button starts checked only when the function is both on and in its active
            // state.
            funcButton.setChecked(loco.isFunctionOn(funcNumber) && loco.isFunctionState(funcNumber));
            funcButton.setText("F" + funcNumber);
            funcButton.setTextOn("F" + funcNumber);
            funcButton.setTextOff("F" + funcNumber);

            final int width = (int) displayHelper.dpToPx(80);
            final int height = (int) displayHelper.dpToPx(40);
            final int rightMargin = (int) displayHelper.dpToPx(2);
            TableRow.LayoutParams params = new TableRow.LayoutParams(width, height);
            params.setMargins(0, 0, rightMargin, 0);
            funcButton.setLayoutParams(params);
            funcButton.setSaveEnabled(false);
            // The button's listeners capture funcNumber and loco, so the button stays tied to one
            // function until the next rebuild.
            funcButton.setOnCheckedChangeListener((btn, checked) -> onFuncChecked(funcNumber, loco, btn, checked));
            funcButton.setOnLongClickListener(view -> onFuncLongClick(funcNumber, view));
        }

        if (train != null) {
            final ThrottleState userData = (ThrottleState) train.getUserData();
            int resourceId = userData != null ? userData.iconFor(train.getFunctionKind(funcNumber)) : 0;
            if (resourceId != 0) {
                final int sizePx = (int) displayHelper.dpToPx(20);
                Drawable d = ContextCompat.getDrawable(current, resourceId);
                // getDrawable returns the original drawable, so the 20 dp bounds raised by 7 dp
                // set the icon's placement at the bottom of the button.
                d = new ScaleDrawable(d, 0, 1f, 1f).getDrawable();
                final int marginTop = (int) displayHelper.dpToPx(7);
                d.setBounds(0, -marginTop, sizePx, sizePx - marginTop);
                funcButton.setCompoundDrawables(null, null, null, d);
            }
            final int padding = (int) displayHelper.dpToPx(3);
            final int paddingH = (int) displayHelper.dpToPx(5);
            // Small text at the top left leaves room for the icon below it.
            funcButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            funcButton.setGravity(Gravity.TOP | Gravity.LEFT);
            funcButton.setPadding(paddingH, padding, paddingH, padding);
        }
        return funcButton;
    }

    private void moveFuncRight(final Locomotive loco, final int funcNumber, View view) {
        // The mirror of the move-left handler, with +1: the order is sent and the row rebuilt only
        // when the move succeeded.
        if (loco.moveFunction(funcNumber, 1)) {
            final TcsProtocol session = TcsManager.getSession();
            if (session != null)session.sendTrainFunctionOrder(loco);
            refreshFuncButtons(funcNumber);
        }
    }

    /**
     * The on flag is stored locally first, then sent together with the function's current kind.
     * The rebuild refreshes the buttons' checked states.
     */
    private void setFuncOn(final Locomotive loco, final int funcNumber, CompoundButton switchButton, boolean on) {
        final int loco_number = loco.getNumber();
        final int loco_id = loco.getLocoId();
        loco.setFunctionOn(funcNumber, on);
        final TcsProtocol session = TcsManager.getSession();
        if (session != null){
            session.sendTrainFunctionType(loco_number, loco_id, funcNumber, loco.getFunctionKind(funcNumber), on);
        }
        refreshFuncButtons(funcNumber);
    }

    /**
     * Bold green while the train moves, normal white at step 0; it does nothing when there is no
     * speed label.
     */
    private void setSpeedColor(int value){
        if (speedText == null) return;
        if (value > 0) {
            speedText.setTypeface(null, Typeface.BOLD);
            speedText.setTextColor(Color.GREEN);
        } else {
            speedText.setTypeface(null, Typeface.NORMAL);
            speedText.setTextColor(Color.WHITE);
        }
    }

    /**
     * With a function listener, only the toggle is reported. Otherwise the state is stored and
     * sent. A function that has a kind but is off is forced back to unchecked, which runs this
     * method again with false and sends the off state.
     */
    private void onFuncChecked(final int funcNumber, Locomotive loco, CompoundButton compoundButton, boolean checked) {
        if (funcChangedListener != null) {
            funcChangedListener.onFuncToggled(funcNumber, checked);
        } else {
            if (loco != null) {
                loco.setFunctionState(funcNumber, checked);
                loco.sendFunction(funcNumber);
                if (loco.getFunctionKind(funcNumber) != null && !loco.isFunctionOn(funcNumber))
                    compoundButton.setChecked(false);
            }
        }
    }

    /**
     * The popup opens only in admin mode, placed at the button's left edge just below it.
     * Returning true consumes the long press in every mode.
     */
    private boolean onFuncLongClick(final int funcNumber, View view) {
        if (TcsManager.isAdminMode()) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1] + view.getMeasuredHeight();
            showFuncPopup(x, y, train, funcNumber, view);
        }
        return true;
    }

    /**
     * byMover marks a final or programmatic value: only then is the speed listener told. During a
     * drag, only the label changes.
     */
    private void notifySpeedChanged(boolean byMover) {
        final String speed = context.getString(R.string.speed);
        int value = getValue();
        double shownSpeed = value;
        String units = "";
        if (train != null) {
            String[] uArr = getResources().getStringArray(R.array.speedUnit);
            byte uByte = train.getSpeedUnit().getCodeByte();
            // Unit code 0, or a code outside the unit array, shows the raw step with no unit.
            // Otherwise the step is scaled to the maximum speed: with 128 steps and a maximum of
            // 160, step 64 shows 80.
            if (uByte > 0 && uByte < uArr.length) {
                units = " " + uArr[uByte];
                int max = train.getMaxSpeed();
                if (max != 0) {
                    double result = shownSpeed / train.getSpeedSteps() * max;
                    if (value == 0) result = 0D;
                    else if (result < 1 && value > 0) result = 1;
                    shownSpeed = result;
                }
            }
        }

        if (train != null && interactive && (train.getLocoType() != Locomotive.LocoType.WAGON)) {
            speedText.setText(speed + ": " + (int) shownSpeed + units);
            setSpeedColor(value);
        }
        if (speedChangedListener != null) {
            if (byMover) speedChangedListener.onSpeedChanged(value, train.isToggled());
        } else if (train != null && train.getPosition() != value) {
            train.setPosition(value);
            int steps = (train.getPosition() == 0) ? 3 : 1;
            for (int i = 0; i < steps; i++)
                train.updateOnStation();
        }
    }

    /**
     * Rebuilds the function table from scratch. Calls that pass a function number schedule a
     * one-time scroll to that button.
     */
    private void refreshFuncButtons(int selectedFunc) {
        if (train == null) return;
        LinearLayout myLinearLayout = findViewById(R.id.layoutFunc);
        final int height = (int) displayHelper.dpToPx(40);
        LinearLayout.LayoutParams paramsV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);

        List<Locomotive.LocoFunction> funcs;
        myLinearLayout.removeAllViews();
        funcs = train.getFunctions();
        Collections.sort(funcs);
        funcCount = funcs.size();
        int counts = AppState.getFunctionRows();
        int maxCounts = AppState.getFunctionColumns();

        // The configured row count is cut down to the fewest rows that still fit within the column
        // limit. For example, 3 rows, 8 columns and 10 functions give 2 rows.
        if (funcCount <= maxCounts && counts > 1) counts = 1;
        else if (funcCount <= maxCounts * 2 && counts > 2) counts = 2;
        else if (funcCount <= maxCounts * 3 && counts > 3) counts = 3;
        else if (funcCount <= maxCounts * 4 && counts > 4) counts = 4;
        else if (funcCount <= maxCounts * 5 && counts > 5) counts = 5;

        TableLayout tableLayout = new TableLayout(context);
        myLinearLayout.addView(tableLayout);
        int padding = (int) displayHelper.dpToPx(3);
        TableRow[] myTableRows = new TableRow[counts];

        for (int i = 0; i < counts; i++) {
            myTableRows[i] = new TableRow(context);
            myTableRows[i].setPadding(padding, padding, padding, padding);
            myTableRows[i].setLayoutParams(paramsV);
            myTableRows[i].setOrientation(TableRow.HORIZONTAL);
            tableLayout.addView(myTableRows[i]);
        }

        // The array only grows, so it can keep stale entries beyond the current list size.
        if (funcButtons == null || funcButtons.length < funcs.size()) {
            funcButtons = new ToggleButton[funcs.size()];
        }

        for (int i = 0; i < funcs.size(); i++) {
            Locomotive.LocoFunction focusFunction = funcs.get(i);
            int funcNumber = 0;
            if (focusFunction != null) {
                funcNumber = focusFunction.getNumber();
            }
            AppCompatToggleButton button = createFuncButton(context, train, funcNumber, null);
            funcButtons[i] = button;
            if (button == null) continue;

            for (int j = 0; j < counts; j++) {
                // Only j equal to i modulo counts matches, so list index i goes to row i % counts.
                // Skipped functions still use up an index.
                if ((i - j) % counts == 0) {
                    myTableRows[j].addView(funcButtons[i]);
                }
            }

            if (selectedFunc == funcNumber) {
                final ToggleButton b = funcButtons[i];
                // The listener removes itself, so it runs only after the next layout. It scrolls
                // to the button's left edge when the button lies outside the span computed from
                // the callback bounds and the current scroll.
                funcScroll.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int t, int r, int b2, int oldl, int oldt, int oldr, int oldb) {
                        funcScroll.removeOnLayoutChangeListener(this);
                        int leftB = b.getLeft();
                        int rightB = b.getRight();
                        int offsetX = funcScroll.getScrollX();
                        if ((r + offsetX < rightB) || (left + offsetX > leftB)) {
                            funcScroll.scrollTo(leftB, 0);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the slider position as a fraction. A pending percent from setValue or setValueInt
     * (anything but -1) wins and is returned as percent / 100. Once the layout has a usable width,
     * it is turned into the lastTouchX that gives the same fraction below, and cleared. Otherwise
     * the fraction comes from lastTouchX with a 50 px dead zone on each side, so it can fall below
     * 0 or above 1.
     */
    public float getPercentValue() {
        float current = percent;
        if (current != -1) {
            float w = seekLayout.getWidth() - seekLayout.getPaddingLeft() - seekLayout.getPaddingRight();
            if (w > 1) {
                // The pending percent is turned into a touch position once the layout has a usable
                // width. For example, a 600 px wide layout at left 0 with 50 percent gives 50 +
                // 500 * 0.5 = 300, and the fallback path below gives (300 - 50) / 500 = 0.5.
                lastTouchX = seekLayout.getLeft() + 50 + (w - 100) * (current / 100);
                percent = -1;
            }
            return current / 100;
        }
        // Touches in the dead zones give fractions outside 0..1. For example, with a usable width
        // of 500, x = 30 gives -0.04, which getValue clamps to 0.
        float w = seekLayout.getWidth() - seekLayout.getPaddingLeft() - seekLayout.getPaddingRight() - 100;
        float addToLeft = seekLayout.getLeft() + 50;
        float p = ((lastTouchX - addToLeft) / w);
        Log.i("SEEK", p + " %");
        return p;
    }

    /**
     * Truncates toward zero, then clamps to the range. For example, 0.5 with 128 steps gives 64,
     * and -0.04 gives -5, which becomes 0.
     */
    public int getValue() {
        float p = getPercentValue();
        final int res = (int) (p * maxValue);
        return (res > maxValue ? maxValue : (res < minValue ? minValue : res));
    }

    /**
     * Runs the same handler as a tap, including its stop of the train when no direction listener
     * is set.
     */
    public void clickDirButton() {
        dirButton.callOnClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bars != null) {
            float p = getPercentValue();
            Log.i("SeekBarMy", "draw: " + p);
            // Bars 0 through pp are lit. For example, 0.5 with 25 bars lights bars 0–12, and a
            // value of exactly 0 still lights bar 0.
            int pp = (int) (p * barCount);
            for (int i = 0; i < barCount; i++) {
                if (i <= pp)
                    bars[i].setChecked(true);
                else bars[i].setChecked(false);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (bars != null) {
            // The redraw is requested before the wedge test, so it also happens for an ignored
            // touch.
            invalidate();
            float y = motionEvent.getY();
            float x = motionEvent.getX();
            float h = view.getHeight(), w = view.getWidth();
            float xPercent = (x / w) * 100;
            float yPercent = (y / h) * 100;

            // ignore touches above the rising wedge of the bars
            if ((100F - yPercent - 25F) > (xPercent + 5F)) {
                return false;
            }
        }
        // The external listener runs after lastTouchX is updated, so it sees the new position.
        lastTouchX = motionEvent.getX();
        if (externalTouchListener != null)
            externalTouchListener.onTouch(view, motionEvent);
        int value = getValue();
        // A changed step during a drag updates the label, and the listener hears about it only on
        // ACTION_UP. A release with no change still reports the final value once.
        if (lastValue != value) {
            notifySpeedChanged(motionEvent.getAction() == MotionEvent.ACTION_UP);
            lastValue = value;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            notifySpeedChanged(true);
        }

        // The external throttle follows every accepted touch event, not only changes.
        if (mobileControl != null) mobileControl.setThrottle(lastValue, train.getSpeedSteps());
        return true;
    }

    public void setMobileControl(ThrottleController control) {
        this.mobileControl = control;
        // The current position is pushed to the new controller only while
        // DeviceModeChecker.isActive() holds.
        if (DeviceModeChecker.isActive()) {
            if (mobileControl != null) mobileControl.setThrottle(train.getPosition(), train.getSpeedSteps());
        }
    }

    public void setMyOnTouchListener(View.OnTouchListener onTouchListener) {
        externalTouchListener = onTouchListener;
    }

    public void setOnFuncChangedListener(OnFuncChangedListener listener) {
        this.funcChangedListener = listener;
    }

    public void setOnSpeedChangedListener(OnSpeedChangedListener listener) {
        this.speedChangedListener = listener;
    }

    public void setOnbtnDirClickListener(OnDirClickListener listener) {
        this.dirClickListener = listener;
    }

    /**
     * super.setSelected is not called, so View's own selected state stays as it was. The
     * highlighted border is used only when AppState.isVolumeForSpeed() is set.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        if (AppState.isVolumeForSpeed())
            borderLayout.setBackground(context.getDrawable(selected ? R.drawable.speed_border_sel : R.drawable.speed_border));
        else borderLayout.setBackground(context.getDrawable(R.drawable.speed_border));
    }

    /**
     * The value is a percent of the range, so 0 stops and 100 is full speed. It triggers the
     * redraw and tells the speed listener just like a finished drag.
     */
    public void setValue(float value) {
        percent = value;
        invalidate();
        notifySpeedChanged(true);
    }

    public void setValueInt(float value) {
        // Converts a speed step to a percent. For example, step 32 of 128 gives 25.
        percent = value / this.maxValue * 100.0F;
        invalidate();
        notifySpeedChanged(true);
    }

    public void updateTrain(Locomotive train) {
        // Applies the given train's position and direction. The button list below comes from the
        // bar's own train.
        this.setValueInt(train.getPosition());

        Drawable arrow = ContextCompat.getDrawable(context, TcsManager.isDirectionSwapped() ? R.drawable.arrow_right_24 : R.drawable.arrow_left_24);
        if (train.isToggled() == Locomotive.DEFAULT_FALSE)
            arrow = ContextCompat.getDrawable(context, TcsManager.isDirectionSwapped() ? R.drawable.arrow_right_24 : R.drawable.arrow_left_24);
        else if (train.isToggled() == Locomotive.DEFAULT_TRUE)
            arrow = ContextCompat.getDrawable(context, !TcsManager.isDirectionSwapped() ? R.drawable.arrow_right_24 : R.drawable.arrow_left_24);
        dirButton.setCompoundDrawablesWithIntrinsicBounds(null, arrow, null, null);

        List<Locomotive.LocoFunction> funcs = this.train.getFunctions();
        Collections.sort(funcs);
        for (int k = 0; k < funcButtons.length; k++) {
            Locomotive.LocoFunction focus = funcs.get(k);
            int n = 0;
            if (focus != null) {
                n = focus.getNumber();
            }
            // Only buttons whose function is on are updated; their checked state then follows the
            // active state. Buttons of functions that are off keep whatever state they had.
            if (funcButtons[k] != null && train.isFunctionOn(n)) {
                funcButtons[k].setChecked(train.isFunctionOn(n) && train.isFunctionState(n));
            }
        }
        this.invalidate();

    }

    /**
     * Changes only the mapping used by getValue and setValueInt. A value already held is not
     * re-mapped.
     */
    public void setSpeedRange(int min, int max) {
        this.minValue = min;
        this.maxValue = max;
    }

    public interface OnFuncChangedListener {
        /**
         * index is the function number, not the button's position in the row.
         */
        public void onFuncToggled(int index, boolean state);
    }

    public interface OnSpeedChangedListener {
        /**
         * value is the speed step, and state is the train's current direction flag from isToggled.
         */
        public void onSpeedChanged(int value, boolean state);
    }

    public interface OnDirClickListener {
        /**
         * toggle is the direction after the toggle has been applied.
         */
        public void onDirectionChanged(boolean toggle);
    }
}
