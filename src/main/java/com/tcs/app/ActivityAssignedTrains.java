package com.tcs.app;

import app.core.Locomotive;
import app.core.TcsManager;
import app.core.TcsProtocol;
import app.ui.TrainListAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the trains whose flags equal the device short id from the intent. The list is built from
 * TcsManager's trains and rebuilt when the session reports a listing.
 */
public class ActivityAssignedTrains extends AppCompatActivity {
    private Activity activity = null;
    private TcsProtocol controller = null;
    private TrainListAdapter adapter = null;
    private List<Locomotive> trains = new ArrayList<>();
    private TextView infoView = null;
    private int deviceShortId = -1;
    String deviceName = null;

    private void refreshTrainList() {
        Activity activity = this.activity;
        if (activity == null) {
            return;
        }
        // Posts to the UI thread, so this can be called from any thread, including the train
        // listener.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ActivityAssignedTrains.this.adapter != null) {
                    ActivityAssignedTrains.this.adapter.refresh();
                }
                // Only an empty list changes the info text. A non-empty list leaves the earlier
                // text in place.
                if (ActivityAssignedTrains.this.trains.size() == 0) {
                    ActivityAssignedTrains.this.infoView.setText(ActivityAssignedTrains.this.getString(R.string.textNoAssignedTrains, new Object[]{ActivityAssignedTrains.this.deviceName}));
                }
                ((ProgressBar) ActivityAssignedTrains.this.findViewById(R.id.progressWait)).setVisibility(8);
            }
        });
    }

    @Override
    public void onBackPressed() {
        TcsProtocol tcsProtocol = this.controller;
        if (tcsProtocol != null) {
            // Clearing the listener first stops train callbacks from reaching this activity after
            // it finishes.
            tcsProtocol.setTrainListener(null);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        setContentView(R.layout.activity_device_trains);
        this.activity = this;
        this.controller = TcsManager.getSession();
        // Defaults to -1 when the extra is missing, and then only trains whose flags equal -1 are
        // listed.
        this.deviceShortId = getIntent().getIntExtra("DeviceShortId", -1);
        this.deviceName = getIntent().getStringExtra("DeviceName");
        ListView trainList = (ListView) findViewById(R.id.listTrains);
        ProgressBar waitView = (ProgressBar) findViewById(R.id.progressWait);
        Button closeButton = (Button) findViewById(R.id.btnClose);
        TextView headerView = (TextView) findViewById(R.id.textHeader);
        this.infoView = (TextView) findViewById(R.id.textInfo);
        waitView.setVisibility(0);
        headerView.setText(getString(R.string.textAssignedTrains));
        String str = this.deviceName;
        if (str != null) {
            this.infoView.setText(getString(R.string.textAssignedTrainsInfo, new Object[]{str}));
        } else {
            this.infoView.setText(getString(R.string.textAssignedTrainsInfo, new Object[]{""}));
        }
        // In this mode the list is filled locally and the wait indicator is hidden at once.
        // Otherwise the indicator stays visible until refreshTrainList runs.
        if (TcsManager.isDemoAllowed() && TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
            if (TcsManager.getTrains() != null) {
                for (int i2 = 0; i2 < TcsManager.getTrains().size(); i2++) {
                    Locomotive locomotive = (Locomotive) TcsManager.getTrains().get(i2);
                    if (locomotive != null && locomotive.getFlags() == this.deviceShortId) {
                        this.trains.add(locomotive);
                    }
                }
            }
            // str still holds deviceName here, so a missing name keeps the generic info text.
            if (this.trains.size() == 0 && this.deviceName != null) {
                this.infoView.setText(getString(R.string.textNoAssignedTrains, new Object[]{str}));
            }
            waitView.setVisibility(8);
        }
        // The adapter is given this.trains, and the listener below rebuilds that same list in
        // place rather than replacing it.
        TrainListAdapter trainListAdapter = new TrainListAdapter(this, R.layout.list_assigned_trains, this.trains);
        this.adapter = trainListAdapter;
        trainList.setAdapter(trainListAdapter);
        this.controller.setTrainListener(new TcsProtocol.TrainListener() {
            @Override
            public void onTrainsListed() {
                // Clearing first keeps a repeated listing from duplicating entries.
                ActivityAssignedTrains.this.trains.clear();
                for (int i3 = 0; i3 < TcsManager.getTrains().size(); i3++) {
                    Locomotive locomotive2 = (Locomotive) TcsManager.getTrains().get(i3);
                    if (locomotive2 != null && locomotive2.getFlags() == ActivityAssignedTrains.this.deviceShortId) {
                        ActivityAssignedTrains.this.trains.add(locomotive2);
                    }
                }
                ActivityAssignedTrains.this.refreshTrainList();
            }

            @Override
            public void onRelease() {
            }

            @Override
            public void onRemoveSet() {
            }

            @Override
            public void onTrainInited(Locomotive loco) {
            }

            @Override
            public void onTrainImageUpdated(Locomotive loco) {
            }

            @Override
            public void onTrainChanged(Locomotive loco) {
            }

            @Override
            public void onTrainAccessory(Locomotive loco) {
            }

            @Override
            public void onTrainUpdated(Locomotive loco) {
            }

            @Override
            public void onTrainAdded(int trainNumber) {
            }

            @Override
            public void onTrainRemoved(int trainNumber) {
            }

            @Override
            public void onAddSet() {
            }

            @Override
            public void onDeinit() {
            }

            @Override
            public void onImageAdded(byte slot) {
            }

            @Override
            public void onImageDeleted(byte slot) {
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                if (ActivityAssignedTrains.this.controller != null) {
                    ActivityAssignedTrains.this.controller.setTrainListener(null);
                }
                ActivityAssignedTrains.this.finish();
            }
        });
        // The request is sent only after the listener is set, so a listing reported in response is
        // not missed.
        TcsProtocol tcsProtocol = this.controller;
        if (tcsProtocol != null) {
            tcsProtocol.sendListTrains(Locomotive.LocoType.NONE, 0);
        }
    }
}
