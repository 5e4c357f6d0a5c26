/*
 * Shows the trains assigned to one device, chosen by the "DeviceShortId" and "DeviceName" intent
 * extras, by keeping only locomotives whose getFlags() equals that id. In demo mode (demo allowed
 * and the selected device has version checking disabled) the list is filled at once from
 * TcsManager's cached trains. In every case onCreate registers a TcsProtocol.TrainListener on the
 * session and, when a session exists, asks for the train list. When onTrainsListed fires, the
 * shared trains list is rebuilt in place and refreshTrainList updates the adapter on the UI
 * thread. Closing the screen or pressing back clears the listener before finishing.
 */
package com.tcs.app;

import app.core.Locomotive;
import app.core.TcsManager;
import app.core.TcsProtocol;
import app.ui.TrainListAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityAssignedTrains extends AppCompatActivity {
    /**
     * Set in onCreate; until then refreshTrainList returns without touching any views.
     */
    private Activity activity = null;
    private TcsProtocol session = null;
    private TrainListAdapter adapter = null;
    /**
     * The adapter is built on this exact list instance, so it is cleared and refilled in place
     * rather than replaced, or the adapter would keep showing the old list.
     */
    private List<Locomotive> trains = new ArrayList<>();
    private TextView infoView = null;
    /**
     * Stays -1 when the intent has no "DeviceShortId" extra, so only trains whose flags are -1
     * would match.
     */
    private int deviceShortId = -1;
    String deviceName = null;

    /**
     * Posts the UI update to the UI thread, because Android views may only be changed there; the
     * train listener calls this after rebuilding the list.
     */
    private void refreshTrainList() {
        if (this.activity == null) {
            return;
        }
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ActivityAssignedTrains.this.adapter != null) {
                    ActivityAssignedTrains.this.adapter.refresh();
                }
                // An empty result replaces the generic info text with the "no assigned trains"
                // message for this device.
                if (ActivityAssignedTrains.this.trains.size() == 0) {
                    ActivityAssignedTrains.this.infoView.setText(ActivityAssignedTrains.this.getString(R.string.textNoAssignedTrains, ActivityAssignedTrains.this.deviceName));
                }
                // The wait spinner is hidden whether or not any trains were found.
                ActivityAssignedTrains.this.findViewById(R.id.progressWait).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (this.session != null) {
            // Detaches the listener so the session stops calling back into this finishing
            // activity.
            this.session.setTrainListener(null);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_device_trains);
        this.activity = this;
        this.session = TcsManager.getSession();
        this.deviceShortId = getIntent().getIntExtra("DeviceShortId", -1);
        this.deviceName = getIntent().getStringExtra("DeviceName");
        ListView trainList = findViewById(R.id.listTrains);
        ProgressBar waitView = findViewById(R.id.progressWait);
        Button closeButton = findViewById(R.id.btnClose);
        TextView headerView = findViewById(R.id.textHeader);
        this.infoView = findViewById(R.id.textInfo);
        waitView.setVisibility(View.VISIBLE);
        headerView.setText(getString(R.string.textAssignedTrains));
        // A missing name is formatted as an empty string, so the info text still renders.
        if (this.deviceName != null) {
            this.infoView.setText(getString(R.string.textAssignedTrainsInfo, this.deviceName));
        } else {
            this.infoView.setText(getString(R.string.textAssignedTrainsInfo, ""));
        }
        // Demo path: no reply will arrive, so the cached trains are filtered here and the spinner
        // is hidden at once.
        if (TcsManager.isDemoAllowed() && TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
            if (TcsManager.getTrains() != null) {
                for (int i = 0; i < TcsManager.getTrains().size(); i++) {
                    Locomotive locomotive = TcsManager.getTrains().get(i);
                    // Example: with deviceShortId 3, only non-null locomotives whose getFlags()
                    // returns 3 are added.
                    if (locomotive != null && locomotive.getFlags() == this.deviceShortId) {
                        this.trains.add(locomotive);
                    }
                }
            }
            // A missing name keeps the generic info text.
            if (this.trains.size() == 0 && this.deviceName != null) {
                this.infoView.setText(getString(R.string.textNoAssignedTrains, this.deviceName));
            }
            waitView.setVisibility(View.GONE);
        }
        // The adapter is created after the demo fill, so it starts with any trains already found.
        this.adapter = new TrainListAdapter(this, R.layout.list_assigned_trains, this.trains);
        trainList.setAdapter(this.adapter);
        // Registered before sendListTrains at the end of onCreate, so the reply's onTrainsListed
        // reaches this screen.
        this.session.setTrainListener(new TcsProtocol.TrainListener() {
            @Override
            public void onTrainsListed() {
                // Clearing first means repeated list replies rebuild the selection from the full
                // cache instead of adding duplicates.
                ActivityAssignedTrains.this.trains.clear();
                for (int i = 0; i < TcsManager.getTrains().size(); i++) {
                    Locomotive locomotive = TcsManager.getTrains().get(i);
                    if (locomotive != null && locomotive.getFlags() == ActivityAssignedTrains.this.deviceShortId) {
                        ActivityAssignedTrains.this.trains.add(locomotive);
                    }
                }
                ActivityAssignedTrains.this.refreshTrainList();
            }

            // The remaining events are ignored; this screen reacts only to a full train list.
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
            public void onClick(View v) {
                if (ActivityAssignedTrains.this.session != null) {
                    ActivityAssignedTrains.this.session.setTrainListener(null);
                }
                ActivityAssignedTrains.this.finish();
            }
        });
        if (this.session != null) {
            // The answer to this request comes back through onTrainsListed above.
            this.session.sendListTrains(Locomotive.LocoType.NONE, 0);
        }
    }
}
