/*
 * Lists the accessories held in TcsManager's shared list, filtered by a category radio group, and
 * draws a control panel for the one the user checks. onCreateView finds the views, adds demo
 * accessories when needed, installs the category and session listeners and requests the full list.
 * Each session callback posts its work through runOnUiThread, and most of them end in
 * reloadAccessories, which sorts the shared list and rebuilds the rows. Checking a row asks for a
 * refresh; showControls then picks a house, on/off or turnout panel from the accessory's mode, and
 * panel input writes output states back to the accessory. The static editingAccessory,
 * checkedAccessory and checkedIndex carry the pending menu action and the current selection
 * between clicks and later callbacks.
 */
package com.tcs.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Collections;

import app.core.Accessory;
import app.core.TcsManager;
import app.core.TcsProtocol;
import app.ui.AppSettings;
import app.ui.DeviceHolder;

/**
 * Most methods dereference the views found in onCreateView, so they must not run before it.
 */
public class AccessoriesFragment extends Fragment {
    /**
     * Inflated once in onCreateView; the category group and progress bar are looked up from it,
     * and panel widths come from its current width.
     */
    private View rootView;

    /**
     * Row container that reloadAccessories empties and refills. Each child TrainView stores,
     * through setMyId, its index in the sorted shared list.
     */
    private LinearLayout accessoryList;
    /**
     * Holds the panel of the checked accessory. Every path that draws a panel empties it first, so
     * at most one panel is shown.
     */
    RelativeLayout switchLayout;
    private RadioGroup categoryGroup;
    /**
     * Hidden at creation and by the OK button; emptied when a delete is confirmed.
     */
    private LinearLayout seekLayout;
    /**
     * Its visibility is decided only by updateAddButton.
     */
    private Button addButton;

    Activity activity = null;
    /**
     * Converts dp to pixels for icon sizes and panel widths, and decodes stored image bytes for
     * rows.
     */
    AppSettings displayHelper = null;
    /**
     * Non-null only while the delayed reload posted in onResume is pending, so repeated resumes
     * queue at most one reload.
     */
    private Handler refreshHandler = null;
    /**
     * Set by onEditClicked so that the next onAccessoryInit opens the editor instead of the panel;
     * onAccessoryInit clears it.
     */
    boolean editRequested = false;
    /**
     * Static target of the current menu action. It is set before a request goes to the session,
     * read by the later callback, and then set back to null.
     */
    static Accessory editingAccessory;
    /**
     * Kept as an object rather than an index so the selection can be found again after the list is
     * sorted or changed.
     */
    static Accessory checkedAccessory = null;
    /**
     * -1 means no row is checked; otherwise a position in the shared list. A value of 0 or more
     * also hides the add button.
     */
    static int checkedIndex = -1;

    /**
     * Builds the long-click popup for one row. Its handlers get only the row view and find the
     * accessory from the index stored in it when clicked. category is the filter that was active
     * when the rows were built, and a confirmed delete reloads with it.
     */
    private void showLongClickMenu(Accessory.Category category, TrainView accessoryView) {
        PopupWindow popupWindow = new PopupWindow(activity);
        // inflate the layout of the popup window
        LayoutInflater inflater = activity.getLayoutInflater();
        View popupView = inflater.inflate(R.layout.popup_item_longclick, null);
        popupWindow.setContentView(popupView);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

        int iconLen = (int)displayHelper.dpToPx(30);

        Button btnEdit = popupView.findViewById(R.id.btnEdit);
        Button btnRemove = popupView.findViewById(R.id.btnRemove);
        Button btnDuplicate = popupView.findViewById(R.id.btnDuplicate);
        Button btnImage = popupView.findViewById(R.id.btnImage);
        Button btnTrainSet= popupView.findViewById(R.id.btnTrainSet);
        Button btnAssignToUser = popupView.findViewById(R.id.btnAssignToUser);
        Button btnDeAssignToUser = popupView.findViewById(R.id.btnDeAssignToUser);
        Button btnToNFC = popupView.findViewById(R.id.btnToNFC);

        Drawable iEdit = ContextCompat.getDrawable(getActivity(),R.drawable.icon_edit);
        // setCompoundDrawables draws each drawable at the bounds it already has, so every icon
        // gets square bounds of iconLen before it is attached.
        iEdit.setBounds(0,0,iconLen,iconLen);
        btnEdit.setCompoundDrawables(iEdit,null,null,null);

        Drawable iRemove = ContextCompat.getDrawable(getActivity(),R.drawable.icon_remove);
        iRemove.setBounds(0,0,iconLen,iconLen);
        btnRemove.setCompoundDrawables(iRemove,null,null,null);

        Drawable iDup = ContextCompat.getDrawable(getActivity(),R.drawable.icon_duplicate);
        iDup.setBounds(0,0,iconLen,iconLen);
        btnDuplicate.setCompoundDrawables(iDup,null,null,null);

        Drawable iImg = ContextCompat.getDrawable(getActivity(),R.drawable.train_gallery);
        iImg.setBounds(0,0,iconLen,iconLen);
        btnImage.setCompoundDrawables(iImg,null,null,null);

        Drawable iNfc = ContextCompat.getDrawable(getActivity(),R.drawable.nfc);
        iNfc.setBounds(0,0,iconLen,iconLen);
        btnToNFC.setCompoundDrawables(iNfc,null,null,null);

        // Of the layout's buttons, only edit, remove, duplicate, image and NFC stay visible for
        // accessories.
        btnTrainSet.setVisibility(View.GONE);
        btnAssignToUser.setVisibility(View.GONE);
        btnDeAssignToUser.setVisibility(View.GONE);

        // Focusable and outside-touchable let a tap outside close the popup; a background drawable
        // is also set because older platform versions only dismiss on outside touch when one is
        // present.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        int[] location = new int[2];
        accessoryView.getLocationOnScreen(location);
        // Using location, the PopupWindow will be displayed right under the accessory view
        popupWindow.showAtLocation(accessoryView,
                Gravity.NO_GRAVITY,
                location[0],
                location[1] + accessoryView.getMeasuredHeight());

        // Every handler dismisses the popup itself after acting.
        btnEdit.setOnClickListener(vEdit -> onEditClicked(accessoryView, popupWindow, vEdit));
        btnRemove.setOnClickListener(vRemove -> onDeleteClicked(accessoryView, category, popupWindow, vRemove));
        btnDuplicate.setOnClickListener(vDup -> onDuplicateClicked(accessoryView, popupWindow, vDup));
        btnImage.setOnClickListener(vImage -> onPictureClicked(accessoryView, popupWindow, vImage));
        btnToNFC.setOnClickListener(vNfc -> onNfcClicked(accessoryView, popupWindow, vNfc));
    }

