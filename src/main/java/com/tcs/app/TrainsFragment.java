/*
 * Shows the trains held by TcsManager as rows, filtered by the checked category radio button,
 * above a throttle area that holds one SpeedSeekBar for each train with isInverted set. Row
 * toggles, long-click menu actions and TcsProtocol.TrainListener callbacks all end in
 * reloadTrains, which rebuilds the rows from TcsManager.getTrains(), or in refreshSeekLayout and
 * addTrainLayout, which rebuild the bars from the static trains list. Static fields hold the
 * throttle list, the selected train, a train marked for throttle removal and a train awaiting a
 * reply, so the public static drive methods can act on the selected train. Each train's
 * ThrottleState, created in reloadTrains, links it to its row and its bar. onCreateView must run
 * before any other method, because it binds the views and helpers they all use.
 */
package com.tcs.app;

import app.core.Locomotive;
import app.core.Sensor;
import app.core.TcsManager;
import app.core.TcsProtocol;
import app.ui.AppSettings;
import app.ui.AppState;
import app.ui.ThrottleController;
import app.ui.ThrottleState;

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
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import v4.DeviceModeChecker;

/**
 * Most state lives in static fields and so outlives any one instance of the fragment, while the
 * view fields are bound again on each onCreateView.
 */
public class TrainsFragment extends Fragment {

    private View rootView;
    private LinearLayout trainsLayout = null;
    private RadioGroup category = null;
    private Button addTrainButton = null;
    private LinearLayout seekLayout = null;
    private AppSettings resourceHelper = null;
    private Activity activity = null;

    /**
     * This is non-null while a delayed list refresh is queued. onResume posts a refresh only when
     * it is null, and refreshTrainList sets it back to null.
     */
    private Handler handler = null;
    // Trains shown in the throttle area, a subset of the train list
    private static List<Locomotive> trains = new ArrayList<>();

    /**
     * This is the train that the static drive methods act on, and the only one whose bar holds
     * mobileControl. It is null when no train has a throttle.
     */
    private static Locomotive selectedTrain = null;
    /**
     * This marks a train to drop from the throttle area. removeSelectedTrain acts only on this
     * field, and refreshSeekLayout sets it back to null, so it must be set and used before any
     * rebuild.
     */
    private static Locomotive unselectedTrain = null;
    /**
     * This is the train whose action waits on a device reply or a confirmation. Row toggles and
     * menu actions set it; clearWaitState, the image callbacks, cancelRemove and
     * addTrainFromDevice clear it.
     */
    private static Locomotive pendingTrain = null;
    /**
     * This is assigned only in onCreateView, when DeviceModeChecker.isActive() holds.
     * setTrainSelected and addTrainLayout hand it to the selected train's bar and give null to
     * every other bar.
     */
    private static ThrottleController mobileControl = null;
    /**
     * onEditClick sets this. The next onTrainAccessory callback opens the editor when it is set,
     * then clears it.
     */
    private boolean editAfterAdd = false;

    /**
     * Calls bringToFront on the given view first, then on the bar of each other train with
     * isInverted set, in list order. Each call moves that view to the end of its parent's child
     * order, so the later calls end up after the given view.
     */
    private static void bringLayoutsToFront(final View bringToFront) {
        if (bringToFront != null) {
            bringToFront.bringToFront();
        }

        for (int i = 0; i < trains.size(); ++i) {
            if (trains.get(i).isInverted()) {
                final RelativeLayout seekBar = getTrainLayout(trains.get(i));

                // The given view is skipped so that it is not moved a second time.
                if (seekBar != null && seekBar != bringToFront) {
                    seekBar.bringToFront();
                }
            }
        }
    }

    /**
     * Ends the wait indicator on the pending train's row and forgets the pending train. It does
     * nothing when no train is pending.
     */
    public static void clearWaitState() {

        if (pendingTrain != null) {
            ThrottleState train = (ThrottleState) pendingTrain.getUserData();
            if (train != null) {
                train.getTrain().setWait(false);
            }
            pendingTrain = null;
        }

    }

    /**
     * Returns the bar stored in the train's ThrottleState. It returns null when the train, its
     * state or its bar is missing, and callers use that null to skip their work.
     */
    private static SpeedSeekBar getTrainLayout(Locomotive train) {
        SpeedSeekBar seek = null;

        if (train != null) {
            ThrottleState throttleState = (ThrottleState) train.getUserData();
            if (throttleState != null) {
                seek = throttleState.getLoco();
            }
        }

        return seek;
    }

    /**
     * Shows the train-creation choices next to the add button. Only the fast and template buttons
     * are enabled and given listeners; the wizard button stays disabled.
     */
    private void showAddTrainPopup(View v) {

        PopupWindow popupWindow = new PopupWindow(activity);
        LayoutInflater inflater = activity
                .getLayoutInflater();
        View layout = inflater.inflate(R.layout.popup_new_train, null);
        Button btnAddFastTrain = (Button) layout.findViewById(R.id.btnAddTrainFast);
        Button btnAddFastTemplateTrain = (Button) layout.findViewById(R.id.btnAddTrainFastTemplate);
        Button btnAddWizardTrain = (Button) layout.findViewById(R.id.btnAddTrainFastWizard);

        btnAddFastTrain.setEnabled(true);
        btnAddFastTemplateTrain.setEnabled(true);
        btnAddWizardTrain.setEnabled(false);

        popupWindow.setContentView(layout);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());


