package com.tcs.app;

import app.core.Macro;
import app.core.Sensor;
import app.core.TcsManager;
import app.core.TcsProtocol;
import app.ui.AppSettings;
import app.ui.AutoControlAdapter;
import app.ui.HelpPopup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Collections;

/**
 * Fragment for listing, enabling and editing automations.
 */
public class AutoControlFragment extends Fragment {

    /** Instance of AppSettings class. */
    private AppSettings densityHelper = null;

    /** Activity. */
    private Activity activity = null;

    /** Adapter for switches list. */
    private AutoControlAdapter adapter = null;

    /** Have the sensor and automation lists been requested? */
    private boolean sensorsInitialized = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds it to container.
        final View rootView = inflater.inflate(R.layout.activity_tab_autocontrol, container, false);
        activity = getActivity();

        densityHelper = new AppSettings(activity);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Keep screen on as the setting says:
        densityHelper.setKeepScreenOn(TcsManager.isKeepScreenOn());

        /* == Commands == */

        final Button btnAdd = rootView.findViewById(R.id.btnAdd);

        final Button btnHelp = rootView.findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(this::showHelp);

        /* == Is the firmware version supported? == */

        if (TcsManager.getSelectedDevice() != null
            && ((TcsManager.getSelectedDevice().isTypeSeven() && TcsManager.getSelectedDevice().getHardwareVersion() < 20205)
            || (!TcsManager.getSelectedDevice().isTypeSeven() && TcsManager.getSelectedDevice().getHardwareVersion() < 10405))) {
            // Devices below the minimum version (20205 for new firmware, 10405 for old) get only
            // the warning. Add is hidden, and the list, protocol listener and list requests are
            // never set up, so adapter stays null.
            final LinearLayout layoutMsg = rootView.findViewById(R.id.layoutVersionWarning);
            layoutMsg.setVisibility(View.VISIBLE);
            btnAdd.setVisibility(View.GONE);
            return rootView;
        }

        /* == Automations list == */

        final ExpandableListView listView = rootView.findViewById(R.id.listAc);
        // The adapter is built over the collection from TcsManager.getSwitches(); refreshAdapter
        // sorts that collection before asking the adapter to refresh.
        adapter = new AutoControlAdapter(getContext(), TcsManager.getSwitches());
        listView.setAdapter(adapter);

        // Long clicks open the group menu; plain child clicks open the per-automation menu.
        listView.setOnItemLongClickListener(this::onGroupLongClick);

        listView.setOnChildClickListener(this::showChildMenu);

        addDemoData();

        final TcsProtocol protocol = TcsManager.getSession();
        if (protocol != null) {
            // The listener is installed again on every onCreateView, so device callbacks reach
            // this fragment's adapter.
            protocol.setAutomationListener(new TcsProtocol.AutomationListener() {

                @Override
                public void onAutomationsListed() {
                    refreshList();
                }

                // The id must resolve through TcsManager.getSwitch; the view is refreshed after
                // the local flag is set.
                @Override
                public void onAutomationEnabled(final int id, final boolean enable) {
                    TcsManager.getSwitch(id).setEnabled(enable);
                    refreshList();
                }

                @Override
                public void onAutomationAdded(final int id) {
                    // The whole list is requested again rather than patched locally;
                    // onAutomationsListed then refreshes the view.
                    protocol.sendAutomationList();
                }

                @Override
                public void onAutomationRemoved(final int id) {
                    protocol.sendAutomationList();
                }
            });

            // The flag lives on the fragment instance. A view recreated for the same instance does
            // not re-request sensors and automations, but a new fragment instance does.
            if (!sensorsInitialized) {
                protocol.sendSensorList(Sensor.SensorType.SENSOR_TYPE_ALL.getCodeByte(), false);
                protocol.sendAutomationList();
                sensorsInitialized = true;
            }

        }

        btnAdd.setOnClickListener(this::addAutoControl);

