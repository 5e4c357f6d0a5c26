/*
 * Lists the connected devices, in one of two modes chosen by the intent. With an action containing
 * "AssignTrain", the train is looked up by its cab number, switches are hidden, and tapping a
 * device sends an assign command for that train and finishes. Otherwise tapping a device, or
 * tapping while no session exists, opens ActivityAssignedTrains for it. The list comes either from
 * fixed demo devices added in onCreate, or from the controller's onDeviceList callback, which
 * merges each reported device by id into the same list the adapter displays. The controller
 * listener is cleared when the screen closes.
 */
package com.tcs.app;

import app.core.Locomotive;
import app.core.NetworkConfig;
import app.core.TcsManager;
import app.core.TcsProtocol;
import app.ui.AppState;
import app.ui.DeviceAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityConnectedDevices extends AppCompatActivity {
    private Activity activity = null;
    private TcsProtocol session = null;
    private DeviceAdapter adapter = null;
    private List<NetworkConfig> devices = new ArrayList<>();
    /**
     * Read from the "assignTrain" extra; passed to sendAssignTrain and, in demo mode, decides
     * whether the train's flags are updated locally.
     */
    private boolean assignTrainMode = false;
    /**
     * A non-null train switches taps from browsing to assigning and filters the incoming device
     * list.
     */
    private Locomotive train = null;

    /**
     * Posts the adapter refresh to the UI thread, since onDeviceList calls it and views may only
     * change there; also hides the wait spinner.
     */
    private void refreshDeviceList() {
        if (this.activity == null) {
            return;
        }
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ActivityConnectedDevices.this.adapter != null) {
                    ActivityConnectedDevices.this.adapter.refreshItems();
                }
                ActivityConnectedDevices.this.findViewById(R.id.progressWait).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        TcsController tcsController = AppState.getController();
        // Removing the listener stops onDeviceList from updating this finishing screen.
        if (tcsController != null) {
            tcsController.setListener(null);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_devices);
        this.activity = this;
        String action = getIntent().getAction();
        // Without a matching action, train stays null and the screen runs in browse mode.
        if (action != null && action.contains("AssignTrain")) {
            int cabNumber = getIntent().getIntExtra("Train", -1);
            this.assignTrainMode = getIntent().getBooleanExtra("assignTrain", false);
            this.train = TcsManager.getTrain(cabNumber);
        }
        ListView deviceList = findViewById(R.id.listDevices);
        ProgressBar waitView = findViewById(R.id.progressWait);
        TextView infoView = findViewById(R.id.textInfo);
        Button closeButton = findViewById(R.id.btnClose);
        waitView.setVisibility(View.VISIBLE);
        // Demo mode builds the device list locally, so the spinner is hidden here instead of after
        // a reply.
        if (TcsManager.isDemoAllowed() && TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
            // DEMO A is offered only when browsing, not when assigning a train.
            if (this.train == null) {
                NetworkConfig demoDevice = new NetworkConfig("DEMO A", new byte[16], 5, 1, (byte) 1, 1, 1);
                this.devices.add(demoDevice);
            }
            NetworkConfig demoDevice2 = new NetworkConfig("DEMO B", new byte[16], 1, 1, (byte) 2, 1, 1);
            // The device whose id equals the train's current flags is the one it is already on, so
            // it is marked inactive in the list.
            if (this.train != null && this.train.getFlags() == demoDevice2.getId()) {
                demoDevice2.setActive(false);
            }
            this.devices.add(demoDevice2);
            NetworkConfig demoDevice3 = new NetworkConfig("DEMO C", new byte[16], 2, 1, (byte) 2, 0, 4);
            if (this.train != null && this.train.getFlags() == demoDevice3.getId()) {
                demoDevice3.setActive(false);
            }
            this.devices.add(demoDevice3);
            NetworkConfig demoDevice4 = new NetworkConfig("DEMO D", new byte[16], 3, 1, (byte) 2, 0, 2);
            if (this.train != null && this.train.getFlags() == demoDevice4.getId()) {
                demoDevice4.setActive(false);
            }
            this.devices.add(demoDevice4);
            NetworkConfig demoDevice5 = new NetworkConfig("DEMO E", new byte[16], 4, 1, (byte) 2, 1, 8);
            if (this.train != null && this.train.getFlags() == demoDevice5.getId()) {
                demoDevice5.setActive(false);
            }
            this.devices.add(demoDevice5);
            waitView.setVisibility(View.GONE);
        }
        // The adapter shares the devices list, so later merges into it show up after refreshItems.
        this.adapter = new DeviceAdapter(this, R.layout.list_devices, this.devices);
        deviceList.setAdapter(this.adapter);
        if (this.train != null) {
            this.adapter.setSwitchesHidden(true);
            infoView.setText(getString(R.string.assigningTrain, this.train.getName(), this.train.getNumber()));
        }
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The tapped position indexes the devices list directly, because the adapter
                // displays that same list.
                NetworkConfig device = ActivityConnectedDevices.this.devices.get(position);
                // With no train, or no session to send through, a tap falls back to opening the
                // assigned-trains screen for the device.
                if (ActivityConnectedDevices.this.train == null || ActivityConnectedDevices.this.session == null) {
                    Intent devicesIntent = new Intent(ActivityConnectedDevices.this.getBaseContext(), ActivityAssignedTrains.class);
                    devicesIntent.putExtra("DeviceShortId", device.getId());
                    devicesIntent.putExtra("DeviceName", device.getName());
                    ActivityConnectedDevices.this.startActivity(devicesIntent);
                    return;
                }
                ActivityConnectedDevices.this.session.sendAssignTrain(ActivityConnectedDevices.this.train, device, ActivityConnectedDevices.this.assignTrainMode);
                // In demo mode no device confirms the assignment, so the train's flags are set to
                // the device id here when assignTrainMode is true.
                if (TcsManager.isDemoAllowed() && TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isVersionCheckDisabled() && ActivityConnectedDevices.this.assignTrainMode) {
                    ActivityConnectedDevices.this.train.setFlags(device.getId());
                }
                ActivityConnectedDevices.this.finish();
            }
        });
        // Assigned after the click listener is installed; the listener reads the field at click
        // time, so it sees this value.
        this.session = TcsManager.getSession();
        TcsController tcsController = AppState.getController();
        if (tcsController != null) {
            tcsController.setListener(new TcsController.TcsListener() {
                @Override
                public void onDeviceList(List<NetworkConfig> devices) {
                    // Set on every path inside the loop before it is read.
                    boolean add;
                    boolean refresh = false;
                    for (int i = 0; i < devices.size(); i++) {
                        NetworkConfig device = devices.get(i);
                        if (ActivityConnectedDevices.this.train != null) {
                            // While assigning, devices not allowed, pending, or
                            // admin are left out of the list.
                            if (!device.isAllowed() || device.isPending() || device.isAdmin()) {
                                add = false;
                            } else {
                                // The device the train is currently assigned to is kept in the
                                // list but marked inactive.
                                if (ActivityConnectedDevices.this.train.getFlags() == device.getId()) {
                                    device.setActive(false);
                                }
                                add = true;
                            }
                        } else {
                            add = true;
                        }
                        if (add) {
                            // Merging by id keeps the adapter's existing objects. Example: the
                            // list holds id 2 and a reply reports ids 2 and 5, so entry 2 is
                            // updated with copyFrom and entry 5 is appended.
                            NetworkConfig old = NetworkConfig.findById(ActivityConnectedDevices.this.devices, device.getId());
                            if (old != null) {
                                old.copyFrom(device);
                            } else {
                                ActivityConnectedDevices.this.devices.add(device);
                            }
                            refresh = true;
                        }
                    }
                    // The list is refreshed only when at least one device was added or updated.
                    if (refresh) {
                        ActivityConnectedDevices.this.refreshDeviceList();
                    }
                }

                // Single add and remove events are ignored; this screen relies on full device
                // lists.
                @Override
                public void onDeviceAdded(int index, int mode, int code) {
                }

                @Override
                public void onDeviceRemoved(int index, int mode, int code) {
                }
            });
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TcsController tcsController2 = AppState.getController();
                if (tcsController2 != null) {
                    tcsController2.setListener(null);
                }
                ActivityConnectedDevices.this.finish();
            }
        });
        if (this.session != null) {
            // The reply to this request comes back through onDeviceList above.
            this.session.sendDeviceList((byte) 0);
        }
    }
}