    /**
     * Replaces the session's one accessory listener with a listener bound to this fragment. With
     * no session it returns at once and nothing is registered. group is captured so each callback
     * reads the category that is checked when it runs, not the one checked at registration.
     */
    private void registerAccessoryListener() {
        RadioGroup group = rootView.findViewById(R.id.acc_category);

        if (TcsManager.getSession() == null) {
            return;
        }
        TcsManager.getSession().setAccessoryListener(new TcsProtocol.AccessoryListener() {
            @Override
            public void onAccessoryRemoved(int id) {

            }

            @Override
            public void onAccessoryAdded(Accessory accessory) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the cached image data makes the preloader fetch the image
                        // again. The list is rebuilt so that the added copy shows.
                        accessory.setData(null);
                        reloadAccessories(categoryForId(group.getCheckedRadioButtonId()));
                        ImagePreloader image = new ImagePreloader(getActivity());
                        image.requestAccessoryImage(accessory);
                    }
                });
            }

            @Override
            public void onAccessoryAdd(byte c) {
                // Answer to an add request: the byte is not read. If a menu action is pending, its
                // stored image bytes are decoded into its row; then the pending action and the
                // wait dialog are cleared.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (editingAccessory != null) {
                            DeviceHolder dh = (DeviceHolder)editingAccessory.getUserData();
                            if (dh != null) {
                                dh.getView().setImage(displayHelper.decodeBitmap(editingAccessory.getData()));
                            }
                        }
                        editingAccessory = null;
                        ActivityWait.reset();
                    }
                });
            }

            @Override
            public void onAccessoryDel(byte s) {
                // Answer to a delete request: the byte is not read. The pending accessory's image
                // is deleted with a false flag, then the pending action and the wait dialog are
                // cleared.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (editingAccessory != null) {
                            editingAccessory.deleteImage(false);
                        }
                        editingAccessory = null;
                        ActivityWait.reset();
                    }
                });
            }

            @Override
            public void onAccessoryEvent(int id) {
                // Treats the event as the removal of accessory id from the shared list. If it is
                // the checked accessory, its panel is cleared and checkedIndex set to -1, so the
                // rebuild does not select it again; checkedAccessory itself keeps the reference.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Accessory item = TcsManager.getAccessory(id);
                        editingAccessory = item;
                        Accessory.Category cat = categoryForId(group.getCheckedRadioButtonId());
                        if (AccessoriesFragment.checkedAccessory == item) {
                            if (switchLayout.getChildCount() > 0) {
                                switchLayout.removeAllViews();
                            }
                            AccessoriesFragment.checkedIndex = -1;
                        }

                        reloadAccessories(cat);
                        // The list is rebuilt again after the removal so that row indexes match
                        // the shortened list.
                        TcsManager.getAccessories().remove(item);
                        reloadAccessories(cat);
                        editingAccessory = null;
                    }
                });
            }

            @Override
            public void onAccessoryChanged(Accessory accessory) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void onAccessoryUpdated(Accessory accessory) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        accessory.setData(null);
                        ImagePreloader image = new ImagePreloader(getActivity());
                        image.requestAccessoryImage(accessory);
                    }
                });
            }

            @Override
            public void onAccessoriesListed() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Accessory.Category c = categoryForId(group.getCheckedRadioButtonId());
                        reloadAccessories(c);
                    }
                });
            }

            @Override
            public void onAccessoryInit(Accessory accessory) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (editRequested) {
                            Intent myIntent = new Intent(activity.getBaseContext(), ActivityEditAccessory.class);
                            Bundle accId = new Bundle();
                            accId.putInt("acc_id", editingAccessory.getAddressValue());
                            myIntent.putExtras(accId);
                            activity.startActivity(myIntent);
                        } else {
                            showControls(accessory);
                        }
                        editRequested = false;
                    }
                });

            }
        });
    }

    /**
     * Draws the panel for one accessory. The row's wait mark, set when the row was tapped, is
     * cleared here. A missing or NONE mode is written into the accessory before the switch: a
     * HOUSE category gets HOUSE, any other gets ON_OFF. For example, a LIGHT accessory with a null
     * mode becomes ON_OFF and gets an on/off row. A mode not listed in the switch leaves the panel
     * empty.
     */
    final void showControls(Accessory accessory) {
        if (switchLayout.getChildCount() > 0) {
            switchLayout.removeAllViews();
        }

        DeviceHolder dh = (DeviceHolder) accessory.getUserData();
        if (dh != null) {
            dh.getView().setWait(false);
        }

        if ((accessory.getCategory() == Accessory.Category.HOUSE) && ((accessory.getMode() == Accessory.Mode.NONE) || (accessory.getMode() == null))) {
            accessory.setMode(Accessory.Mode.HOUSE);
        }
        else if ((accessory.getMode() == Accessory.Mode.NONE) || (accessory.getMode() == null)) {
            accessory.setMode(Accessory.Mode.ON_OFF);
        }
        switch (accessory.getMode()) {
            case ON_OFF:
            case BUTTON:
            case TIMED_BUTTON:
            case SW4_ON_OFF:
            case SW4_BUTTON:
            case SW4_TIMED_BUTTON:
                showOnOffControls(accessory);
                break;
            case TURNOUT:
                showTurnoutControls(accessory);
                break;
            case HOUSE:
            case SW4_HOUSE:
                showHouseControls(accessory);
                break;
        }
        updateAddButton();
    }

    /**
     * Rebuilds the rows for one category, where NONE shows all. A TrainView is made for every
     * entry, but only entries that pass the filter are added and wired up. The row index given to
     * setMyId is the entry's position after sorting, and the click and menu handlers index back
     * into the shared list with it, so any change to that list needs a rebuild to keep them in
     * step.
     */
    final void reloadAccessories(Accessory.Category category) {

        ProgressBar progress = rootView.findViewById(R.id.progressWait);
        progress.setVisibility(View.VISIBLE);

        if (accessoryList.getChildCount() > 0) {
            accessoryList.removeAllViews();
        }

        // Sorting reorders the shared list in place, so checkedIndex is looked up again below.
        Collections.sort(TcsManager.getAccessories());

        for (int i = 0; i < TcsManager.getAccessories().size(); i++) {
            TrainView accessoryView = new TrainView(activity,
                    TcsManager.getAccessories().get(i).getName(),
                    TcsManager.getAccessories().get(i).getNumber(),
                    TcsManager.getAccessories().get(i).getCategory());
            if ((category == Accessory.Category.NONE)
                    || (TcsManager.getAccessories().get(i).getCategory() == category)) {
                accessoryList.addView(accessoryView);
                accessoryView.setMyId(i);
                Accessory item = TcsManager.getAccessories().get(i);
                if (item != null) {
                    // The DeviceHolder links an accessory to its current row view; a holder made
                    // on an earlier rebuild is reused and gets the new view.
                    DeviceHolder dh = (DeviceHolder) item.getUserData();
                    if (dh == null) {
                        dh = new DeviceHolder();
                        item.setUserData(dh);
                    }
                    dh.setView(accessoryView);
                    // Stored image bytes are only decoded while photos are shown.
                    if (TcsManager.isShowPhotos()) {
                        item = TcsManager.getAccessories().get(i);
                        if (item.getData() != null) {
                            Bitmap bmp = BitmapFactory.decodeByteArray(item.getData(), 0, item.getData().length);
                            dh.getView().setImage(bmp);
                        }
                    }
                }
                // Tapping a row unchecks the previously checked accessory, both its view and its
                // state, when it differs from this one. A newly checked row shows a wait mark and
                // asks for a refresh; the panel is normally drawn when onAccessoryInit answers,
                // and showControls clears the wait mark. Unchecking sets the state to false and
                // checkedIndex to -1 but leaves checkedAccessory as it is.
                accessoryView.setChangedListener(new TrainView.OnTrainClickListener() {
                    @Override
                    public Boolean onTrainClick(TrainView view) {
                        if (switchLayout.getChildCount() > 0) {
                            switchLayout.removeAllViews();
                        }

                        Accessory acc = TcsManager.getAccessories().get(view.getMyId());
                        if ((checkedAccessory != null) && (checkedAccessory != acc)) {
                            DeviceHolder dh = (DeviceHolder) checkedAccessory.getUserData();
                            if (dh != null) {
                                dh.getView().setChecked(false);
                            }
                            checkedAccessory.setState(false);
                        }
                        if (view.isChecked()) {
                            if (acc == null) {
                                return false;
                            }

                            view.setWait(true);
                            acc.notifyRefresh();

                            checkedAccessory = acc;
                            checkedIndex = view.getMyId();

                            // The demo station draws the panel at once; a real one draws it when
                            // onAccessoryInit answers.
                            if (TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
                                showControls(acc);
                                return true;
                            }
                        } else {
                            acc.setState(false);
                            checkedIndex = -1;
                            updateAddButton();
                        }
                        return true;
                    }
                });

                // The long-click menu exists only in admin mode; rows built without it stay
                // without it until the next rebuild.
                if (TcsManager.isAdminMode()) {
                    accessoryView.setLongClick(vLong -> showLongClickMenu(category, vLong));
                }
            }
        }

        ImagePreloader image = new ImagePreloader(getActivity());
        image.resetAccessoryLoading();

        // The selection is restored after the rebuild at the selected accessory's new place. An
        // accessory no longer listed drops the selection and its panel.
        if (checkedIndex != -1) {
            checkedIndex = TcsManager.getAccessories().indexOf(checkedAccessory);
            if (checkedIndex == -1) {
                switchLayout.removeAllViews();
                updateAddButton();
            }
        }
        // The size check keeps get from running past the end of the list.
        if ((checkedIndex != -1) && (TcsManager.getAccessories().size() > checkedIndex)) {
            DeviceHolder dh = (DeviceHolder) TcsManager.getAccessories().get(checkedIndex).getUserData();
            if (dh != null) {
                dh.getView().setChecked(true);
            }

            showControls(checkedAccessory);
        }
        progress.setVisibility(View.GONE);
    }

    /**
     * Reads all eight outputs: the state, bit 0x02 of the setting byte as the invert flag, and bit
     * 0x01 as the active flag. A byte code of 0x03 gives inverted and active; 0x01 gives active
     * only. The panel is 100 dp narrower than the root view, whose width is 0 until it has been
     * laid out.
     */
    private void showHouseControls(Accessory accessory) {
        boolean[] swState = new boolean[8];
        boolean[] swInverted = new boolean[8];
        int[] swActive = new int[8];
        int panelWidth;

        panelWidth = this.rootView.getWidth() - (int)displayHelper.dpToPx(100);

        for (int a = 0; a < 8; a++)  {
            swState[a] = accessory.getStateForAddress(a);
            swInverted[a] = ((accessory.getSettingAt(a).getByteCode() & 0x02) == 0x02);
            swActive[a] = ((accessory.getSettingAt(a).getByteCode() & 0x01) == 0x01) ? 1 : 0;
        }

        PanelBuilder panel = new PanelBuilder(this.getActivity(), switchLayout);
        panel.buildHouseView(accessory.getNumber(),
                8, swActive, swInverted, swState,
                false, panelWidth, accessory.getMode(), true);
        panel.setToggleListener(new PanelBuilder.OnToggleListener() {
            @Override
            public void onToggled(int index, boolean state) {
                // In SW4 modes, switch index k drives the outputs at positions 2k and 2k+1. For
                // example, index 1 uses positions 2 and 3: the first gets the requested state and
                // the second its opposite, and each is notified. In other modes only the address
                // at position index is used.
                int rb1 = index * 2;
                int rb2 = rb1 + 1;
                int ad1, ad2;

                ad1 = accessory.getAddressAt(index);
                // SW4 modes drive a pair of outputs in opposite states
                if ((accessory.getMode() == Accessory.Mode.SW4_HOUSE)
                        || (accessory.getMode() == Accessory.Mode.SW4_ON_OFF)
                        || (accessory.getMode() == Accessory.Mode.SW4_BUTTON)
                        || (accessory.getMode() == Accessory.Mode.SW4_TIMED_BUTTON))
                {
                    ad1 = accessory.getAddressAt(rb1);
                    ad2 = accessory.getAddressAt(rb2);
                } else {
                    ad2 = -1;
                }

                // For an SW4 pair, the requested state is flipped when both outputs' settings have
                // bit 0x02 set.
                if (((accessory.getSettingAt(ad1).getByteCode() & 0x02) == 0x02)
                        && ((accessory.getSettingAt(ad2).getByteCode() & 0x02) == 0x02))
                {
                    state = !state;
                }

                accessory.setStateForAddress(ad1, state);
                accessory.notifyStateChange(ad1);

                if ((accessory.getMode() == Accessory.Mode.SW4_HOUSE)
                        || (accessory.getMode() == Accessory.Mode.SW4_ON_OFF)
                        || (accessory.getMode() == Accessory.Mode.SW4_BUTTON)
                        || (accessory.getMode() == Accessory.Mode.SW4_TIMED_BUTTON)) {
                    accessory.setStateForAddress(ad2, !state);
                    accessory.notifyStateChange(ad2);
                }

            }
        });

    }

    /**
     * Reads the eight outputs as showHouseControls does, but builds an on/off row 20 dp narrower
     * than the root view. Toggles are mapped to outputs and inverted by the same rules.
     */
    private void showOnOffControls(Accessory accessory) {
        boolean[] swState = new boolean[8];
        boolean[] swInverted = new boolean[8];
        int[] swActive = new int[8];
        int panelWidth;

        panelWidth = this.rootView.getWidth() - (int)displayHelper.dpToPx(20);

        for (int a = 0; a < 8; a++)  {
            swState[a] = accessory.getStateForAddress(a);
            swInverted[a] = ((accessory.getSettingAt(a).getByteCode() & 0x02) == 0x02);
            swActive[a] = ((accessory.getSettingAt(a).getByteCode() & 0x01) == 0x01) ? 1 : 0;
        }

        PanelBuilder panel = new PanelBuilder(this.getActivity(), switchLayout);
        panel.buildOnOffRow(accessory.getNumber(),
                8, swActive, swInverted, swState,
                panelWidth,
                accessory.getMode(), true);
        panel.setToggleListener(new PanelBuilder.OnToggleListener() {
            @Override
            public void onToggled(int index, boolean state) {
                int rb1 = index * 2;
                int rb2 = rb1 + 1;
                int ad1, ad2;

                ad1 = accessory.getAddressAt(index);
                // SW4 modes drive a pair of outputs in opposite states
                if ((accessory.getMode() == Accessory.Mode.SW4_HOUSE)
                        || (accessory.getMode() == Accessory.Mode.SW4_ON_OFF)
                        || (accessory.getMode() == Accessory.Mode.SW4_BUTTON)
                        || (accessory.getMode() == Accessory.Mode.SW4_TIMED_BUTTON))
                {
                    ad1 = accessory.getAddressAt(rb1);
                    ad2 = accessory.getAddressAt(rb2);
                } else {
                    ad2 = -1;
                }

                if (((accessory.getSettingAt(ad1).getByteCode() & 0x02) == 0x02)
                        && ((accessory.getSettingAt(ad2).getByteCode() & 0x02) == 0x02))
                {
                    state = !state;
                }

                accessory.setStateForAddress(ad1, state);
                accessory.notifyStateChange(ad1);

                if ((accessory.getMode() == Accessory.Mode.SW4_HOUSE)
                        || (accessory.getMode() == Accessory.Mode.SW4_ON_OFF)
                        || (accessory.getMode() == Accessory.Mode.SW4_BUTTON)
                        || (accessory.getMode() == Accessory.Mode.SW4_TIMED_BUTTON)) {
                    accessory.setStateForAddress(ad2, !state);
                    accessory.notifyStateChange(ad2);
                }

            }
        });
    }

    /**
     * Groups the eight outputs into four turnouts: turnout t uses outputs 2t and 2t+1. The setting
     * codes of a pair give the turnout type. A pair in the order straight, then curve or CROSS_V
     * then CROSS_X, is not inverted; the reverse order is inverted. Any other pair of codes gives
     * a NONE turnout.
     */
    private void showTurnoutControls(Accessory accessory) {
        int[] settings = new int[8];
        int panelWidth;

        panelWidth = this.rootView.getWidth() - (int)displayHelper.dpToPx(20);

        PanelBuilder.TurnoutType[] turnoutTypes = new PanelBuilder.TurnoutType[4];
        PanelBuilder.TurnoutState[] turnoutStates = new PanelBuilder.TurnoutState[4];
        boolean[] invertTurnout = new boolean[4];

        for (int i = 0; i < 8; i++) {
            settings[i] = accessory.getSettingCodeForAddress(i);
        }

        for (int t = 0; t < 4; t++)  {
            int rb1 = t * 2;
            int rb2 = rb1 + 1;
            boolean rb1State = accessory.getStateForAddress(rb1);
            boolean rb2State = accessory.getStateForAddress(rb2);

            // The position tied to the pair's first output is shown only when the first output is
            // on and the second is off; every other state combination shows the other position.
            // For example, settings STRAIGHT, RIGHT with states true, false show STRAIGHT, and
            // with false, true or true, true they show RIGHT.
            if ((settings[rb1] == Accessory.Setting.STRAIGHT.getCode())
                    && (settings[rb2]==Accessory.Setting.LEFT.getCode())) {
                turnoutTypes[t] = PanelBuilder.TurnoutType.LEFT;
                invertTurnout[t] = false;
                if (rb1State && !rb2State) {
                    turnoutStates[t] = PanelBuilder.TurnoutState.STRAIGHT;
                } else {
                    turnoutStates[t] = PanelBuilder.TurnoutState.LEFT;
                }
            } else if ((settings[rb1]==Accessory.Setting.LEFT.getCode())
                    && (settings[rb2]==Accessory.Setting.STRAIGHT.getCode())){
                turnoutTypes[t] = PanelBuilder.TurnoutType.LEFT;
                invertTurnout[t] = true;
                if (rb1State && !rb2State) {
                    turnoutStates[t] = PanelBuilder.TurnoutState.LEFT;
                } else {
                    turnoutStates[t] = PanelBuilder.TurnoutState.STRAIGHT;
                }
            } else if ((settings[rb1]==Accessory.Setting.STRAIGHT.getCode())
                    && (settings[rb2]==Accessory.Setting.RIGHT.getCode())) {
                turnoutTypes[t] = PanelBuilder.TurnoutType.RIGHT;
                invertTurnout[t] = false;
                if (rb1State && !rb2State) {
                    turnoutStates[t] = PanelBuilder.TurnoutState.STRAIGHT;
                } else {
                    turnoutStates[t] = PanelBuilder.TurnoutState.RIGHT;
                }
            } else if ((settings[rb1]==Accessory.Setting.RIGHT.getCode())
                    && (settings[rb2]==Accessory.Setting.STRAIGHT.getCode())){
                turnoutTypes[t] = PanelBuilder.TurnoutType.RIGHT;
                invertTurnout[t] = true;
                if (rb1State && !rb2State) {
                    turnoutStates[t] = PanelBuilder.TurnoutState.RIGHT;
                } else {
                    turnoutStates[t] = PanelBuilder.TurnoutState.STRAIGHT;
                }
            } else if ((settings[rb1]==Accessory.Setting.CROSS_V.getCode())
                    && (settings[rb2]==Accessory.Setting.CROSS_X.getCode())){
                turnoutTypes[t] = PanelBuilder.TurnoutType.CROSS;
                invertTurnout[t] = false;
                if (rb1State && !rb2State) {
                    turnoutStates[t] = PanelBuilder.TurnoutState.CROSS_V;
                } else {
                    turnoutStates[t] = PanelBuilder.TurnoutState.CROSS_X;
                }
            } else if ((settings[rb1]==Accessory.Setting.CROSS_X.getCode())
                    && (settings[rb2]==Accessory.Setting.CROSS_V.getCode())){
                turnoutTypes[t] = PanelBuilder.TurnoutType.CROSS;
                invertTurnout[t] = true;
                if (rb1State && !rb2State) {
                    turnoutStates[t] = PanelBuilder.TurnoutState.CROSS_X;
                } else {
                    turnoutStates[t] = PanelBuilder.TurnoutState.CROSS_V;
                }
            } else {
                turnoutTypes[t] = PanelBuilder.TurnoutType.NONE;
                turnoutStates[t] = PanelBuilder.TurnoutState.NONE;
                invertTurnout[t] = false;
            }
        }

        PanelBuilder panel = new PanelBuilder(this.getActivity(), switchLayout);
        panel.setClickListener(new PanelBuilder.OnButtonPressedListener() {
            @Override
            public void onPressed(int buttonIndex) {
                // A press cycles the pair: first off gives first on and second off; otherwise
                // second off gives first off and second on; both on gives both off, without any
                // notify. For example, states true, true become false, false, and the next press
                // gives true, false. The output switched off is notified before the one switched
                // on.
                int rb1 = buttonIndex * 2;
                int rb2 = rb1 + 1;
                int ad1, ad2;

                ad1 = accessory.getAddressAt(rb1);
                ad2 = accessory.getAddressAt(rb2);
                if (accessory.getStateAt(rb1) == false) {
                    accessory.setStateForAddress(ad1, true);
                    accessory.setStateForAddress(ad2, false);
                    accessory.notifyStateChange(ad2);
                    accessory.notifyStateChange(ad1);
                } else if (accessory.getStateAt(rb2) == false) {
                    accessory.setStateForAddress(ad1, false);
                    accessory.setStateForAddress(ad2, true);
                    accessory.notifyStateChange(ad1);
                    accessory.notifyStateChange(ad2);
                } else {
                    accessory.setStateForAddress(ad1, false);
                    accessory.setStateForAddress(ad2, false);
                }
                // The whole turnout panel is built again from the new states, with a new
                // PanelBuilder each time.
                showTurnoutControls(accessory);
            }
        });
        panel.drawTurnoutRow(accessory.getNumber(), 4, turnoutTypes, invertTurnout, turnoutStates, panelWidth, false);
    }

    /**
     * Demo accessories are added only when the selected device is the demo and the list exists but
     * is empty, so they are never mixed into a real list.
     */
    private void addDemoAccessories()
    {
        // Each demo accessory gets its output count, mode and per-output configuration before it
        // is added, so showControls finds a mode already set.
        Accessory acc;

        if (TcsManager.getSelectedDevice() == null) {
            return;
        }
        if (TcsManager.getAccessories() == null) {
            return;
        }

        if (TcsManager.getSelectedDevice().isVersionCheckDisabled() == false) {
            return;
        }

        if (!TcsManager.getAccessories().isEmpty()) {
            return;
        }

        acc = new Accessory(getString(R.string.demoAccHouse), 1, 1, Accessory.Category.HOUSE.getCode());
        acc.setOutputCount(8);
        acc.setMode(Accessory.Mode.SW4_HOUSE);
        for(int i = 0; i < 8; i++) {
            acc.configureOutput(i, i,1);
        }
        TcsManager.getAccessories().add(acc);

        // The turnout demo's initial states are set output by output, so its panel opens with
        // preset turnout positions.
        acc = new Accessory(getString(R.string.demoAccTurnout), 2, 2, Accessory.Category.TURNOUT.getCode());
        acc.setOutputCount(8);
        acc.setMode(Accessory.Mode.TURNOUT);
        acc.configureOutput(0, 0, 1);
        acc.setStateForAddress(0, false);
        acc.configureOutput(1, 1, 2);
        acc.setStateForAddress(1, true);
        acc.configureOutput(2, 2, 1);
        acc.setStateForAddress(2, true);
        acc.configureOutput(3, 3, 2);
        acc.setStateForAddress(3, false);
        acc.configureOutput(4, 4, 1);
        acc.setStateForAddress(4, false);
        acc.configureOutput(5, 5, 3);
        acc.setStateForAddress(5, true);
        acc.configureOutput(6, 6, 1);
        acc.setStateForAddress(6, true);
        acc.configureOutput(7, 7, 3);
        acc.setStateForAddress(7, false);
        TcsManager.getAccessories().add(acc);

        acc = new Accessory(getString(R.string.demoAccLamp), 3, 3, Accessory.Category.LIGHT.getCode());
        acc.setOutputCount(8);
        acc.setMode(Accessory.Mode.SW4_ON_OFF);
        for(int i = 0; i < 8; i++) {
            acc.configureOutput(i, i,1);
        }
        TcsManager.getAccessories().add(acc);

        acc = new Accessory(getString(R.string.demoAccButton), 4, 4, Accessory.Category.OTHER.getCode());
        acc.setOutputCount(4);
        acc.setMode(Accessory.Mode.SW4_BUTTON);
        for(int i = 0; i < 4; i++) {
            acc.configureOutput(i, i,1);
        }
        TcsManager.getAccessories().add(acc);

        acc = new Accessory(getString(R.string.demoAccSwitch), 5, 5, Accessory.Category.OTHER.getCode());
        acc.setOutputCount(4);
        acc.setMode(Accessory.Mode.SW4_ON_OFF);
        for(int i = 0; i < 4; i++) {
            acc.configureOutput(i, i,1);
        }
        TcsManager.getAccessories().add(acc);
    }

    /**
     * A change of category clears the panel and the rows, rebuilds for the new filter, and asks
     * the session for that category's list; its answer arrives in onAccessoriesListed and rebuilds
     * again. checkedIndex is not reset here, so the checked accessory's panel is drawn again if it
     * is still listed.
     */
    private void setCategoryListener() {
        RadioGroup group = rootView.findViewById(R.id.acc_category);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (switchLayout.getChildCount() > 0) {
                    switchLayout.removeAllViews();
                }

                if (accessoryList.getChildCount() > 0) {
                    accessoryList.removeAllViews();
                }
                Accessory.Category cat = categoryForId(checkedId);
                reloadAccessories(cat);
                if (TcsManager.getSession() != null) {
                    TcsManager.getSession().sendAccessoryList(cat);
                }
            }
        });
    }

    /**
     * Any id not matched, including the -1 a RadioGroup reports when nothing is checked, falls
     * back to NONE, which shows all accessories.
     */
    final Accessory.Category categoryForId(int id) {
        switch (id) {
            case R.id.acc_category_all:
                return Accessory.Category.NONE;
            case R.id.acc_category_house:
                return Accessory.Category.HOUSE;
            case R.id.acc_category_light:
                return Accessory.Category.LIGHT;
            case R.id.acc_category_other:
                return Accessory.Category.OTHER;
            case R.id.acc_category_signal:
                return Accessory.Category.SIGNAL;
            case R.id.acc_category_turnout:
                return Accessory.Category.TURNOUT;
        }
        return Accessory.Category.NONE;
    }

    /**
     * Opens the editor without an acc_id extra, unlike the edit path.
     */
    private void onAddClicked(View v) {
        Intent myIntent = new Intent(activity.getBaseContext(), ActivityEditAccessory.class);
        activity.startActivity(myIntent);
    }

    /**
     * Marks the row's accessory as the pending edit. When the selected device has its version
     * check disabled, the editor opens at once; otherwise it opens when onAccessoryInit answers
     * the state request sent here, which happens only when a session exists.
     */
    private void onEditClicked(TrainView view, PopupWindow popupWindow, View v) {
        editingAccessory =  TcsManager.getAccessories().get(view.getMyId());
        if (TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
            Intent myIntent = new Intent(activity.getBaseContext(), ActivityEditAccessory.class);
            Bundle accId = new Bundle();
            accId.putInt("acc_id", editingAccessory.getAddressValue());
            myIntent.putExtras(accId);
            activity.startActivity(myIntent);
        }
        editRequested = true;
        if (TcsManager.getSession() != null) {
            TcsManager.getSession().sendAccState(editingAccessory);
        }
        popupWindow.dismiss();
    }

    /**
     * Runs when the delete is confirmed. notifyDeleted is called on the pending accessory. Where
     * the item stays in the local list, editingAccessory is also kept, so the later onAccessoryDel
     * can delete its image and clear it. The rows are then rebuilt, and the full list is requested
     * whatever the current filter is.
     */
    private void onDeleteConfirmed(Accessory.Category cat, View v) {
        ActivityWait.reset();

        if (editingAccessory == null) {
            return;
        }

        editingAccessory.notifyDeleted();

        // The local list only loses the item on the demo station.
        if (TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
            TcsManager.getAccessories().remove(editingAccessory);
            editingAccessory = null;
        }
        if (accessoryList.getChildCount() > 0) {
            accessoryList.removeAllViews();
        }
        if (seekLayout.getChildCount() > 0) {
            seekLayout.removeAllViews();
        }
        SystemClock.sleep(100);
        reloadAccessories(cat);

        if (TcsManager.getSession() != null) {
            TcsManager.getSession().sendAccessoryList(Accessory.Category.NONE);
        }

    }

    /**
     * Static because it touches only static state: the pending accessory is dropped and the dialog
     * closed.
     */
    private static void onDeleteCancelled(View v) {
        editingAccessory = null;
        ActivityWait.reset();
    }

    /**
     * Asks for confirmation before deleting; the popup closes at once, whatever the answer will
     * be.
     */
    private void onDeleteClicked(TrainView view, Accessory.Category cat, PopupWindow popupWindow, View v) {
        editingAccessory =  TcsManager.getAccessories().get(view.getMyId());
        if (editingAccessory != null) {
            ActivityWait.showWaitYesNo(getString(R.string.warning),
                    getString(R.string.deleteAccessory),
                    vYes -> onDeleteConfirmed(cat, vYes),
                    getString(R.string.btnYes),
                    vNo -> onDeleteCancelled(vNo),
                    getString(R.string.btnNo),
                    null);
        }
        popupWindow.dismiss();
    }

    /**
     * With no session nothing is duplicated. When the version check is disabled, a copy made with
     * Accessory's copy constructor is added locally and the rows are rebuilt. The duplicate
     * request is always sent, and its answer arrives through onAccessoryAdded.
     */
    private void onDuplicateClicked(TrainView view, PopupWindow popupWindow, View v) {
        editingAccessory =  TcsManager.getAccessories().get(view.getMyId());
        if (TcsManager.getSession() != null) {

            if (TcsManager.getSelectedDevice().isVersionCheckDisabled()) {

                Accessory acc =  new Accessory(editingAccessory);
                TcsManager.getAccessories().add(acc);

                Accessory.Category category = categoryForId(categoryGroup.getCheckedRadioButtonId());
                reloadAccessories(category);
            }
            if (TcsManager.getSession() != null) {
                TcsManager.getSession().sendAccDuplicate(editingAccessory);
            }
        }
        popupWindow.dismiss();
    }

    /**
     * Opens the picture screen for the row's accessory, named by its address under the
     * "AccessoryID" extra.
     */
    private void onPictureClicked(TrainView view, PopupWindow popupWindow, View v) {
        Accessory item = TcsManager.getAccessories().get(view.getMyId());
        Intent intent = new Intent(activity.getBaseContext(), ActivityItemPicture.class);
        intent.setAction("AccessoryPicture");
        intent.putExtra("AccessoryID", item.getAddress());
        activity.startActivity(intent);
        popupWindow.dismiss();
    }

    /**
     * Opens the NFC screen for the row's accessory, named by its address under the "Acc" extra.
     */
    private void onNfcClicked(TrainView view, PopupWindow popupWindow, View v) {
        Accessory item = TcsManager.getAccessories().get(view.getMyId());
        Intent intent = new Intent(activity.getBaseContext(), ActivityNfc.class);
        intent.setAction("WriteAccNFC");
        intent.putExtra("Acc", item.getAddress());
        activity.startActivity(intent);
        popupWindow.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered again here because onStop and onDestroy set it to null.
        registerAccessoryListener();

        // The rows are rebuilt 10 ms after resuming, using the category checked at that moment;
        // clearing refreshHandler inside the runnable lets the next resume schedule another
        // reload.
        if (refreshHandler == null) {
            refreshHandler = new Handler();
            refreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Accessory.Category category = categoryForId(categoryGroup.getCheckedRadioButtonId());
                    reloadAccessories(category);

                    refreshHandler = null;
                }
            }, 10);
        }
    }

    /**
     * With the listener cleared, session callbacks stop reaching this fragment until onResume
     * registers it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (TcsManager.getSession() != null) {
            TcsManager.getSession().setAccessoryListener(null);
        }
    }

    /**
     * The add button is visible, and tab swiping enabled, only in admin mode with no row checked.
     * For example, in admin mode with checkedIndex 2, the button is hidden and swiping disabled.
     */
    public void updateAddButton() {
        if ((!TcsManager.isAdminMode()) || (AccessoriesFragment.checkedIndex >= 0)) {
            ActivityTabsFragment.setSwipeEnabled(false);
            addButton.setVisibility(View.GONE);
        } else {
            ActivityTabsFragment.setSwipeEnabled(true);
            addButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The views are found before anything else runs, since the demo list, the listeners and
     * updateAddButton all use them. No rows are built here: the first build comes from the delayed
     * reload in onResume or from the session's list answer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_accessories, container, false);

        // Keeps the soft keyboard hidden when this screen's window gets focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        activity = this.getActivity();
        displayHelper = new AppSettings(activity);
        ActivityError.setCurrentActivity(activity);

        accessoryList = (LinearLayout)rootView.findViewById(R.id.layoutAcc);
        switchLayout = (RelativeLayout)rootView.findViewById(R.id.layoutAccSwitches);
        categoryGroup = (RadioGroup)rootView.findViewById(R.id.acc_category);
        seekLayout = (LinearLayout)rootView.findViewById(R.id.layoutSeek);
        Button okButton = rootView.findViewById(R.id.btnOk);

        addButton = rootView.findViewById(R.id.addAcc);
        addButton.setOnClickListener(vAdd -> onAddClicked(vAdd));

        seekLayout.setVisibility(View.GONE);

        displayHelper.setKeepScreenOn(TcsManager.isKeepScreenOn());

        if (switchLayout.getChildCount() > 0) {
            switchLayout.removeAllViews();
        }
        if (accessoryList.getChildCount() > 0) {
            accessoryList.removeAllViews();
        }

        // Demo accessories are added before the listeners and the list request, so the first
        // rebuild already includes them.
        addDemoAccessories();

        setCategoryListener();
        registerAccessoryListener();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seekLayout.setVisibility(View.GONE);
            }
        });

        // Requests the full list; the answer arrives in onAccessoriesListed, which rebuilds the
        // rows.
        if (TcsManager.getSession() != null) {
            TcsManager.getSession().sendAccessoryList(Accessory.Category.NONE);
        }

        updateAddButton();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (TcsManager.getSession() != null) {
            TcsManager.getSession().setAccessoryListener(null);
        }
    }
}
