/*
 * Builds Android view trees for an accessory control panel inside the container passed to the
 * constructor. drawPanel first writes a default mode back into the Accessory when it has none. It
 * then hands off to drawOnOffPanel, drawTurnoutPanel or drawHouse. Each of these reads eight
 * per-output states and setting codes from the Accessory into parallel arrays. A builder
 * (buildOnOffRow, drawTurnoutRow or buildHouseView) then clears the container and adds one tile or
 * button per shown output. Touches are reported through the two listener fields, which the
 * handlers read only when an event fires, so the listeners can be set before or after building.
 */
package com.tcs.app;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.res.ResourcesCompat;

import app.core.Accessory;
import app.ui.AppSettings;
import app.ui.AppState;

public class PanelBuilder {
    /**
     * Shape of a turnout tile. NONE, and any type whose state does not match it, makes
     * addTurnoutView and addTurnoutButton return false without adding a view.
     */
    public enum TurnoutType {
        NONE(0),
        LEFT(1),
        RIGHT(2),
        CROSS(3);

        private int value;

        private TurnoutType(int value) {
            this.value = value;
        }
    };

    /**
     * Position a turnout is shown in. Only STRAIGHT plus the type's own branch (LEFT, RIGHT, or
     * CROSS_X/CROSS_V for CROSS) selects a drawable.
     */
    public enum TurnoutState {
        NONE(0),
        STRAIGHT(1),
        LEFT(2),
        RIGHT(3),
        CROSS_X(4),
        CROSS_V(5);

        private int value;

        private TurnoutState(int value) {
            this.value = value;
        }
    }

    private Context context;
    /**
     * Every builder adds its views here. buildOnOffRow, buildHouseView and drawTurnoutRow remove
     * all existing children first, while the single-control add methods append to what is already
     * there.
     */
    private ViewGroup container = null;
    /**
     * Supplies the dp-to-px and px-to-sp conversions behind every size below, so all layout
     * numbers are in device pixels.
     */
    private AppSettings units;
    private OnButtonPressedListener clickListener = null;
    private OnToggleListener toggleListener = null;

    public PanelBuilder(Context context, RelativeLayout container) {
        this.context = context;
        units = new AppSettings(context);
        this.container = container;
    }