        return rootView;
    }

    /**
     * Private method.
     *
     * Set automation group enabled or disabled.
     *
     * @param groupName name of group
     * @param enabled whether enabled or disabled
     */
    private void setGroupEnabled(final String groupName, final boolean enabled) {
        // Only non-null entries whose group equals groupName exactly are changed. Ungrouped
        // automations match the empty string passed for the unknown category.
        for (int idx = 0; idx < TcsManager.getSwitches().size(); idx++) {
            final Macro swch = TcsManager.getSwitches().get(idx);
            if (swch == null) {
                continue;
            }
            // The device is always notified; the local flag changes only on the demo station.
            if (swch.getGroup().equals(groupName)) {
                // Change enabled value:
                swch.notifyRunChanged(enabled);
                // Also update the local state on the demo station:
                if (TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
                    swch.setEnabled(enabled);
                }
            }
        }
    }

    /**
     * Private method.
     *
     * Show help popup balloon.
     *
     * @param btnHelp help button for caret placement
     */
    private void showHelp(final View btnHelp) {
        @SuppressWarnings({ "unused" })
        final HelpPopup popup = new HelpPopup(getActivity(), getString(R.string.helpAutoControl), btnHelp, Gravity.BOTTOM);
    }

    /**
     * Private method.
     *
     * Enable group of automations.
     *
     * @param groupName name of group
     * @param menu popup menu
     * @param btnEnable enable button
     */
    private void enableGroup(final String groupName, final PopupWindow menu, final View btnEnable) {
        // The view is refreshed only when the local state was changed on the demo station; otherwise
        // onAutomationEnabled refreshes it when the device reports the change.
        setGroupEnabled(groupName, true);
        if (TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
            refreshList();
        }
        menu.dismiss();
    }

    /**
     * Private method.
     *
     * Disable group of automations.
     *
     * @param groupName name of group
     * @param menu popup menu
     * @param btnEnable clicked button
     */
    private void disableGroup(final String groupName, final PopupWindow menu, final View btnEnable) {
        // Same rule as enableGroup: the view is refreshed here only on the demo station.
        setGroupEnabled(groupName, false);
        if (TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
            refreshList();
        }
        menu.dismiss();
    }

    /**
     * Private method.
     *
     * Perform a rename group action.
     *
     * @param groupName group name
     * @param menu popup menu
     * @param view clicked view
     */
    private void renameGroup(final String groupName, final PopupWindow menu, final View view) {
        final Intent renameIntent = new Intent(activity.getBaseContext(), ActivityRenameGroup.class);
        final Bundle bundle = new Bundle();
        // Ungrouped automations arrive here as the empty string, not as the unknown-category
        // label.
        bundle.putString("group", groupName);
        renameIntent.putExtras(bundle);
        activity.startActivity(renameIntent);
        menu.dismiss();
    }

    /**
     * Private method.
     *
     * On long click for groups
     *
     * @param listView expandable list view
     * @param view clicked view
     * @param position position of group
     * @param rowId row ID
     *
     * @return true if consumed, or false to continue on to other listeners
     */
    private boolean onGroupLongClick(final AdapterView listView, final View view, final int position, final long rowId) {
        // rowId is read as a packed position. Long clicks on child rows return false so they are
        // not consumed here.
        if (ExpandableListView.getPackedPositionType(rowId) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            return false;
        }

        final int groupPosition = ExpandableListView.getPackedPositionGroup(rowId);
        final String groupName = adapter.getGroup(groupPosition);

        // The unknown category stands for automations without a group:
        final String myGroup = groupName.equals(getString(R.string.autocontrol_unknown_category)) ? "" : groupName;

        final PopupWindow menu = new PopupWindow(activity);
        final LayoutInflater inflater = activity.getLayoutInflater();
        final View popupView = inflater.inflate(R.layout.popup_autocontrol_longclickmenu, null);
        final Button btnEnable = popupView.findViewById(R.id.btnEnable);
        final Button btnDisable = popupView.findViewById(R.id.btnDisable);
        final Button btnRename = popupView.findViewById(R.id.btnRename);

        // 30 dp converted to pixels, e.g. 60 px at density 2.0. Bounds must be set because
        // setCompoundDrawables uses the drawable's current bounds.
        final int iconSize = (int) densityHelper.dpToPx(30.0f);

        final Drawable icoEnable = ContextCompat.getDrawable(getActivity(), R.drawable.enable);
        icoEnable.setBounds(0, 0, iconSize, iconSize);
        btnEnable.setCompoundDrawables(icoEnable, null, null, null);

        final Drawable icoDisable = ContextCompat.getDrawable(getActivity(), R.drawable.disable);
        icoDisable.setBounds(0, 0, iconSize, iconSize);
        btnDisable.setCompoundDrawables(icoDisable, null, null, null);

        final Drawable icoRename = ContextCompat.getDrawable(getActivity(), R.drawable.icon_edit);
        icoRename.setBounds(0, 0, iconSize, iconSize);
        btnRename.setCompoundDrawables(icoRename, null, null, null);

        menu.setContentView(popupView);
        menu.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        menu.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        menu.setOutsideTouchable(true);
        menu.setFocusable(true);
        // Together with setOutsideTouchable, a non-null background lets a touch outside dismiss
        // the popup.
        menu.setBackgroundDrawable(new BitmapDrawable());

        final int[] point = new int[2];
        view.getLocationOnScreen(point);

        // The popup's corner is placed at the row's horizontal centre, just below its bottom edge.
        // For example, a row at (0, 200) that is 400 px wide and 80 px high gives (200, 280).
        menu.showAtLocation(view, Gravity.NO_GRAVITY,
            point[0] + (view.getMeasuredWidth() / 2),
            point[1] + view.getMeasuredHeight());

        // The handlers capture myGroup, so the unknown category acts on the empty group.
        btnEnable.setOnClickListener((v) -> enableGroup(myGroup, menu, v));
        btnDisable.setOnClickListener((v) -> disableGroup(myGroup, menu, v));
        btnRename.setOnClickListener((v) -> renameGroup(myGroup, menu, v));

        return true;
    }


    /**
     * Private method.
     *
     * Edit an automation.
     *
     * @param swch switch to edit
     * @param menu popup menu
     * @param view edit button
     */
    private void editAutoControl(final Macro swch, final PopupWindow menu, final View view) {
        final Intent newIntent = new Intent(activity.getBaseContext(), ActivityNewAutoControl.class);
        final Bundle bundle = new Bundle();
        // The "acId" extra selects the automation to edit; addAutoControl opens the same activity
        // without it.
        bundle.putInt("acId", swch.getKey());
        newIntent.putExtras(bundle);
        activity.startActivity(newIntent);
        menu.dismiss();
    }

    /**
     * Private method.
     *
     * Duplicate an automation.
     *
     * @param swch switch to duplicate
     * @param view edit button
     */
    private void duplicateAutoControl(final Macro swch, final View view) {

        // On the demo station, the copy is only added locally and the list re-sorted and shown.
        // Otherwise the request goes to the device, and its onAutomationAdded reply reloads the
        // whole list.
        if (TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
            TcsManager.getSwitches().add(new Macro(swch));
            Collections.sort(TcsManager.getSwitches());
            refreshList();
        } else if (TcsManager.getSession() != null) {
            TcsManager.getSession().sendAutomationAdd(swch);
        }
    }

    /**
     * Private method.
     *
     * On child click to show menu.
     *
     * @param listView expandable list view
     * @param view clicked view
     * @param groupPosition position of parent
     * @param childPosition position of child or -1
     * @param rowId row ID
     *
     * @return true if consumed, or false to continue on to other listeners
     */
    private boolean showChildMenu(final ExpandableListView listView, final View view, final int groupPosition, final int childPosition, final long rowId) {
        final PopupWindow menu = new PopupWindow(activity);
        final LayoutInflater inflater = activity.getLayoutInflater();
        final View popupView = inflater.inflate(R.layout.popup_autocontrol_clickmenu, null);
        final Button btnEnable = popupView.findViewById(R.id.btnEnable);
        final Button btnEdit = popupView.findViewById(R.id.btnEdit);
        final Button btnRemove = popupView.findViewById(R.id.btnRemove);
        final Button btnDuplicate = popupView.findViewById(R.id.btnDuplicate);

        // swch is null when the row holds no automation; no menu is shown then.
        final Macro swch = adapter.getChild(groupPosition, childPosition);
        if (swch == null) {
            return false;
        }
        final int iconSize = (int) densityHelper.dpToPx(30.0f);
        int message = R.string.action_enable;

        if (swch != null && swch.isEnabled()) {
            final Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.disable);
            icon.setBounds(0, 0, iconSize, iconSize);
            btnEnable.setCompoundDrawables(icon, null, null, null);
            message = R.string.action_disable;
        } else {
            final Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.enable);
            icon.setBounds(0, 0, iconSize, iconSize);
            btnEnable.setCompoundDrawables(icon, null, null, null);
        }
        btnEnable.setText(message);

        final Drawable icoEdit = ContextCompat.getDrawable(getActivity(), R.drawable.icon_edit);
        icoEdit.setBounds(0, 0, iconSize, iconSize);
        btnEdit.setCompoundDrawables(icoEdit, null, null, null);

        final Drawable icoRemove = ContextCompat.getDrawable(getActivity(), R.drawable.icon_remove);
        icoRemove.setBounds(0, 0, iconSize, iconSize);
        btnRemove.setCompoundDrawables(icoRemove, null, null, null);

        final Drawable icoDuplicate = ContextCompat.getDrawable(getActivity(), R.drawable.icon_duplicate);
        icoDuplicate.setBounds(0, 0, iconSize, iconSize);
        btnDuplicate.setCompoundDrawables(icoDuplicate, null, null, null);

        menu.setContentView(popupView);
        menu.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        menu.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        menu.setOutsideTouchable(true);
        menu.setFocusable(true);
        menu.setBackgroundDrawable(new BitmapDrawable());

        final int[] point = new int[2];
        view.getLocationOnScreen(point);

        menu.showAtLocation(view, Gravity.NO_GRAVITY,
            point[0] + (view.getMeasuredWidth() / 2),
            point[1] + view.getMeasuredHeight());

        // The listeners keep the fragment so they can reach refreshList and string resources.
        btnEnable.setOnClickListener(new AutoControlToggleListener(this, swch, menu));

        btnRemove.setOnClickListener(new AutoControlDeleteListener(this, swch, menu));

        btnEdit.setOnClickListener((v) -> editAutoControl(swch, menu, v));
        btnDuplicate.setOnClickListener((v) -> duplicateAutoControl(swch, v));

        return true;
    }

    /**
     * Private method.
     *
     * Add an automation.
     *
     * @param view add button
     */
    private void addAutoControl(final View view) {
        final Intent newIntent = new Intent(activity.getBaseContext(), ActivityNewAutoControl.class);
        activity.startActivity(newIntent);
    }

    /**
     * Private method.
     *
     * Refresh adapter.
     */
    private void refreshAdapter() {
        // Sorting uses Macro's natural ordering and runs before refresh so the adapter shows the
        // ordered list.
        Collections.sort(TcsManager.getSwitches());

        if (adapter != null) {
            adapter.refresh();
        }
    }

    /**
     * Refresh list on the UI thread.
     */
    final void refreshList() {
        // activity is null until onCreateView has run; calls before that are ignored.
        if (activity == null) {
            return;
        }

        // Device callbacks can call this from any thread, so the adapter work is posted to the UI
        // thread.
        activity.runOnUiThread(this::refreshAdapter);
    }

    /**
     * Add demo data on the demo station and no automations exist.
     */
    private void addDemoData() {
        // Demo data is added only for the demo station with a non-null, empty list, so it is never
        // mixed with existing automations.
        if (TcsManager.getSelectedDevice() == null) {
            return;
        }
        if (TcsManager.getSwitches() == null) {
            return;
        }
        if (!TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
            return;
        }
        if (!TcsManager.getSwitches().isEmpty()) {
            return;
        }

        // These sensors are registered before the macros, which refer to them by the same numbers:
        // S88 1 and 2, RS-Bus 10 and 11.
        Sensor.addSensor(new Sensor(1, Sensor.SensorType.SENSOR_TYPE_S88.getCode(), 0));
        Sensor.addSensor(new Sensor(2, Sensor.SensorType.SENSOR_TYPE_S88.getCode(), 0));
        Sensor.addSensor(new Sensor(10, Sensor.SensorType.SENSOR_TYPE_RSBUS.getCode(), 1));
        Sensor.addSensor(new Sensor(11, Sensor.SensorType.SENSOR_TYPE_RSBUS.getCode(), 0));

        // Demo keys 1 to 5 are distinct; editAutoControl passes the key as "acId".
        final Macro macro1 = new Macro(1, getString(R.string.demoAcBarriersOn), true, 2);
        macro1.addItemWithType(Sensor.SensorType.SENSOR_TYPE_S88, 1, true);
        macro1.addItemWithType(Sensor.SensorType.SENSOR_TYPE_S88, 2, true);
        macro1.addPairCommand(5, 1, true, 0, false);
        TcsManager.getSwitches().add(macro1);

        final Macro macro2 = new Macro(2, getString(R.string.demoAcBarriersOff), true, 2);
        macro2.addItemWithType(Sensor.SensorType.SENSOR_TYPE_S88, 1, false);
        macro2.addItemWithType(Sensor.SensorType.SENSOR_TYPE_S88, 2, false);
        macro2.addPairCommand(5, 1, false, 0, false);
        TcsManager.getSwitches().add(macro2);

        final Macro macro3 = new Macro(3, getString(R.string.demoAcNight), false, 1);
        macro3.addItemWithType(Sensor.SensorType.SENSOR_TYPE_RSBUS, 10, false);
        macro3.addItemWithType(Sensor.SensorType.SENSOR_TYPE_RSBUS, 11, false);
        macro3.addPairCommand(3, 1, true, 0, false);
        TcsManager.getSwitches().add(macro3);

        final Macro macro4 = new Macro(4, getString(R.string.demoAcStation1to2), true, 0);
        macro4.addPairCommand(2, 0, true, 1, false);
        macro4.addPairCommand(2, 2, true, 3, false);
        macro4.addPairCommand(2, 4, false, 5, true);
        macro4.addPairCommand(2, 6, false, 7, true);
        TcsManager.getSwitches().add(macro4);

        final Macro macro5 = new Macro(5, getString(R.string.demoAcTimedRandom), true, 3);
        macro5.setInterval(60);
        macro5.addPairCommand(1, 1, true, -1, false);
        macro5.addPairCommand(1, 1, false, -1, false);
        macro5.addPairCommand(1, 2, true, -1, false);
        macro5.addPairCommand(1, 2, false, -1, false);
        macro5.addPairCommand(1, 3, true, -1, false);
        macro5.addPairCommand(1, 3, false, -1, false);
        macro5.addPairCommand(1, 4, true, -1, false);
        macro5.addPairCommand(1, 4, false, -1, false);
        macro5.setActive(true);
        TcsManager.getSwitches().add(macro5);

        // Sorted once at the end so the demo entries appear in the same order refreshAdapter
        // produces.
        Collections.sort(TcsManager.getSwitches());
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Nothing to refresh when the firmware version is not supported:
        if (TcsManager.getSelectedDevice() != null
            && ((TcsManager.getSelectedDevice().isTypeSeven() && TcsManager.getSelectedDevice().getHardwareVersion() < 20205)
            || (!TcsManager.getSelectedDevice().isTypeSeven() && TcsManager.getSelectedDevice().getHardwareVersion() < 10405))) {
            return;
        }

        // This point is reached only when onCreateView built the list. The version check above
        // must stay identical to the one there.
        refreshList();
    }
}