        int[] vLocation = new int[2];
        v.getLocationOnScreen(vLocation);
        // The y position subtracts the content's measured height from the button's screen y, so
        // that the popup sits above the button.
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, vLocation[0], vLocation[1] - layout.getMeasuredHeight());

        // The listeners are attached after the popup is shown. Each action dismisses the popup
        // itself.
        btnAddFastTrain.setOnClickListener(x -> startNewTrain(popupWindow, x));
        btnAddFastTemplateTrain.setOnClickListener(x -> startTrainTemplates(popupWindow, x));
    }

    /**
     * Rebuilds the list for the checked category, then clears handler so that the check in onResume can
     * post a new refresh.
     */
    private void refreshTrainList() {
        reloadTrains(categoryFromCheckedId(category.getCheckedRadioButtonId()));
        handler = null;
    }

    /**
     * This is the value listener that onTrainSetClick installs. When the train reports its
     * listener as active, it opens ActivityTrainSet with the train's loco id; otherwise it removes
     * itself from the train, so later reports do nothing here.
     */
    private void openTrainSet(final Locomotive train, final boolean listenerActive) {
        // -----TrainSet------

        if (listenerActive) {
            Intent intent = new Intent(activity.getBaseContext(), ActivityTrainSet.class);
            intent.setAction("TrainSet");
            intent.putExtra("TrainID", train.getLocoId());
            activity.startActivity(intent);
        } else {
            train.setValueListener(null);
        }
    }

    /**
     * Devices with hardware version 436 or lower get a version error. Otherwise this arms the
     * train's value listener and clears isSelected, and with version checks disabled it also sets
     * isInverted directly.
     */
    private void onTrainSetClick(TrainItemView v, PopupWindow popupWindow, View value) {

        // getMyId is the row's index into the sorted TcsManager.getTrains() as set in
        // reloadTrains, so it points at the right train only until that list changes.
        Locomotive train = TcsManager.getTrains().get(v.getMyId());

        if (TcsManager.getSelectedDevice() != null &&
                TcsManager.getSelectedDevice().getHardwareVersion() <= 436) {

            new ActivityError().showError(ActivityError.ErrorCode.APP_ERR_TOO_LOW_TCS_VERSION);
            // This returns before dismiss, so on this path the popup is still open behind the
            // error.
            return;
        } else {

            if (train != null) {
                train.setValueListener(
                        (Locomotive loco, boolean listenerActive) -> openTrainSet(loco, listenerActive));

                train.setSelected(false);

                if (TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
                    train.setInverted(true);
                }
            }
        }

        popupWindow.dismiss();
    }

    /**
     * Opens ActivityConnectedDevices in assign mode. It passes the train's number, where the other
     * actions pass the loco id.
     */
    private void onAssignClick(TrainItemView v, PopupWindow popupWindow, View value) {

        Locomotive train = TcsManager.getTrains().get(v.getMyId());
        if (train != null) {

            Intent intent = new Intent(activity.getBaseContext(), ActivityConnectedDevices.class);
            intent.setAction("AssignTrain");
            intent.putExtra("assignTrain", true);
            intent.putExtra("Train", train.getNumber());
            activity.startActivity(intent);

        }

        popupWindow.dismiss();
    }

    /**
     * Sends an assign request with a null device and false, and changes nothing locally. The popup
     * closes even when there is no session.
     */
    private static void onDeAssignClick(TrainItemView v, PopupWindow popupWindow, View value) {

        Locomotive train = TcsManager.getTrains().get(v.getMyId());

        if (train != null && TcsManager.getSession() != null) {
            TcsManager.getSession().sendAssignTrain(train, null, false);
        }

        popupWindow.dismiss();
    }

    /**
     * Opens ActivityNfc to write this train's loco id. A row that no longer maps to a train only
     * closes the popup.
     */
    private void onWriteNfcClick(TrainItemView v, PopupWindow popupWindow, View value) {

        Locomotive train = TcsManager.getTrains().get(v.getMyId());
        if (train != null) {

            Intent intent = new Intent(activity.getBaseContext(), ActivityNfc.class);
            intent.setAction("WriteTrainNFC");
            intent.putExtra("TrainID", train.getLocoId());
            activity.startActivity(intent);

        }

        popupWindow.dismiss();
    }

    /**
     * Stores the row's train as pending, sets editAfterAdd and asks the device for the train's
     * state. The onTrainAccessory reply then opens the editor from pendingTrain. With version
     * checks disabled, the editor is also opened at once.
     */
    private void onEditClick(TrainItemView v, PopupWindow popupWindow, View value) {
        pendingTrain = TcsManager.getTrains().get(v.getMyId());

        if (TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
            Intent intent = new Intent(activity.getBaseContext(), ActivityEditTrain.class);

            Bundle bundle = new Bundle();
            bundle.putInt("train_id", pendingTrain.getLocoId());
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }

        editAfterAdd = true;
        if (TcsManager.getSession() != null) {
            TcsManager.getSession().sendTrainState(pendingTrain);
        }
        popupWindow.dismiss();
    }

    /**
     * Yes handler of the delete dialog. It tells the station to remove the pending train. With
     * version checks disabled the train is also taken out of the local list and pendingTrain is
     * cleared; otherwise pendingTrain stays set. Then it clears both layouts, rebuilds the rows
     * for the category captured when the menu opened, and asks the device for the list.
     */
    private void removeTrainConfirmed(Locomotive.LocoType category, View value) {

        ActivityWait.reset();
        // Remove train from server list
        if (pendingTrain != null) {
            pendingTrain.removeFromStation();

            if (TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
                // An active train loses its throttle and selection before it leaves the list.
                if (pendingTrain.isInverted()) {
                    // removeSelectedTrain reads only unselectedTrain, so the mark has to be set
                    // before the call.
                    unselectedTrain = pendingTrain;
                    removeSelectedTrain();
                }
                // The train is removed by object, so the index ids on the existing rows are stale
                // until the reloadTrains below numbers them again.
                TcsManager.getTrains().remove(pendingTrain);
                pendingTrain = null;
            }

            // Remove all controls from layout
            if (trainsLayout.getChildCount() > 0) {
                trainsLayout.removeAllViews();
            }

            if (seekLayout.getChildCount() > 0) {
                seekLayout.removeAllViews();
            }

            // This blocks the UI thread for 100 ms before the rebuild.
            SystemClock.sleep(100);
            reloadTrains(category);

            if (TcsManager.getSession() != null) {
                // LocoType.NONE is the value that categoryFromCheckedId returns for the
                // all-categories button.
                TcsManager.getSession().sendListTrains(Locomotive.LocoType.NONE, 0);
            }
        }
    }

    /**
     * No handler of the delete dialog. It forgets the pending train and closes the dialog; nothing
     * has been sent to the station at this point.
     */
    private static void cancelRemove(View value) {
        pendingTrain = null;
        ActivityWait.reset();
    }

    /**
     * Nothing is removed here. The row's train becomes pending and a yes/no dialog decides. The
     * popup closes at once, whether or not the dialog opened.
     */
    private void onRemoveClick(TrainItemView v, Locomotive.LocoType category, PopupWindow popupWindow, View
            value) {
        pendingTrain = TcsManager.getTrains().get(v.getMyId());

        if (pendingTrain != null) {
            ActivityWait.showWaitYesNo(getString(R.string.warning),
                    getString(R.string.deleteTrain),
                    (view) -> removeTrainConfirmed(category, view),
                    getString(R.string.btnYes),
                    TrainsFragment::cancelRemove,
                    getString(R.string.btnNo),
                    null);
        }

        popupWindow.dismiss();
    }

    /**
     * Uses the same hardware-version gate as onTrainSetClick. With version checks disabled, a copy
     * built from the original is appended and the rows are rebuilt at once. Whenever a session
     * exists, the duplicate request is sent.
     */
    private void onDuplicateClick(TrainItemView v, PopupWindow popupWindow, View value) {
        pendingTrain = TcsManager.getTrains().get(v.getMyId());

        if (TcsManager.getSelectedDevice() != null &&
                TcsManager.getSelectedDevice().getHardwareVersion() <= 436) {

            new ActivityError().showError(ActivityError.ErrorCode.APP_ERR_TOO_LOW_TCS_VERSION);
            return;
        } else {

            if (TcsManager.getSession() != null) {

                if (TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
                    Locomotive duplicated = new Locomotive(pendingTrain);
                    TcsManager.getTrains().add(duplicated);
                    // Must be refreshed now
                    reloadTrains(categoryFromCheckedId(category.getCheckedRadioButtonId()));
                }
                if (TcsManager.getSession() != null) {
                    TcsManager.getSession().sendTrainDuplicate(pendingTrain);
                }
            }
        }

        popupWindow.dismiss();
    }

    /**
     * Opens ActivityItemPicture for the row's train, passing its loco id.
     */
    private void onImageClick(TrainItemView v, PopupWindow popupWindow, View value) {
        Locomotive train = TcsManager.getTrains().get(v.getMyId());

        Intent intent = new Intent(activity.getBaseContext(), ActivityItemPicture.class);
        intent.setAction("TrainPicture");
        intent.putExtra("TrainID", train.getLocoId());
        activity.startActivity(intent);

        popupWindow.dismiss();
    }

    /**
     * Opens the template screen, then closes the add popup.
     */
    private void startTrainTemplates(PopupWindow popupWindow, View value) {
        Intent intent = new Intent(activity.getBaseContext(), ActivityTrainTemplates.class);
        activity.startActivity(intent);

        popupWindow.dismiss();
    }

    /**
     * Opens the new-train screen, then closes the add popup.
     */
    private void startNewTrain(PopupWindow popupWindow, View value) {
        Intent intent = new Intent(activity.getBaseContext(), ActivityNewTrain.class);
        activity.startActivity(intent);

        popupWindow.dismiss();
    }

    /**
     * Long-click menu for a row. reloadTrains attaches it only in admin mode. Each button gets a
     * 30 dp icon on its left and a listener that captures the row and the category, so each action
     * uses the row index and the filter in force when the menu opened.
     */
    private void showTrainContextMenu(Locomotive.LocoType category, TrainItemView v) {
        // Create a popup window anchored below the clicked row
        PopupWindow popupWindow = new PopupWindow(activity);
        LayoutInflater inflater = activity
                .getLayoutInflater();
        View layout = inflater.inflate(R.layout.popup_item_longclick, null);
        Button btnEdit = (Button) layout.findViewById(R.id.btnEdit);
        Button btnRemove = (Button) layout.findViewById(R.id.btnRemove);
        Button btnDuplicate = (Button) layout.findViewById(R.id.btnDuplicate);
        Button btnImage = (Button) layout.findViewById(R.id.btnImage);
        Button btnTrainSet = (Button) layout.findViewById(R.id.btnTrainSet);
        Button btnAssign = (Button) layout.findViewById(R.id.btnAssignToUser);
        Button btnDeAssign = (Button) layout.findViewById(R.id.btnDeAssignToUser);
        Button btnWriteNfc = (Button) layout.findViewById(R.id.btnToNFC);

        // setBounds is needed for every icon below, because setCompoundDrawables uses the
        // drawable's bounds as they stand, unlike setCompoundDrawablesWithIntrinsicBounds.
        final int size = (int) resourceHelper.dpToPx(30);

        Drawable btnEditIcon = ContextCompat.getDrawable(getActivity(), R.drawable.icon_edit);
        //set drawable dimensions to resize
        btnEditIcon.setBounds(0, 0, size, size);
        //set drawable to button leftmost
        btnEdit.setCompoundDrawables(btnEditIcon, null, null, null);

        Drawable btnDeleteIcon = ContextCompat.getDrawable(getActivity(), R.drawable.icon_remove);
        //set drawable dimensions to resize
        btnDeleteIcon.setBounds(0, 0, size, size);
        //set drawable to button leftmost
        btnRemove.setCompoundDrawables(btnDeleteIcon, null, null, null);

        Drawable btnDuplicateIcon = ContextCompat.getDrawable(getActivity(), R.drawable.icon_duplicate);
        //set drawable dimensions to resize
        btnDuplicateIcon.setBounds(0, 0, size, size);
        //set drawable to button leftmost
        btnDuplicate.setCompoundDrawables(btnDuplicateIcon, null, null, null);

        Drawable btnImageIcon = ContextCompat.getDrawable(getActivity(), R.drawable.train_gallery);
        //set drawable dimensions to resize
        btnImageIcon.setBounds(0, 0, size, size);
        //set drawable to button leftmost
        btnImage.setCompoundDrawables(btnImageIcon, null, null, null);

        Drawable btnTrainSetIcon = ContextCompat.getDrawable(getActivity(), R.drawable.train);
        //set drawable dimensions to resize
        btnTrainSetIcon.setBounds(0, 0, size, size);
        //set drawable to button leftmost
        btnTrainSet.setCompoundDrawables(btnTrainSetIcon, null, null, null);

        Drawable btnAssignIcon = ContextCompat.getDrawable(getActivity(), R.drawable.icon_user_add);
        //set drawable dimensions to resize
        btnAssignIcon.setBounds(0, 0, size, size);
        //set drawable to button leftmost
        btnAssign.setCompoundDrawables(btnAssignIcon, null, null, null);

        Drawable btnDeAssignIcon = ContextCompat.getDrawable(getActivity(), R.drawable.icon_user_del);
        //set drawable dimensions to resize
        btnDeAssignIcon.setBounds(0, 0, size, size);
        //set drawable to button leftmost
        btnDeAssign.setCompoundDrawables(btnDeAssignIcon, null, null, null);

        Drawable btnNfcIcon = ContextCompat.getDrawable(getActivity(), R.drawable.nfc);
        //set drawable dimensions to resize
        btnNfcIcon.setBounds(0, 0, size, size);
        //set drawable to button leftmost
        btnWriteNfc.setCompoundDrawables(btnNfcIcon, null, null, null);

        popupWindow.setContentView(layout);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());


        int[] vLocation = new int[2];
        v.getLocationOnScreen(vLocation);
        // The popup is placed just below the row, at the row's screen y plus its measured height.
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, vLocation[0], vLocation[1] + v.getMeasuredHeight());

        btnEdit.setOnClickListener(x -> onEditClick(v, popupWindow, x));
        btnRemove.setOnClickListener(x -> onRemoveClick(v, category, popupWindow, x));
        btnDuplicate.setOnClickListener(x -> onDuplicateClick(v, popupWindow, x));
        btnImage.setOnClickListener(x -> onImageClick(v, popupWindow, x));
        btnTrainSet.setOnClickListener(x -> onTrainSetClick(v, popupWindow, x));
        btnAssign.setOnClickListener(x -> onAssignClick(v, popupWindow, x));
        btnDeAssign.setOnClickListener(x -> onDeAssignClick(v, popupWindow, x));
        btnWriteNfc.setOnClickListener(x->onWriteNfcClick(v, popupWindow, x));
    }

    /**
     * This acts only when the selected train has a bar. The toggle gets DEFAULT_FALSE when forward
     * equals DEFAULT_FALSE and DEFAULT_TRUE otherwise. The position is reset to 0 before
     * updateOnStation sends the change; then the state is requested again and the bar redrawn.
     */
    public static void setSelectedTrainDirection(final boolean forward) {
        if (selectedTrain != null) {
            ThrottleState throttleState = (ThrottleState) selectedTrain.getUserData();

            if (throttleState != null && throttleState.getLoco() != null) {
                selectedTrain.setToggled(forward == Locomotive.DEFAULT_FALSE ?
                        Locomotive.DEFAULT_FALSE : Locomotive.DEFAULT_TRUE);

                selectedTrain.setPosition(0);
                selectedTrain.updateOnStation();
                selectedTrain.requestState();
                invalidateTrainLayout(selectedTrain);
            }
        }
    }

    /**
     * The new state is false only when the function is both on (isFunctionOn) and in the on state
     * (isFunctionState), and true otherwise. For example, on=true with state=true gives false, and
     * on=false with state=true gives true. Unlike the speed methods, this needs a selected train
     * but no bar.
     */
    public static void toggleFunction(final int mappedFunc) {

        if (selectedTrain != null) {

            boolean flipped = (selectedTrain.isFunctionOn(mappedFunc) && selectedTrain.isFunctionState(mappedFunc)) ? false : true;
            selectedTrain.setFunctionState(mappedFunc, flipped);
            selectedTrain.sendFunction(mappedFunc);
            selectedTrain.requestState();
            invalidateTrainLayout(selectedTrain);
        }
    }

    /**
     * Hooks device train events to this fragment. Every callback moves its work onto the UI thread
     * because it touches views. Returns early when there is no view or no session. It is called
     * from onCreateView, onResume and onStart, and each call sets a new listener.
     */
    private void subscribeToTrainEvents() {
        TcsProtocol tcs = TcsManager.getSession();

        if (rootView == null || tcs == null) {
            return;
        }

        // This local lookup finds the same radio group that onCreateView stores in the field. The
        // callbacks below capture this local, not the field.
        RadioGroup category = (RadioGroup) rootView.findViewById(R.id.train_category);

        // onDestroyView passes null to this same setter to detach.
        tcs.setTrainListener(new TcsProtocol.TrainListener() {

            // Handles onTrainChanged. It asks ImagePreloader for the train's image and rebuilds
            // every bar.
            private void refreshTrainImage(final Locomotive train) {

                ImagePreloader loader = new ImagePreloader(getActivity());
                loader.requestTrainImage(train);
                refreshSeekLayout();
            }

            // Handles onTrainInited. When isSelected is clear, it adds the train to the throttle
            // list unless isInverted is already set, and makes it the selected train when there is
            // none. Then it sets isInverted, clears pendingTrain, sets isSelected on each non-null
            // linked loco and adds a bar. Because linked locos get isSelected, their own init
            // takes the else branch, which only rebuilds the bars.
            private void addTrainFromDevice(final Locomotive train) {

                if (!train.isSelected()) {
                    if (!train.isInverted()) {
                        trains.add(train);
                        if (selectedTrain == null) {
                            selectedTrain = train;
                        }
                    }
                    train.setInverted(true);
                    pendingTrain = null;

                    List<Locomotive> linked = train.getLinkedLocos();
                    Locomotive slave;

                    if (linked != null) {
                        for (int i = 0; i < linked.size(); ++i) {
                            slave = linked.get(i);
                            if (slave != null) {
                                slave.setSelected(true);
                            }
                        }
                    }
                    addTrainLayout(train);
                } else {
                    refreshSeekLayout();
                }
            }

            // As in reloadAndRefresh, the marked throttle goes before the rebuild.
            private void reloadSelectedCategory(RadioGroup category) {

                Locomotive.LocoType cat = categoryFromCheckedId(category.getCheckedRadioButtonId());

                // removeSelectedTrain does nothing unless some earlier step set unselectedTrain.
                removeSelectedTrain();
                reloadTrains(cat);
            }

            // Handles onTrainUpdated. It drops the cached image so that the preloader fetches it
            // again, then rebuilds the bars.
            private void resetTrainImage(final Locomotive train) {
                // ---Image Delete ---
                train.setImage(null);
                ImagePreloader loader = new ImagePreloader(getActivity());
                loader.requestTrainImage(train);
                refreshSeekLayout();
            }

            @Override
            public void onRelease() {
                // Protocol callbacks may arrive off the UI thread. Each one hops to it with
                // runOnUiThread because the work touches views.
                getActivity().runOnUiThread(() -> reloadAndRefresh(category));
            }

            @Override
            public void onImageAdded(final byte imgId) {
                // The image id is not used. The loaded image goes to pendingTrain's row.
                getActivity().runOnUiThread(() -> applyLoadedImage());
            }

            @Override
            public void onImageDeleted(final byte imgId) {
                getActivity().runOnUiThread(() -> clearPendingTrain());
            }

            private void clearTrainImage(final Locomotive train) {
                // --- Delete ---
                train.setImage(null);
                ImagePreloader loader = new ImagePreloader(getActivity());
                loader.requestTrainImage(train);
                refreshSeekLayout();
            }

            // Ends an image delete. It calls deleteImage(false) on the pending train, forgets it
            // and closes the wait dialog.
            private static void clearPendingTrain() {
                if (pendingTrain != null) {
                    pendingTrain.deleteImage(false);
                }
                pendingTrain = null;
                ActivityWait.reset();
            }

            // Decodes the pending train's image bytes through resourceHelper and shows them on its
            // row. pendingTrain and the wait dialog are cleared even when there is no
            // ThrottleState.
            private void applyLoadedImage() {
                if (pendingTrain != null) {
                    ThrottleState state = (ThrottleState) pendingTrain.getUserData();
                    if (state != null) {
                        state.getTrain().setImage(resourceHelper.decodeBitmap(pendingTrain.getImage()));
                    }
                }
                pendingTrain = null;
                ActivityWait.reset();
            }

            @Override
            public void onTrainAdded(final int trainId) {
            }

            // Runs on onTrainAccessory. It opens the editor only when onEditClick set
            // editAfterAdd, and reads the loco id from pendingTrain, so pendingTrain must still be
            // set at that time. It clears the flag on every path and pushes fresh data into every
            // bar.
            private void openEditAfterAdd() {
                if (editAfterAdd) {
                    Intent intent = new Intent(activity.getBaseContext(), ActivityEditTrain.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("train_id", pendingTrain.getLocoId());
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                }
                editAfterAdd = false;
                updateTrainLayouts();
            }

            // Handles onTrainsListed. It rebuilds the rows for the checked button; the bars are
            // rebuilt by the refreshSeekLayout at the end of reloadTrains.
            private void reloadCategory(RadioGroup category) {
                Locomotive.LocoType cat = categoryFromCheckedId(category.getCheckedRadioButtonId());
                reloadTrains(cat);
            }

            // Handles onRelease. It drops a marked train's throttle, rebuilds the rows and updates
            // the add button.
            private void reloadAndRefresh(RadioGroup category) {
                Locomotive.LocoType cat = categoryFromCheckedId(category.getCheckedRadioButtonId());
                removeSelectedTrain();
                reloadTrains(cat);
                updateAddButton();
            }

            // Handles onTrainRemoved. On hardware versions above 417 the id is looked up as an
            // address, otherwise as a train id. A train with isInverted set is marked so that
            // removeSelectedTrain drops its throttle. That call must come before the first
            // reloadTrains, which ends in refreshSeekLayout and clears the mark.
            private void removeTrainAt(final int trainId, RadioGroup category) {

                Locomotive train;

                if (TcsManager.getSelectedDevice() != null &&
                        TcsManager.getSelectedDevice().getHardwareVersion() > 417) {
                    train = TcsManager.getTrainByAddress(trainId);
                } else {
                    train = TcsManager.getTrain(trainId);
                }
                if (train == null) {
                    return;
                }

                if (train.isInverted()) {
                    unselectedTrain = train;
                }

                Locomotive.LocoType cat = categoryFromCheckedId(category.getCheckedRadioButtonId());
                removeSelectedTrain();
                reloadTrains(cat);
                // The train is removed after the first rebuild, and the second rebuild numbers the
                // rows again without it.
                TcsManager.getTrains().remove(train);
                reloadTrains(cat);
                unselectedTrain = null;
            }

            @Override
            public void onTrainsListed() {
                getActivity().runOnUiThread(() -> reloadCategory(category));
            }

            @Override
            public void onTrainUpdated(final Locomotive train) {
                getActivity().runOnUiThread(() -> resetTrainImage(train));
            }

            @Override
            public void onTrainChanged(final Locomotive train) {
                getActivity().runOnUiThread(() -> refreshTrainImage(train));
            }

            @Override
            public void onTrainAccessory(final Locomotive train) {
                getActivity().runOnUiThread(this::openEditAfterAdd);
            }

            @Override
            public void onAddSet() {

            }

            @Override
            public void onTrainRemoved(final int trainId) {
                getActivity().runOnUiThread(() -> removeTrainAt(trainId, category));
            }

            @Override
            public void onRemoveSet() {

            }

            @Override
            public void onTrainInited(final Locomotive train) {
                getActivity().runOnUiThread(() -> addTrainFromDevice(train));
            }

            @Override
            public void onTrainImageUpdated(final Locomotive train) {
                getActivity().runOnUiThread(() -> clearTrainImage(train));
            }

            @Override
            public void onDeinit() {
                getActivity().runOnUiThread(() -> reloadSelectedCategory(category));
            }
        });

    }

    /**
     * Pushes each train's current data into its existing bar without recreating the bar. Trains
     * without isInverted and trains without a bar are skipped.
     */
    private void updateTrainLayouts() {
        for (int i = 0; i < trains.size(); ++i) {
            Locomotive train = trains.get(i);

            if (!train.isInverted()) {
                continue;
            }

            SpeedSeekBar v = getTrainLayout(train);

            if (v != null) {
                v.updateTrain(train);
            }
        }
    }


    /**
     * Shows the spinner, empties the rows and sorts TcsManager.getTrains() in place by
     * Locomotive's natural order. It then adds a TrainItemView for each train whose type matches
     * the category, with NONE matching all. A row's id is the train's index in the full sorted
     * list, not its position among the visible rows. The method ends in refreshSeekLayout, which
     * also clears unselectedTrain.
     */
    private void reloadTrains(final Locomotive.LocoType category) {
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressWait);

        progressBar.setVisibility(View.VISIBLE);

        if (trainsLayout.getChildCount() > 0) {
            trainsLayout.removeAllViews();
        }

        // Sorting before the rows are built keeps each row id equal to the train's list position
        // until the list next changes.
        Collections.sort(TcsManager.getTrains());

        for (int index = 0; index < TcsManager.getTrains().size(); ++index) {

            // A row view is built for every train, but only the ones that match are added to the
            // layout.
            final TrainItemView throttleLine =
                    new TrainItemView(activity,
                            TcsManager.getTrains().get(index),
                            TcsManager.getTrains().get(index).getName(),
                            TcsManager.getTrains().get(index).getNumber(),
                            TcsManager.getTrains().get(index).getLocoType());

            if (category == Locomotive.LocoType.NONE ||
                    TcsManager.getTrains().get(index).getLocoType() == category) {

                trainsLayout.addView(throttleLine);

                // For example, with sorted trains A, B and C and a filter that matches only B and
                // C, the two rows get ids 1 and 2.
                throttleLine.setMyId(index);

                final Locomotive train = TcsManager.getTrains().get(index);

                ThrottleState throttleState = (ThrottleState) train.getUserData();

                // The ThrottleState is created once per train and kept across rebuilds. Only its
                // row link is replaced on each rebuild.
                if (throttleState == null) {
                    throttleState = new ThrottleState();
                    train.setUserData(throttleState);
                }

                throttleLine.setBusy(train.isForward());

                // A direction change sets the busy look of whichever row the ThrottleState records
                // at that moment, so it follows the latest rebuild.
                train.setDirectionListener(new Locomotive.DirectionListener() {
                    @Override
                    public void onDirectionChanged(final Locomotive loco, final boolean forward) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ThrottleState throttleState = (ThrottleState) loco.getUserData();
                                if (throttleState.getTrain() != null) {
                                    throttleState.getTrain().setBusy(forward);
                                }
                            }
                        });
                    }
                });

                throttleState.setTrain(throttleLine);

                // Images are decoded only when photos are enabled and the train has image bytes;
                // otherwise the row keeps its default look.
                if (TcsManager.isShowPhotos()) {
                    if (train.getImage() != null) {

                        Bitmap decodedByte = BitmapFactory.decodeByteArray(train.getImage(), 0, train.getImage().length);
                        throttleState.getTrain().setImage(decodedByte);
                    }

                }
                // Every rejected path returns false and the accepted paths return true. Checking
                // the row asks for a throttle; unchecking it releases one.
                throttleLine.setChangedListener(new TrainItemView.BeforeToggleListener() {

                    @Override
                    public Boolean onBeforeToggle(TrainItemView trainRowView) {

                        Locomotive train = TcsManager.getTrains().get(trainRowView.getMyId());
                        // ---- Train to be activated ----
                        if (trainRowView.isChecked()) {

                            // This is the limit check. With getMaxTrains returning 4 and four
                            // trains already in the throttle list, the next activation is refused
                            // with APP_ERR_TRAIN_MAX.
                            if (TcsManager.getMaxTrains() <= trains.size()) {
                                new ActivityError().showError(ActivityError.ErrorCode.APP_ERR_TRAIN_MAX);
                                return false;
                            } else {
                                if (train == null) {
                                    return false;
                                }

                                // The row shows a wait state and the train becomes pending.
                                // addTrainLayout or clearWaitState later clears the wait.
                                trainRowView.setWait(true);
                                pendingTrain = train;
                                train.setSelected(false);

                                // With version checks disabled, the train gets its throttle at
                                // once. Otherwise this returns false and leaves the row waiting
                                // with pendingTrain set.
                                if (TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
                                    trains.add(train);
                                    if (selectedTrain == null) {
                                        selectedTrain = train;
                                    }

                                    train.setInverted(true);
                                    addTrainLayout(train);
                                } else {
                                    return false;
                                }
                            }
                            // --- Train to be deactivated ---
                        } else {
                            if (train == null) {
                                return false;
                            }
                            trainRowView.setWait(true);
                            // Marks the train for removeSelectedTrain and asks the station to
                            // release it.
                            unselectedTrain = train;
                            train.releaseOnStation();

                            if (TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
                                train.setInverted(false);
                                reloadTrains(category);
                                removeSelectedTrain();
                                trains.remove(train);

                                // When the released train was the selected one, selection moves to
                                // the first remaining throttle train, or to null when none remain.
                                if (selectedTrain == train) {
                                    setTrainSelected(selectedTrain, false);
                                    selectedTrain = trains.size() > 0 ? trains.get(0) : null;
                                    setTrainSelected(selectedTrain, true);
                                }

                                trainRowView.setWait(false);
                                updateAddButton();
                            } else {
                                return false;
                            }
                        }
                        return true;
                    }
                });

                // The long-click menu is attached only when isAdminMode holds.
                if (TcsManager.isAdminMode()) {
                    throttleLine.setLongClick(v -> showTrainContextMenu(category, v));
                }
            }
        }

        // Resets the preloader's loading state once all the rows are built.
        ImagePreloader imageLoader = new ImagePreloader(getActivity());
        imageLoader.resetTrainLoading();

        TcsManager.isAdminMode();
        refreshSeekLayout();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Redraws the train's bar when the train has one, and does nothing otherwise.
     */
    private static void invalidateTrainLayout(final Locomotive train) {
        RelativeLayout layOutTrain = getTrainLayout(train);

        if (layOutTrain != null) {
            layOutTrain.invalidate();
        }
    }

    /**
     * Only the selected seek bar holds mobileControl; deselecting takes it away. When
     * AppState.isTopActiveTrain is set, the selected bar is also brought forward.
     */
    private static void setTrainSelected(final Locomotive train, boolean selected) {

        // A null train, or a train without a bar, is ignored; this covers selectedTrain being
        // null.
        SpeedSeekBar seekBar = getTrainLayout(train);

        if (seekBar != null) {
            if (selected) {
                seekBar.setMobileControl(mobileControl);

                if (AppState.isTopActiveTrain()) {
                    bringLayoutsToFront(seekBar);
                }
            } else {
                seekBar.setMobileControl(null);
            }
            seekBar.setSelected(selected);
        }
    }

    /**
     * Picks the first train with isInverted set that comes after the selected one in list order.
     * If none follows and the list has more than one entry, it wraps to index 0. For example, with
     * A, B and C and B selected it returns C; with C selected it returns A. With one train nothing
     * changes.
     */
    public static Locomotive selectNextTrain() {
        if (trains == null) {
            return null;
        }

        Locomotive train = null;
        Locomotive temp;
        boolean found = false;

        for (int i = 0; i < trains.size(); ++i) {
            temp = trains.get(i);

            if (temp.isInverted()) {
                if (temp == selectedTrain) {
                    found = true;
                    continue;
                }
                if (found) {
                    train = temp;
                    break;
                }
            }
        }

        // This wrap also covers the case where the selected train is not in the list at all.
        if (train == null && trains.size() > 1) {
            train = trains.get(0);
        }

        if (train != null) {
            setTrainSelected(selectedTrain, false);
            selectedTrain = train;
            setTrainSelected(train, true);
        }

        return selectedTrain;
    }

    /**
     * Throws away every bar and creates one for each train with isInverted set, in list order, so
     * the bar order follows the throttle list. It clears unselectedTrain first, so a caller that
     * needs removeSelectedTrain has to call it before this.
     */
    private void refreshSeekLayout() {

        unselectedTrain = null;

        // Remove all loco layouts to re-enumerate
        if (seekLayout.getChildCount() > 0) {
            seekLayout.removeAllViews();
        }

        // Recreate layouts for selected trains
        for (int i = 0; i < trains.size(); ++i) {
            if (trains.get(i).isInverted()) {
                addTrainLayout(trains.get(i));
            }
        }
        updateAddButton();
    }

    /**
     * Takes the entry just before the selected train when that train sits above index 0.
     * Otherwise, when the list has at least two entries, it wraps to the last one. For example,
     * with A, B and C and B selected it returns A; with A selected it returns C.
     */
    public static Locomotive selectPreviousTrain() {
        if (trains == null) {
            return null;
        }

        Locomotive train = null;

        Locomotive temp;

        for (int i = 0; i < trains.size(); ++i) {
            temp = trains.get(i);

            if (temp.isInverted()) {
                if (temp == selectedTrain && i > 0) {
                    train = trains.get(i - 1);
                    break;
                }
            }
        }
        if (train == null && trains.size() > 1) {
            train = trains.get(trains.size() - 1);
        }

        if (train != null) {
            setTrainSelected(selectedTrain, false);
            selectedTrain = train;
            setTrainSelected(train, true);
        }

        return selectedTrain;
    }

    /**
     * Fills an empty train list with four demo entries and registers two sensors. It acts only
     * when a device is selected with version checks disabled and the list exists and is empty;
     * each guard returns early. A list that already has entries gets nothing added.
     */
    private void addDemoTrains() {
        if (TcsManager.getSelectedDevice() == null) {
            return;
        }

        if (TcsManager.getTrains() == null) {
            return;
        }

        if (!TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
            return;
        }

        // Add demo train only to empty list
        if (!TcsManager.getTrains().isEmpty()) {
            return;
        }

        // Only this steam entry carries an image, a JPEG encoded from a bundled drawable; the
        // other demo entries have none.
        Locomotive steamTrain = new Locomotive(getString(R.string.demoLoco1),
                1, 128, Locomotive.LocoType.STEAM.getCode(), 0x14, 1);
        steamTrain.setLocoId(1);
        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.steam_loco);
        steamTrain.setFunctionKind(0, Locomotive.FunctionKind.HEADLIGHT);
        steamTrain.setFunctionKind(1, Locomotive.FunctionKind.HORN);
        steamTrain.setFunctionKind(2, Locomotive.FunctionKind.LIGHT);
        steamTrain.setFunctionKind(3, Locomotive.FunctionKind.DOOR);
        steamTrain.setFunctionKind(4, Locomotive.FunctionKind.COAL);
        steamTrain.setImage(resourceHelper.encodeJpeg(image));
        steamTrain.setMaxSpeedAndUnit(80, Locomotive.SpeedUnit.KPH.getCode());
        TcsManager.getTrains().add(steamTrain);

        Locomotive newTrain = new Locomotive(getString(R.string.demoLoco2), 2, 128,
                Locomotive.LocoType.ELECTRIC.getCode(), 0x45, 2);
        newTrain.setLocoId(2);
        newTrain.setFunctionKind(0, Locomotive.FunctionKind.RAIL_HEADLIGHT);
        newTrain.setFunctionKind(1, Locomotive.FunctionKind.RAIL_REFLECTOR);
        newTrain.setFunctionKind(2, Locomotive.FunctionKind.RAIL_REARLIGHT);
        newTrain.setFunctionKind(3, Locomotive.FunctionKind.RAIL_DRIVER);
        newTrain.setFunctionKind(4, Locomotive.FunctionKind.RAIL_PASSENGER);
        newTrain.setFunctionKind(5, Locomotive.FunctionKind.WHISTLE);
        newTrain.setFunctionKind(6, Locomotive.FunctionKind.BREAK);
        newTrain.setFunctionKind(7, Locomotive.FunctionKind.COAL);
        newTrain.setFunctionKind(8, Locomotive.FunctionKind.HORN_SHORT);
        newTrain.setFunctionKind(9, Locomotive.FunctionKind.HORN_LONG);

        // Function slots need not be contiguous: 24, 25 and 27 are set, while 10 to 23 and 26 stay
        // unset.
        newTrain.setFunctionKind(24, Locomotive.FunctionKind.SOUND_PLUS);
        newTrain.setFunctionKind(25, Locomotive.FunctionKind.SOUND_MINUS);
        newTrain.setFunctionKind(27, Locomotive.FunctionKind.SOUND_MUTE);

        newTrain.setMaxSpeedAndUnit(320, Locomotive.SpeedUnit.KPH.getCode());
        TcsManager.getTrains().add(newTrain);

        newTrain = new Locomotive(getString(R.string.demoLoco3), 3, 128,
                Locomotive.LocoType.DIESEL.getCode(), 0x0a, 3);
        newTrain.setLocoId(3);
        newTrain.setFunctionKind(0, Locomotive.FunctionKind.HEADLIGHT);
        newTrain.setFunctionKind(1, Locomotive.FunctionKind.HORN);
        newTrain.setFunctionKind(2, Locomotive.FunctionKind.LIGHT);
        newTrain.setFunctionKind(3, Locomotive.FunctionKind.DOOR);
        newTrain.setMaxSpeedAndUnit(120, Locomotive.SpeedUnit.KPH.getCode());
        TcsManager.getTrains().add(newTrain);

        newTrain = new Locomotive(getString(R.string.demoLocoWagon), 4, 128,
                Locomotive.LocoType.WAGON.getCode(), 0x04, 4);
        newTrain.setLocoId(4);
        newTrain.setFunctionKind(0, Locomotive.FunctionKind.HEADLIGHT);
        newTrain.setFunctionKind(1, Locomotive.FunctionKind.LIGHT);
        newTrain.setFunctionKind(2, Locomotive.FunctionKind.LIGHT);
        newTrain.setFunctionKind(3, Locomotive.FunctionKind.DOOR);
        newTrain.setMaxSpeedAndUnit(120, Locomotive.SpeedUnit.KPH.getCode());
        TcsManager.getTrains().add(newTrain);
        // The link is made after the wagon is in the list; the 4 matches the loco id given to the
        // wagon above.
        steamTrain.linkLoco((short) 4);

        // Both sensors are registered through the static Sensor.addSensor. The first also gets an
        // address extra of 2.
        Sensor sensor = new Sensor(0, Sensor.SensorType.SENSOR_TYPE_RAILCOM.getCode(), 1);
        sensor.setExtra(Sensor.SensorExtra.SensorExtraType.SENSOR_XTRA_TYPE_ADDR.getCode(), 2);
        Sensor.addSensor(sensor);

        sensor = new Sensor(1, Sensor.SensorType.SENSOR_TYPE_RAILCOM.getCode(), 0);
        Sensor.addSensor(sensor);
    }

    /**
     * On every filter change, this empties the rows and the bars, rebuilds them for the new
     * category and asks the device for that category's list.
     */
    private void setCategoryListener() {
        RadioGroup category = (RadioGroup) rootView.findViewById(R.id.train_category);
        category.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (trainsLayout.getChildCount() > 0) {
                    trainsLayout.removeAllViews();
                }

                if (seekLayout.getChildCount() > 0) {
                    seekLayout.removeAllViews();
                }
                Locomotive.LocoType cat = categoryFromCheckedId(checkedId);

                reloadTrains(cat);
                if (TcsManager.getSession() != null) {
                    TcsManager.getSession().sendListTrains(cat, 0);
                }
            }
        });
    }

    /**
     * Subtracts from the stored position and clamps at 0; for example, position 5 minus 8 gives 0.
     * It updates the bar and the train and returns the new speed, or -1 when there is no selected
     * train or no bar.
     */
    public static int decreaseSpeed(final int speed) {
        if (selectedTrain != null) {
            ThrottleState throttleState = (ThrottleState) selectedTrain.getUserData();

            if (throttleState != null) {
                SpeedSeekBar throttle = throttleState.getLoco();
                if (throttle != null) {
                    int newSpeed = selectedTrain.getPosition() - speed;

                    if (newSpeed < 0) {
                        newSpeed = 0;
                    }

                    throttle.setValueInt(newSpeed);
                    selectedTrain.setPosition(newSpeed);

                    return newSpeed;
                }
            }
        }

        return -1;
    }

    /**
     * Unknown ids fall back to NONE, which reloadTrains treats as all categories; this includes
     * the -1 that RadioGroup returns when no button is checked.
     */
    private Locomotive.LocoType categoryFromCheckedId(int checkedId) {
        return switch (checkedId) {
            case R.id.train_category_all -> Locomotive.LocoType.NONE;
            case R.id.train_category_steam -> Locomotive.LocoType.STEAM;
            case R.id.train_category_diesel -> Locomotive.LocoType.DIESEL;
            case R.id.train_category_wagon -> Locomotive.LocoType.WAGON;
            case R.id.train_category_electric -> Locomotive.LocoType.ELECTRIC;
            case R.id.train_category_electric_unit -> Locomotive.LocoType.ELECTRIC_UNIT;
            case R.id.train_category_motor_unit -> Locomotive.LocoType.MOTOR_UNIT;
            default -> Locomotive.LocoType.NONE;
        };
    }

    /**
     * Clicks the bar's direction button before setting the speed to zero. It returns 0 on success,
     * or -1 when there is no selected train or no bar.
     */
    public static int stopTrain() {
        if (selectedTrain != null) {
            ThrottleState throttleState = (ThrottleState) selectedTrain.getUserData();

            if (throttleState != null) {
                SpeedSeekBar throttle = throttleState.getLoco();
                if (throttle != null) {
                    throttle.clickDirButton();
                    throttle.setValueInt(0f);
                    selectedTrain.setPosition(0);
                    return 0;
                }
            }
        }

        return -1;
    }

    //-----Drive-----
    public static int setSpeedByFraction(int oneOf, int total) {
        int newSpeed = 0;

        if (selectedTrain != null) {
            ThrottleState throttleState = (ThrottleState) selectedTrain.getUserData();

            if (throttleState != null) {
                SpeedSeekBar throttle = throttleState.getLoco();
                if (throttle != null) {
                    double speed = ((double) selectedTrain.getSpeedSteps() / total) * oneOf;
                    throttle.setValueInt((float) speed);
                    newSpeed = (int) speed;
                    selectedTrain.setPosition(newSpeed);
                    return newSpeed;
                }
            }
        }
        return -1;
    }

    /**
     * Adds to the stored position and clamps at getSpeedSteps; for example, 128 steps with
     * position 120 plus 16 gives 128. It returns -1 when there is no selected train or no bar.
     */
    public static int increaseSpeed(final int speed) {
        if (selectedTrain != null) {
            ThrottleState throttleState = (ThrottleState) selectedTrain.getUserData();

            if (throttleState != null) {
                SpeedSeekBar throttle = throttleState.getLoco();
                if (throttle != null) {

                    int newSpeed = selectedTrain.getPosition() + speed;

                    if (newSpeed > selectedTrain.getSpeedSteps()) {
                        newSpeed = selectedTrain.getSpeedSteps();
                    }

                    throttle.setValueInt(newSpeed);
                    selectedTrain.setPosition(newSpeed);

                    return newSpeed;
                }
            }
        }
        return -1;
    }

    ////-----Train screen-----

    @Override
    public void onDestroy() {
        // The static removal mark is cleared only when throttle trains remain; with an empty list
        // it is left as it was.
        super.onDestroy();

        if (trains.size() > 0) {
            unselectedTrain = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Registers the listener again and schedules one list refresh 10 ms later. handler stays
     * non-null until refreshTrainList runs, so a second resume inside that window posts nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        subscribeToTrainEvents();

        if (handler == null) {
            handler = new Handler();
            handler.postDelayed(() -> refreshTrainList(), 10);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs before onResume, so a resume after a start registers the listener twice;
        // each registration builds a fresh listener.
        subscribeToTrainEvents();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Detaches the listener so that device callbacks stop reaching this view tree. The static
        // train state is kept.
        super.onDestroyView();

        if (TcsManager.getSession() != null) {
            TcsManager.getSession().setTrainListener(null);
        }
    }

    /**
     * Clears the row's wait state, checks the row and appends a new bar sized to the root view's
     * current width. Only the selected train's bar gets mobileControl. The bar is stored in
     * ThrottleState, where getTrainLayout and the drive methods find it. refreshSeekLayout empties
     * the layout before it calls this.
     */
    public void addTrainLayout(final Locomotive train) {
        if (train == null) {
            return;
        }

        ThrottleState throttleState = (ThrottleState) train.getUserData();
        if (throttleState != null) {
            throttleState.getTrain().setWait(false);
        }
        if (throttleState != null) {
            throttleState.getTrain().setChecked(true);
        }

        // getWidth returns 0 until the root view has been laid out.
        final int width = rootView.getWidth();
        SpeedSeekBar seekBar = new SpeedSeekBar(activity, train, width, 0, true);
        seekLayout.addView(seekBar);

        if (selectedTrain == train) {
            seekBar.setSelected(true);
            seekBar.setMobileControl(mobileControl);
        } else {
            seekBar.setSelected(false);
            seekBar.setMobileControl(null);
        }

        if (throttleState != null) {
            throttleState.setLoco(seekBar);
        }

        updateAddButton();
    }

    /**
     * Takes unselectedTrain out of the throttle. It clears isInverted and removes the train from
     * the list; if it was selected, selection moves to the first remaining train or to null. Then
     * its bar is removed. The mark itself is left set; refreshSeekLayout or the caller clears it.
     */
    public void removeSelectedTrain() {
        if (unselectedTrain == null) {
            return;
        }

        unselectedTrain.setInverted(false);
        trains.remove(unselectedTrain);
        if (selectedTrain == unselectedTrain) {
            setTrainSelected(selectedTrain, false);
            selectedTrain = (trains.size() > 0) ? trains.get(0) : null;
            setTrainSelected(selectedTrain, true);
        }
        ThrottleState state = (ThrottleState) unselectedTrain.getUserData();

        if (state != null) {
            seekLayout.removeView(state.getLoco());
        }
    }

    public void updateAddButton() {
        // The add button and swiping are enabled only when no train is active and isAdminMode holds.
        if (trains.size() <= 0 && TcsManager.isAdminMode()) {

            ActivityTabsFragment.setSwipeEnabled(true);
            addTrainButton.setVisibility(View.VISIBLE);
        } else {
            ActivityTabsFragment.setSwipeEnabled(false);
            addTrainButton.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_train, container, false);

        // Keeps the soft keyboard hidden while this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        activity = getActivity();

        // resourceHelper must exist before addDemoTrains and the menus, which use it to encode
        // images and convert dp.
        resourceHelper = new AppSettings(activity);

        ActivityError.setCurrentActivity(getActivity());
        trainsLayout = (LinearLayout) rootView.findViewById(R.id.layoutTrains);
        seekLayout = (LinearLayout) rootView.findViewById(R.id.layoutSeek);
        category = (RadioGroup) rootView.findViewById(R.id.train_category);
        addTrainButton = (Button) rootView.findViewById(R.id.addTrain);

        if (DeviceModeChecker.isActive()) {
            // Hide the category filter and drive the selected train through the mobile control
            category.setVisibility(View.GONE);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            mobileControl = new ThrottleController(fm);
        }

        addTrainButton.setOnClickListener(x -> showAddTrainPopup(x));

        resourceHelper.setKeepScreenOn(TcsManager.isKeepScreenOn());

        if (trainsLayout.getChildCount() > 0) {
            trainsLayout.removeAllViews();
        }

        if (seekLayout.getChildCount() > 0) {
            seekLayout.removeAllViews();
        }

        // Demo trains are added before the first reloadTrains, so they appear in the first set of
        // rows.
        addDemoTrains();
        setCategoryListener();
        // The device listener is registered before the list request below, so the onTrainsListed
        // reply can reach this fragment.
        subscribeToTrainEvents();

        // The first rebuild uses whichever button the layout has checked; no checked button falls
        // back to all categories.
        Locomotive.LocoType cat = categoryFromCheckedId(category.getCheckedRadioButtonId());
        reloadTrains(cat);

        if (TcsManager.getSession() != null) {
            TcsManager.getSession().sendListTrains(cat, 0);
        }

        updateAddButton();
        return rootView;
    }
}