    /**
     * Adds a square latching button of size px at (left, top) inside parent. The view id is id -
     * 1, so the one-based number shown on the face becomes a zero-based listener id; for example,
     * number 3 is reported as id 2. A "!" prefix is added only when round and inverted are both
     * true.
     */
    private void addSwitchButton(int top, int left, int size, int id, boolean state,
                                 boolean inverted, boolean round, RelativeLayout parent,
                                 boolean isDcc) {
        RelativeLayout.LayoutParams btnLayout = new RelativeLayout.LayoutParams(size, size);
        btnLayout.setMargins(left, top, 0, 0);

        ToggleButton onoff = new ToggleButton(context);
        onoff.setBackgroundResource(R.drawable.house_window_layout);
        onoff.setHint(Integer.valueOf(0).toString());
        onoff.setId(id - 1);
        String text = (round && inverted ? "!" : "") + id;
        onoff.setText(text);
        onoff.setTextOn((round && inverted ? "!" : "") + id);
        onoff.setTextOff((round && inverted ? "!" : "") + id);
        onoff.setPadding(0, 0, 0, 0);

        onoff.setLayoutParams(btnLayout);
        onoff.setTextColor(Color.GRAY);
        // The text height is half the button side, converted from pixels to sp. For example, a 90
        // px button gets the sp equivalent of 45 px.
        onoff.setTextSize(units.pxToSp(size / 2));

        parent.addView(onoff);

        // The shown checked state is state XOR inverted. It is set before the listener is
        // attached, so drawing the panel does not fire onToggled.
        onoff.setChecked(inverted ? !state : state);

        onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                if (toggleListener != null) {
                    toggleListener.onToggled(b.getId(), isChecked);
                }
            }
        });
    }

    /**
     * Builds one tile for output slot idx at column pos and returns whether the tile was added to
     * the container, which tells buildOnOffRow whether to advance pos. A hidden output (present ==
     * 0) returns false at once when empty is false. When empty is true, the tile is built but
     * still not added.
     */
    private boolean addOutputTile(int address, int i, int idx, int pos, int present,
                                      boolean inverted, boolean state, int width,
                                      Accessory.Mode mode, boolean empty) {
        int btnWidth = (int) units.dpToPx(50);
        int btnHeight = (int) units.dpToPx(105);

        if ((present == 0) && (!empty)) {
            return false;
        }

        // When the mode's high nibble is 0x1, labels are the output pair 2*idx and 2*idx + 1, and
        // inverted swaps them. For idx 2 that gives top 4 and bottom 5, or top 5 and bottom 4 when
        // inverted. In any other mode, the next check replaces the top label with idx.
        int topNumber, bottomNumber;
        if (inverted) {
            bottomNumber = 2 * idx;
            topNumber = bottomNumber + 1;
        } else {
            topNumber = 2 * idx;
            bottomNumber = topNumber + 1;
        }

        if (mode == null || ((mode.getByteCode() & 0xF0) != 0x10)) {
            topNumber = idx;
        }

        int labelWidth = (int) units.dpToPx(20);
        int labelPadding = (int) units.dpToPx(10);
        int turnoutMargin = (int) units.dpToPx(10);
        int turnoutPadding = (int) units.dpToPx(10);
        // Four tiles per row share the width after three 20dp gaps. For example, at density 1 and
        // width 1000 px, each tile is (1000 - 60) / 4 = 235 px. The height is 2 * 105dp - 60dp =
        // 150dp.
        int turnoutWidth = (width - (int) units.dpToPx(20) * 3) / 4;
        int turnoutHeight = 2 * btnHeight - (int) units.dpToPx(60);
        // These centre offsets use the full height, because they are taken before the non-DCC
        // height cut below. At density 1 the 105dp button sits (150 - 105) / 2 = 22 px down.
        int btnTop = (turnoutHeight - btnHeight) / 2;
        int btnLeft = (turnoutWidth - btnWidth) / 2;

        int baseMargin = turnoutMargin;
        // Slots 4 and up go in a second row, pushed down by one more base margin plus the tile
        // height. The line below folds pos back into columns 0 to 3.
        if (idx >= 4) {
            turnoutMargin += baseMargin + turnoutHeight;
        }

        if (mode == null || (mode.getByteCode() & 0xF0) != 0x10) {
            turnoutHeight -= 2 * labelPadding;
        }

        pos = (pos >= 4) ? pos - 4 : pos;

        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams turnout = new RelativeLayout.LayoutParams(turnoutWidth, turnoutHeight);
        // The left edge is pos * (tile width + padding) + padding. With the 235 px tiles and 10 px
        // padding above, column 2 starts at 2 * 245 + 10 = 500 px.
        turnout.setMargins(pos * (turnoutWidth + turnoutPadding) + turnoutPadding, turnoutMargin, turnoutPadding, labelPadding);

        layout.setBackgroundResource(R.drawable.turnout_layout);
        layout.setLayoutParams(turnout);

        if (present > 0) {
            // ON_OFF and SW4_ON_OFF get a latching ToggleButton that reports its checked state.
            // Every other mode, including null, gets a plain Button that reports true on each
            // click. Both use idx as the view id.
            if (mode != null && (mode == Accessory.Mode.ON_OFF || mode == Accessory.Mode.SW4_ON_OFF)) {
                ToggleButton onoff = new ToggleButton(context);
                onoff.setBackgroundResource(R.drawable.onoff_button);
                onoff.setHint(Integer.valueOf(idx).toString());
                onoff.setId(idx);

                RelativeLayout.LayoutParams btnLayout = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
                btnLayout.setMargins(btnLeft, btnTop, 0, 0);
                onoff.setLayoutParams(btnLayout);

                layout.addView(onoff);

                onoff.setChecked(inverted ? !state : state);

                onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                        if (toggleListener != null) {
                            toggleListener.onToggled(b.getId(), isChecked);
                        }
                    }
                });
            } else {
                Button button = new Button(context);
                button.setBackgroundResource(R.drawable.onoff_button);
                button.setHint(Integer.valueOf(idx).toString());
                button.setId(idx);

                RelativeLayout.LayoutParams btnLayout = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
                btnLayout.setMargins(btnLeft, btnTop, 0, 0);
                button.setLayoutParams(btnLayout);

                layout.addView(button);

                button.setText(" ");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (toggleListener != null) {
                            toggleListener.onToggled(view.getId(), true);
                        }
                    }
                });
            }

            // A one-digit label gets half the label width, and a two-digit label gets the full
            // width.
            int width1 = topNumber < 10 ? labelWidth / 2 : labelWidth;
            int width2 = bottomNumber < 10 ? labelWidth / 2 : labelWidth;

            RelativeLayout.LayoutParams top = new RelativeLayout.LayoutParams(width1, labelWidth);
            top.setMargins(turnoutWidth / 2, labelPadding / 4 * 3, 0, 0);
            top.addRule(RelativeLayout.CENTER_HORIZONTAL);

            RelativeLayout.LayoutParams bottom = new RelativeLayout.LayoutParams(width2, labelWidth);
            bottom.setMargins(turnoutWidth / 2, 0, 0, labelPadding / 4 * 3);
            bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottom.addRule(RelativeLayout.CENTER_HORIZONTAL);

            RelativeLayout.LayoutParams dcc = new RelativeLayout.LayoutParams(turnoutWidth, labelWidth * 2);
            dcc.setMargins(labelWidth / 4, 0, labelWidth / 4, labelPadding / 4);
            dcc.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            dcc.addRule(RelativeLayout.CENTER_HORIZONTAL);

            TextView t = new TextView(context);
            t.setLayoutParams(top);
            t.setText("" + topNumber);
            layout.addView(t);

            // The bottom label is added only in pair mode. Other modes show just the single top
            // number.
            if (mode != null && ((mode.getByteCode() & 0xF0) == 0x10)) {
                t = new TextView(context);
                t.setLayoutParams(bottom);
                t.setText("" + bottomNumber);
                layout.addView(t);
            }

            t = new TextView(context);
            t.setLayoutParams(dcc);
            t.setText("X: " + (address * 4 + idx + 1));
        }

        // A hidden output drawn with empty set to true ends here, so its layout is discarded and
        // pos does not advance.
        if ((present == 0) && empty) {
            return false;
        }

        this.container.addView(layout);
        return true;
    }

    /**
     * Builds one turnout tile from the (type, state) pair and adds it to the container. It returns
     * false, adding nothing, when the pair selects no drawable. Here i is the number of columns:
     * the tile width is (width - 20dp * (i - 1)) / i, so count 4 and width 1000 px at density 1
     * give 235 px. The height is then 235 * 3 + 20 + 20 - 30 = 715 px.
     */
    private boolean addTurnoutView(int address, int i, int idx, int pos, TurnoutType type,
                                   boolean inverted, TurnoutState state, int width, boolean empty) {
        int topNumber, bottomNumber;
        // The numbering is the reverse of addOutputTile: when not inverted, 2 * idx + 1 goes
        // on top and 2 * idx below.
        if (inverted == false) {
            bottomNumber = 2 * idx;
            topNumber = bottomNumber + 1;
        } else {
            topNumber = 2 * idx;
            bottomNumber = topNumber + 1;
        }

        // Each drawable pairs a type with one of its two states. A mismatched state leaves the
        // drawable null, for example a LEFT type with state RIGHT or a CROSS type with state
        // STRAIGHT.
        Drawable turnoutDrawable = null;
        if (type == TurnoutType.LEFT) {
            if (state == TurnoutState.LEFT) {
                turnoutDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.vyhybka_ll, null);
            } else if (state == TurnoutState.STRAIGHT) {
                turnoutDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.vyhybka_lr, null);
            }
        } else if (type == TurnoutType.RIGHT) {
            if (state == TurnoutState.RIGHT) {
                turnoutDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.vyhybka_pp, null);
            } else if (state == TurnoutState.STRAIGHT) {
                turnoutDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.vyhybka_pr, null);
            }
        } else if (type == TurnoutType.CROSS) {
            if (state == TurnoutState.CROSS_X) {
                turnoutDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.anglican_x, null);
            } else if (state == TurnoutState.CROSS_V) {
                turnoutDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.anglican_v, null);
            }
        }

        if (turnoutDrawable == null)
            return false;

        int labelWidth = (int) units.dpToPx(20);
        int turnoutMargin = (int) units.dpToPx(20);
        int turnoutPadding = (int) units.dpToPx(10);
        int turnoutWidth = (width - (int) units.dpToPx(20) * (i - 1)) / i;
        int turnoutHeight = turnoutWidth * (i - 1) + labelWidth + labelWidth - (int) units.dpToPx(30);

        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams turnout = new RelativeLayout.LayoutParams(turnoutWidth, turnoutHeight);
        turnout.setMargins((turnoutWidth + turnoutPadding) * pos + turnoutPadding,
                turnoutMargin, turnoutPadding, turnoutMargin);

        RelativeLayout.LayoutParams topLabel = new RelativeLayout.LayoutParams(labelWidth / 2, labelWidth);
        topLabel.setMargins(labelWidth / 2, labelWidth / 4, 0, 0);

        RelativeLayout.LayoutParams bottomLabel = new RelativeLayout.LayoutParams(labelWidth / 2, labelWidth);
        bottomLabel.setMargins(0, labelWidth / 4, labelWidth / 4, 0);
        bottomLabel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bottomLabel.addRule(RelativeLayout.ALIGN_RIGHT);

        RelativeLayout.LayoutParams dccLabel = new RelativeLayout.LayoutParams(turnoutWidth, labelWidth * 2);
        dccLabel.setMargins(labelWidth / 4, labelWidth / 4, labelWidth / 4, 0);
        dccLabel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        dccLabel.addRule(RelativeLayout.CENTER_HORIZONTAL);

        TextView t;

        t = new TextView(context);
        t.setLayoutParams(topLabel);
        t.setText("" + topNumber);

        TextView b = new TextView(context);
        b.setLayoutParams(bottomLabel);
        b.setText("" + bottomNumber);

        TextView dcc = new TextView(context);
        dcc.setLayoutParams(dccLabel);

        // The accessory-address hint from AppState picks the label numbering. Roco uses address *
        // 4 + idx + 1, and Lenz subtracts 4 more. For address 2 and idx 1, that is Roco 10 or Lenz
        // 6. Any other hint leaves the text empty.
        if (AppState.getAccAddressHint().equals("addr_roco")) {
            dcc.setText("Roco: " + (address * 4 + idx + 1));
        } else if (AppState.getAccAddressHint().equals("addr_lenz")) {
            dcc.setText("Lenz: " + (address * 4 - 4 + idx + 1));
        } else {
            dcc.setText("");
        }

        layout.setBackgroundResource(R.drawable.turnout_layout);
        layout.setLayoutParams(turnout);

        // The image is inset 10dp on the left and is 20dp narrower than the tile. Its top clears
        // the number labels by a third of a label width plus 10dp.
        int turnoutImageWidth = turnoutWidth - (int) units.dpToPx(20);
        int turnoutImageHeight = turnoutWidth * 3 - (int) units.dpToPx(30);
        int turnoutImageLeft = (int) units.dpToPx(10);
        int turnoutImageTop = labelWidth / 3 + (int) units.dpToPx(10);

        RelativeLayout.LayoutParams turnoutImage = new RelativeLayout.LayoutParams(turnoutImageWidth, turnoutImageHeight);
        turnoutImage.setMargins(turnoutImageLeft, turnoutImageTop, 0, 0);

        ImageView turnoutDisplay = new ImageView(context);
        turnoutDisplay.setLayoutParams(turnoutImage);

        turnoutDrawable.setBounds(0, labelWidth * 3, turnoutWidth - (int) units.dpToPx(20), (turnoutWidth - (int) units.dpToPx(20)) * 3);
        turnoutDisplay.setImageDrawable(turnoutDrawable);

        layout.addView(t);
        layout.addView(b);
        layout.addView(turnoutDisplay);
        // Only "addr_none" leaves the address label out. An unrecognised hint still adds the
        // label, empty.
        if (!AppState.getAccAddressHint().equals("addr_none")) {
            layout.addView(dcc);
        }

        // The click id is the slot index idx, so a NONE slot before a turnout shifts no id.
        layout.setId(idx);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onPressed(view.getId());
                }
            }
        });

        this.container.addView(layout);
        return true;
    }

    /**
     * A new listener takes effect for buttons already on screen too, because each handler reads
     * this field when it fires rather than capturing it when built.
     */
    public void setToggleListener(OnToggleListener listener) {
        this.toggleListener = listener;
    }

    /**
     * Like the toggle listener, this is read at click time by every turnout tile, including tiles
     * built earlier.
     */
    public void setClickListener(OnButtonPressedListener listener) {
        this.clickListener = listener;
    }

    /**
     * Changes the accessory itself before drawing. A null or NONE mode becomes HOUSE for the HOUSE
     * category and ON_OFF for any other. The on/off and house panels get 8 outputs and the turnout
     * panel gets 4 turnouts, all with empty passed as true. A mode not listed in the switch draws
     * nothing and leaves the container untouched.
     */
    public void drawPanel(Accessory accessory, int width, boolean empty) {
        if (accessory.getCategory() == Accessory.Category.HOUSE
                && ((accessory.getMode() == null) || (accessory.getMode() == Accessory.Mode.NONE))) {
            accessory.setMode(Accessory.Mode.HOUSE);
        } else if ((accessory.getMode() == null) || (accessory.getMode() == Accessory.Mode.NONE)) {
            accessory.setMode(Accessory.Mode.ON_OFF);
        }

        switch (accessory.getMode()) {
            case ON_OFF:
            case BUTTON:
            case TIMED_BUTTON:
            case SW4_ON_OFF:
            case SW4_BUTTON:
            case SW4_TIMED_BUTTON:
                drawOnOffPanel(accessory, 8, width, true);
                break;
            case TURNOUT:
                drawTurnoutPanel(accessory, 4, width, true);
                break;
            case HOUSE:
            case SW4_HOUSE:
                drawHouse(accessory, 8, width, true);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the container and draws a house figure scaled to width: a vertical stack of roof,
     * middle and bottom layouts, each with its own background image. One button is placed per
     * visible output. The first two visible outputs go in the bottom part, the middle takes most
     * of the rest, and the roof takes the last one or two when the visible count is 3, 4, 6 or 7.
     * count must not exceed the length of the arrays.
     */
    public void buildHouseView(int address, int count, int[] visible, boolean[] duplicate,
                               boolean[] state, boolean flipped, int width, Accessory.Mode mode,
                               boolean empty) {
        container.removeAllViews();
        boolean isDcc = mode != null && ((mode.getByteCode() & 0xF0) == 0x10);

        int width1, height1;
        int width2;
        int width3, height3;

        // With inJustDecodeBounds set, decodeResource only fills outWidth and outHeight, so no
        // bitmap is allocated just to measure the three images.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(context.getResources(), R.drawable.house_top_red, options);
        width1 = options.outWidth;
        // The scale makes each image exactly width wide, apart from rounding, and scales its
        // height the same way. For example, a 360 x 120 image at width 540 gives scale 1.5 and
        // height 180.
        float scale = (float) width / options.outWidth;
        width1 = (int) (width1 * scale);
        height1 = (int) (options.outHeight * scale);

        BitmapFactory.decodeResource(context.getResources(), R.drawable.house_background, options);
        width2 = options.outWidth;
        scale = (float) width / options.outWidth;
        width2 = (int) (width2 * scale);

        BitmapFactory.decodeResource(context.getResources(), R.drawable.house_bottom_red, options);
        width3 = options.outWidth;
        scale = (float) width / options.outWidth;
        width3 = (int) (width3 * scale);
        height3 = (int) (options.outHeight * scale);

        int buttonSize;
        int turnoutMargin = (int) units.dpToPx(10);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, turnoutMargin, 0, turnoutMargin);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(0, turnoutMargin, 0, turnoutMargin);
        layout.setLayoutParams(layoutParams);

        RelativeLayout topLayout = new RelativeLayout(context);
        topLayout.setBackgroundResource(R.drawable.house_top_red);
        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(width1, height1);
        topLayout.setLayoutParams(topParams);
        layout.addView(topLayout);

        RelativeLayout middleLayout = new RelativeLayout(context);
        middleLayout.setBackgroundResource(R.drawable.house_middle_red);
        // Only the middle image's width is used. Its height is left to WRAP_CONTENT, so the
        // buttons placed inside it decide how tall it is.
        RelativeLayout.LayoutParams middleParams = new RelativeLayout.LayoutParams(width2, RelativeLayout.LayoutParams.WRAP_CONTENT);
        middleLayout.setLayoutParams(middleParams);
        layout.addView(middleLayout);

        RelativeLayout lowerLayout = new RelativeLayout(context);
        lowerLayout.setBackgroundResource(R.drawable.house_bottom_red);
        RelativeLayout.LayoutParams lowerParams = new RelativeLayout.LayoutParams(width3, height3);
        lowerLayout.setLayoutParams(lowerParams);
        layout.addView(lowerLayout);

        // The 36 px side margin is scaled by the bottom image's scale, the last one computed. Five
        // button widths fill the rest, and the gap is half a button. At width 540 and scale 1.5:
        // base 54, button (540 - 108) / 5 = 86, gap 43, and the three column lefts are 97, 226 and
        // 355.
        int baseMargin = (int) (36 * scale);
        buttonSize = (int) ((width - (baseMargin * 2)) / 5.0F);
        int marginSpan = buttonSize * 2 / 4;
        int margins[] = { baseMargin + marginSpan, baseMargin + 2 * marginSpan + buttonSize, baseMargin + 3 * marginSpan + 2 * buttonSize };
        int outputs = 1;

        // In pair mode only every second array entry is read, giving one button per output pair.
        if (isDcc) {
            outputs = 2;
        }

        int visibleOutputs = 0;
        for (int i = 0; i < count; i += outputs) {
            if (visible[i] != 0) {
                visibleOutputs++;
            }
        }

        // defaultMargin is the top offset for roof buttons, and changedMargin is the top offset
        // for middle buttons. With all 8 visible, the middle row starts one button plus one gap
        // down (129 in the example); otherwise it starts one gap down (43).
        int defaultMargin = baseMargin + buttonSize + marginSpan;
        int changedMargin = visibleOutputs == 8 ? buttonSize + marginSpan : marginSpan;
        int placed = 0;
        int marginIndex = 0;
        int number = 1;
        // number advances for every step, hidden or not, so each button keeps its output's
        // position as its label. For example, with outputs 1 and 3 visible, the labels are 1 and
        // 3.
        for (int i = 0; i < count; i += outputs) {
            if (visible[i] != 0) {
                int nextIndex;
                if (placed < 2) {
                    // prve dve tlacidla idu do spodnej casti domu (prva a tretia pozicia)
                    int defMargin = (height3 - buttonSize) / 2;
                    nextIndex = marginIndex + 1;
                    addSwitchButton(defMargin, margins[marginIndex], buttonSize, number,
                            state[i], duplicate[i], flipped, lowerLayout, isDcc);
                    // The extra skip after the first button sends the second one to column 2
                    // rather than column 1. Its next index is then 3, which wraps back to 0, so
                    // the middle part starts in column 0.
                    if (placed == 0) {
                        nextIndex++;
                    }
                } else {
                    // remaining includes the current button. With 3 or 6 visible, the last button
                    // sits in the roof's centre column and changedMargin is zeroed. With 4 or 7
                    // visible, the last two each shift half a button plus half a gap right of
                    // their column. In the example, the two roof buttons land at 97 + 64 = 161 and
                    // 226 + 64 = 290, because both remaining counts add the same shift.
                    int remaining = visibleOutputs - placed;
                    if (remaining == 1 && (visibleOutputs == 3 || visibleOutputs == 6)) {
                        // posledne tlacidlo ide do stredu strechy
                        addSwitchButton(defaultMargin, margins[1], buttonSize, number,
                                state[i], duplicate[i], flipped, topLayout, isDcc);
                        nextIndex = marginIndex;
                        changedMargin = 0;
                    } else if (remaining <= 2 && (visibleOutputs == 4 || visibleOutputs == 7)) {
                        // posledne dve tlacidla idu do strechy
                        nextIndex = marginIndex + 1;
                        int left = margins[marginIndex];
                        if (remaining == 2) {
                            left += buttonSize / 2 + marginSpan / 2;
                        } else if (remaining == 1) {
                            left += buttonSize / 2 + marginSpan / 2;
                        }
                        addSwitchButton(defaultMargin, left, buttonSize, number,
                                state[i], duplicate[i], flipped, topLayout, isDcc);
                        changedMargin = 0;
                    } else {
                        // A middle button uses the current column and then moves to the next;
                        // index 3 wraps to 0 below, so the middle part fills columns 0, 1 and 2 in
                        // turn.
                        nextIndex = marginIndex + 1;
                        addSwitchButton(changedMargin, margins[marginIndex], buttonSize, number,
                                state[i], duplicate[i], flipped, middleLayout, isDcc);
                    }
                }
                placed++;
                if (nextIndex == 3) {
                    marginIndex = 0;
                } else {
                    marginIndex = nextIndex;
                }
                // Every button placed after the fifth gets a top offset one button plus one gap
                // smaller. With 8 visible in the example, that takes it from 129 to 0.
                if (placed == 5) {
                    changedMargin -= buttonSize + marginSpan;
                }
            }
            number++;
        }

        container.addView(layout);
    }

    /**
     * Reads eight outputs. In each setting byte, bit 0x02 sets inverted and bit 0x01 sets visible.
     * flipped is passed as false, so the house buttons never get the "!" prefix. The arrays always
     * hold 8 entries, so count must be at most 8.
     */
    public void drawHouse(Accessory accessory, int count, int width, boolean empty) {
        boolean state[] = new boolean[8];
        boolean inverted[] = new boolean[8];
        int visible[] = new int[8];
        int size = 8;

        for (int i = 0; i < size; i++) {
            state[i] = accessory.getStateForAddress(i);
            inverted[i] = (accessory.getSettingAt(i).getByteCode() & 0x02) == 0x02;
            visible[i] = (accessory.getSettingAt(i).getByteCode() & 0x01) == 0x01 ? 1 : 0;
        }

        buildHouseView(accessory.getNumber(), count, visible, inverted, state, false, width, accessory.getMode(), empty);
    }

    /**
     * Appends one square button, 15dp narrower than width, in its own layout without clearing the
     * container. Through addSwitchButton its view id is index - 1, and it shows "!" before the
     * number when inverted, because round is passed as true.
     */
    public void addSingleButton(int index, boolean inverted, boolean state, boolean isDcc, int width) {
        int buttonSize = width - (int) units.dpToPx(15);

        RelativeLayout rowl = new RelativeLayout(context);
        RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        ll.setMargins(0, 0, 0, 0);
        rowl.setLayoutParams(ll);

        addSwitchButton(0, 0, buttonSize, index, state, inverted, true, rowl, isDcc);
        container.addView(rowl);
    }

    /**
     * Appends one upright slab 20dp narrower than width and 2 * 80dp - 60dp = 100dp high, with the
     * button in its top-left corner and a bold number turned -90 degrees. It always returns true.
     * In pair mode the number is the pair, index / 2 + 1, so index 5 shows 3; otherwise it is
     * index + 1.
     */
    public boolean addRotatedButton(int index, boolean inverted, boolean state, int width,
                                    Accessory.Mode mode) {
        int buttonWidth = (int) units.dpToPx(50);
        int buttonHeight = (int) units.dpToPx(80);
        boolean isDcc = mode != null && ((mode.getByteCode() & 0xF0) == 0x10);

        int labelWidth = (int) units.dpToPx(20);
        int labelPadding = (int) units.dpToPx(10);
        int turnoutMargin = (int) units.dpToPx(20);
        int turnoutWidth = width - (int) units.dpToPx(20);
        int turnoutHeight = 2 * buttonHeight - (int) units.dpToPx(60);

        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams slab = new RelativeLayout.LayoutParams(turnoutWidth, turnoutHeight);
        slab.setMargins(turnoutMargin, 0, 0, 0);

        layout.setBackgroundResource(R.drawable.turnout_layout);
        layout.setLayoutParams(slab);

        LinearLayout.LayoutParams label = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        label.gravity = Gravity.CENTER;

        int lbl = index;
        if (isDcc) {
            lbl = (index / 2) + 1;
        } else {
            lbl = lbl + 1;
        }

        TextView t = new TextView(context);
        t.setLayoutParams(label);
        t.setTextColor(Color.BLACK);
        t.setText("" + lbl);
        t.setRotation(-90);
        t.setGravity(Gravity.CENTER);
        t.setTypeface(null, Typeface.BOLD);
        // The raised Z draws the number above the button, which is added to the slab first.
        t.setZ(10);

        // As in addOutputTile, only ON_OFF and SW4_ON_OFF latch, and a plain Button reports true
        // on every click. The view id is index itself, not index - 1.
        if (mode != null && (mode == Accessory.Mode.ON_OFF || mode == Accessory.Mode.SW4_ON_OFF)) {
            ToggleButton onoff = new ToggleButton(context);
            onoff.setBackgroundResource(R.drawable.onoff_button);
            onoff.setHint(Integer.valueOf(index).toString());
            onoff.setId(index);

            RelativeLayout.LayoutParams btnLayout = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
            btnLayout.setMargins(0, 0, 0, 0);
            onoff.setLayoutParams(btnLayout);

            layout.addView(onoff);

            onoff.setChecked(inverted ? !state : state);

            onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                    if (toggleListener != null) {
                        toggleListener.onToggled(b.getId(), isChecked);
                    }
                }
            });
        } else {
            Button button = new Button(context);
            button.setBackgroundResource(R.drawable.onoff_button);
            button.setHint(Integer.valueOf(index).toString());
            button.setId(index);

            RelativeLayout.LayoutParams btnLayout = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
            btnLayout.setMargins(0, 0, 0, 0);
            button.setLayoutParams(btnLayout);

            layout.addView(button);

            button.setText(" ");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (toggleListener != null) {
                        toggleListener.onToggled(view.getId(), true);
                    }
                }
            });
        }

        layout.addView(t);
        container.addView(layout);
        return true;
    }

    /**
     * Appends one clickable turnout slab without clearing the container, using the same drawable
     * lookup as addTurnoutView. It returns false, adding nothing, when the pair has no drawable.
     * The slab is 20dp narrower than width and 80dp taller than it is wide. The number shown is
     * the pair, index / 2 + 1, and the click reports index.
     */
    public boolean addTurnoutButton(int index, TurnoutType type, boolean inverted,
                                    TurnoutState state, int width) {
        Drawable turnoutDrawable = null;

        if (type == TurnoutType.LEFT) {
            if (state == TurnoutState.LEFT) {
                turnoutDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.vyhybka_ll, null);
            } else if (state == TurnoutState.STRAIGHT) {
                turnoutDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.vyhybka_lr, null);
            }
        } else if (type == TurnoutType.RIGHT) {
            if (state == TurnoutState.RIGHT) {
                turnoutDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.vyhybka_pp, null);
            } else if (state == TurnoutState.STRAIGHT) {
                turnoutDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.vyhybka_pr, null);
            }
        } else if (type == TurnoutType.CROSS) {
            if (state == TurnoutState.CROSS_X) {
                turnoutDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.anglican_x, null);
            } else if (state == TurnoutState.CROSS_V) {
                turnoutDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.anglican_v, null);
            }
        }

        if (turnoutDrawable == null)
            return false;

        int buttonHeight = (int) units.dpToPx(80);

        int labelWidth = (int) units.dpToPx(20);
        int turnoutMargin = (int) units.dpToPx(20);
        int turnoutWidth = width - (int) units.dpToPx(20);
        int turnoutHeight = turnoutWidth + buttonHeight;

        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams slab = new RelativeLayout.LayoutParams(turnoutWidth, turnoutHeight);
        slab.setMargins(turnoutMargin, 0, 0, 0);

        RelativeLayout.LayoutParams firstLabel = new RelativeLayout.LayoutParams(buttonHeight / 2, buttonHeight);
        firstLabel.setMargins(buttonHeight / 2, buttonHeight / 4, 0, 0);

        RelativeLayout.LayoutParams secondLabel = new RelativeLayout.LayoutParams(buttonHeight / 2, buttonHeight);
        secondLabel.setMargins(0, buttonHeight / 4, buttonHeight / 4, 0);
        secondLabel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        secondLabel.addRule(RelativeLayout.ALIGN_RIGHT);

        LinearLayout.LayoutParams label = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        label.gravity = Gravity.CENTER;

        RelativeLayout.LayoutParams mtbLabel = new RelativeLayout.LayoutParams(turnoutWidth, buttonHeight * 2);
        mtbLabel.setMargins(buttonHeight / 4, buttonHeight / 4, buttonHeight / 4, 0);
        mtbLabel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mtbLabel.addRule(RelativeLayout.CENTER_HORIZONTAL);

        layout.setBackgroundResource(R.drawable.turnout_layout);
        layout.setLayoutParams(slab);

        TextView t = new TextView(context);
        t.setLayoutParams(label);
        t.setText("" + ((index / 2) + 1));
        t.setRotation(-90);
        t.setGravity(Gravity.CENTER);
        t.setTypeface(null, Typeface.BOLD);

        // The image is inset 5dp from the slab's top-left and is 10dp smaller in each dimension,
        // so it covers nearly the whole slab beneath the rotated number.
        int turnoutImageWidth = turnoutWidth - (int) units.dpToPx(10);
        int turnoutImageHeight = turnoutHeight - (int) units.dpToPx(10);
        int turnoutImageLeft = (int) units.dpToPx(5);
        int turnoutImageTop = (int) units.dpToPx(5);

        RelativeLayout.LayoutParams turnoutImage = new RelativeLayout.LayoutParams(turnoutImageWidth, turnoutImageHeight);
        turnoutImage.setMargins(turnoutImageLeft, turnoutImageTop, 0, 0);

        ImageView turnoutDisplay = new ImageView(context);
        turnoutDisplay.setLayoutParams(turnoutImage);

        turnoutDrawable.setBounds(0, buttonHeight * 3, turnoutWidth - (int) units.dpToPx(20), (turnoutWidth - (int) units.dpToPx(20)) * 3);
        turnoutDisplay.setImageDrawable(turnoutDrawable);

        layout.addView(turnoutDisplay);

        layout.addView(t);

        layout.setId(index);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onPressed(view.getId());
                }
            }
        });

        this.container.addView(layout);
        return true;
    }

    /**
     * Clears the container and adds one output tile per slot. In pair mode the loop steps by 2, so
     * eight entries give four tiles, idx 0 to 3. idx counts every slot, while pos counts only
     * tiles actually added. For example, with outputs visible as 1, 0, 1, slot 2 keeps its idx
     * (and its label and id) but lands in column 1.
     */
    public void buildOnOffRow(int address, int count, int[] visible, boolean[] duplicate,
                              boolean[] state, int width, Accessory.Mode mode, boolean empty) {
        container.removeAllViews();
        boolean isDcc = mode != null && ((mode.getByteCode() & 0xF0) == 0x10);

        int outputs = 1;
        if (isDcc) {
            outputs = 2;
        }

        int pos = 0;
        int idx = 0;
        for (int i = 0; i < count; i += outputs) {
            boolean r = addOutputTile(address, count, idx, pos, visible[i], duplicate[i],
                    state[i], width, mode, empty);
            idx++;
            if (r) {
                pos++;
            }
        }
    }

    /**
     * Uses the same setting-bit reading as drawHouse: 0x01 is visible and 0x02 is inverted. The
     * arrays always have 8 entries, so count must be at most 8.
     */
    public void drawOnOffPanel(Accessory accessory, int count, int width, boolean empty) {
        boolean state[] = new boolean[8];
        boolean inverted[] = new boolean[8];
        int visible[] = new int[8];
        int size = 8;

        for (int i = 0; i < size; i++) {
            state[i] = accessory.getStateForAddress(i);
            inverted[i] = (accessory.getSettingAt(i).getByteCode() & 0x02) == 0x02;
            visible[i] = (accessory.getSettingAt(i).getByteCode() & 0x01) == 0x01 ? 1 : 0;
        }

        buildOnOffRow(accessory.getNumber(), count, visible, inverted, state, width,
                accessory.getMode(), empty);
    }

    /**
     * Clears the container and adds one tile per turnout. pos advances only when a tile is drawn,
     * so a NONE slot leaves no gap. count is also passed as the column count, so the width is
     * split into count columns even when fewer tiles appear.
     */
    public void drawTurnoutRow(int address, int count, TurnoutType[] type, boolean[] inverted,
                               TurnoutState[] state, int width, boolean empty) {
        container.removeAllViews();

        int pos = 0;
        for (int i = 0; i < count; i++) {
            boolean r = addTurnoutView(address, count, i, pos, type[i], inverted[i], state[i],
                    width, empty);
            if (r) {
                pos++;
            }
        }
    }

    /**
     * Reads eight output setting codes and pairs outputs 2i and 2i + 1 into four turnouts. The
     * arrays have 4 entries, so count must be at most 4.
     */
    public void drawTurnoutPanel(Accessory accessory, int count, int width, boolean empty) {
        int settings[] = new int[8];
        TurnoutType type[] = new TurnoutType[4];
        TurnoutState state[] = new TurnoutState[4];
        boolean inverted[] = new boolean[4];
        boolean first, second;
        int size = 8;

        for (int i = 0; i < size; i++) {
            settings[i] = accessory.getSettingCodeForAddress(i);
        }

        for (int i = 0; i < size / 2; i++) {
            // In every recognised pair, the turnout shows the first output's setting only when the
            // first output is on and the second is off. Any other combination shows the second
            // output's setting. For example, STRAIGHT/LEFT with states true/false shows STRAIGHT,
            // and with false/false it shows LEFT. The reversed order of each pair marks the
            // turnout inverted, which swaps its number labels.
            first = accessory.getStateForAddress(2 * i + 0);
            second = accessory.getStateForAddress(2 * i + 1);

            // odbocka LEFT
            if (settings[2 * i + 0] == Accessory.Setting.STRAIGHT.getCode()
                    && settings[2 * i + 1] == Accessory.Setting.LEFT.getCode()) {
                type[i] = TurnoutType.LEFT;
                inverted[i] = false;
                if (first == true && second == false) {
                    state[i] = TurnoutState.STRAIGHT;
                } else {
                    state[i] = TurnoutState.LEFT;
                }
            // odbocka LEFT, opacne poradie vystupov
            } else if (settings[2 * i + 0] == Accessory.Setting.LEFT.getCode()
                    && settings[2 * i + 1] == Accessory.Setting.STRAIGHT.getCode()) {
                type[i] = TurnoutType.LEFT;
                inverted[i] = true;
                if (first == true && second == false) {
                    state[i] = TurnoutState.LEFT;
                } else {
                    state[i] = TurnoutState.STRAIGHT;
                }
            // odbocka RIGHT
            } else if (settings[2 * i + 0] == Accessory.Setting.STRAIGHT.getCode()
                    && settings[2 * i + 1] == Accessory.Setting.RIGHT.getCode()) {
                type[i] = TurnoutType.RIGHT;
                inverted[i] = false;
                if (first == true && second == false) {
                    state[i] = TurnoutState.STRAIGHT;
                } else {
                    state[i] = TurnoutState.RIGHT;
                }
            // odbocka RIGHT, opacne poradie vystupov
            } else if (settings[2 * i + 0] == Accessory.Setting.RIGHT.getCode()
                    && settings[2 * i + 1] == Accessory.Setting.STRAIGHT.getCode()) {
                type[i] = TurnoutType.RIGHT;
                inverted[i] = true;
                if (first == true && second == false) {
                    state[i] = TurnoutState.RIGHT;
                } else {
                    state[i] = TurnoutState.STRAIGHT;
                }
            // kriza
            } else if (settings[2 * i + 0] == Accessory.Setting.CROSS_V.getCode()
                    && settings[2 * i + 1] == Accessory.Setting.CROSS_X.getCode()) {
                type[i] = TurnoutType.CROSS;
                inverted[i] = false;
                if (first == true && second == false) {
                    state[i] = TurnoutState.CROSS_V;
                } else {
                    state[i] = TurnoutState.CROSS_X;
                }
            // kriza, opacne poradie vystupov
            } else if (settings[2 * i + 0] == Accessory.Setting.CROSS_X.getCode()
                    && settings[2 * i + 1] == Accessory.Setting.CROSS_V.getCode()) {
                type[i] = TurnoutType.CROSS;
                inverted[i] = true;
                if (first == true && second == false) {
                    state[i] = TurnoutState.CROSS_X;
                } else {
                    state[i] = TurnoutState.CROSS_V;
                }
            } else {
                // Any other pair of setting codes becomes NONE, which addTurnoutView skips without
                // using a column.
                type[i] = TurnoutType.NONE;
                state[i] = TurnoutState.NONE;
                inverted[i] = false;
            }
        }

        drawTurnoutRow(accessory.getNumber(), count, type, inverted, state, width, empty);
    }

    /**
     * The id is the view id of the control that changed: idx in output tiles, number - 1 in house
     * and single buttons, and index in rotated buttons. Plain Buttons always send true, and
     * ToggleButtons send their new checked state.
     */
    public interface OnToggleListener {
        public void onToggled(int id, boolean isChecked);
    }

    /**
     * The id is the tile's slot index in drawTurnoutRow, or index in addTurnoutButton.
     */
    public interface OnButtonPressedListener {
        public void onPressed(int id);
    }
}
