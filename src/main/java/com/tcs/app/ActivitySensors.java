/*
 * Lists sensors from TcsManager, filtered by the radio group to S88, RS-bus, RailCom or all, and
 * sorted. The sensors list object is shared with SensorListAdapter. refreshSensorList refills it
 * in place and posts an adapter refresh and the hiding of the wait bar to the UI thread. Refreshes
 * run on create, on a filter change, and on each controller callback. Leaving by back or Close
 * detaches the controller listener. onCreate also asks the session for all sensor types and, for
 * the demo device, adds a fixed set of sensors first.
 */
package com.tcs.app;

import app.core.Sensor;
import app.core.TcsManager;
import app.ui.AppState;
import app.ui.HelpPopup;
import app.ui.SensorListAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivitySensors extends AppCompatActivity {

    private Activity activity                     = null;
    private SensorListAdapter adapter             = null;
    /**
     * The adapter holds this same list, so it is cleared and refilled rather than replaced.
     */
    private List<Sensor> sensors                  = new ArrayList<>();
    private RadioGroup typeGroup                  = null;

    /**
     * The list work runs on the caller's thread; only the adapter refresh and the wait-bar change
     * are posted to the UI thread.
     */
    private void refreshSensorList() {

        sensors.clear();
        // With no sensor registry, the list stays empty, no refresh is posted and the wait bar
        // stays visible.
        if (TcsManager.getSensors() == null)
            return;

        if (typeGroup.getCheckedRadioButtonId() == R.id.sensor_type_s88) {
            for (int i = 0; i < TcsManager.getSensors().size(); i++) {
                Sensor s = TcsManager.getSensors().get(i);
                if (s.getType() == Sensor.SensorType.SENSOR_TYPE_S88)
                    sensors.add(s);
            }
        } else if (typeGroup.getCheckedRadioButtonId() == R.id.sensor_type_rsbus) {
            for (int i = 0; i < TcsManager.getSensors().size(); i++) {
                Sensor s = TcsManager.getSensors().get(i);
                if (s.getType() == Sensor.SensorType.SENSOR_TYPE_RSBUS)
                    sensors.add(s);
            }
         } else if (typeGroup.getCheckedRadioButtonId() == R.id.sensor_type_railcom) {
            for (int i = 0; i < TcsManager.getSensors().size(); i++) {
                Sensor s = TcsManager.getSensors().get(i);
                if (s.getType() == Sensor.SensorType.SENSOR_TYPE_RAILCOM)
                    sensors.add(s);
            }
        } else {
            // Any other checked id, including none checked, shows every sensor.
            for (int i = 0; i < TcsManager.getSensors().size(); i++)
                sensors.add(TcsManager.getSensors().get(i));
        }

        // Sorting uses Sensor's natural ordering.
        Collections.sort(sensors);

        // activity is null until onCreate assigns it.
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null)
                    adapter.refresh();
                findViewById(R.id.progressWait).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Detaching the listener stops the controller from calling refreshSensorList after this
        // screen is gone.
        TcsController c = AppState.getController();
        if (c != null)
            c.setControlListener(null);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sensors);

        activity = this;

        final ListView listSensors = findViewById(R.id.listSensors);
        final ProgressBar waitBar = findViewById(R.id.progressWait);
        final TextView textInfo = findViewById(R.id.textInfo);
        final Button btnClose = findViewById(R.id.btnClose);
        final Button btnHelp = findViewById(R.id.btnHelp);
        typeGroup = findViewById(R.id.sensor_type);

        waitBar.setVisibility(View.VISIBLE);

        // When the demo is allowed and the selected device is the demo, this fixed set of sensors is
        // added, and the wait bar is hidden at once.
        if (TcsManager.isDemoAllowed() && TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isVersionCheckDisabled()) {

            // Ten sensors are added: five S88 and five RS-bus, with none of RailCom type.
            Sensor.addSensor(new Sensor(1, Sensor.SensorType.SENSOR_TYPE_S88.getCode(), 0));
            Sensor.addSensor(new Sensor(5, Sensor.SensorType.SENSOR_TYPE_S88.getCode(), 0));
            Sensor.addSensor(new Sensor(3, Sensor.SensorType.SENSOR_TYPE_S88.getCode(), 0));

            Sensor.addSensor(new Sensor(1, Sensor.SensorType.SENSOR_TYPE_RSBUS.getCode(), 0));

            Sensor.addSensor(new Sensor(2, Sensor.SensorType.SENSOR_TYPE_RSBUS.getCode(), 1));
            Sensor.addSensor(new Sensor(4, Sensor.SensorType.SENSOR_TYPE_S88.getCode(), 1));
            Sensor.addSensor(new Sensor(2, Sensor.SensorType.SENSOR_TYPE_S88.getCode(), 1));
            Sensor.addSensor(new Sensor(10, Sensor.SensorType.SENSOR_TYPE_RSBUS.getCode(), 1));

            Sensor.addSensor(new Sensor(28, Sensor.SensorType.SENSOR_TYPE_RSBUS.getCode(), 1));

            Sensor.addSensor(new Sensor(14, Sensor.SensorType.SENSOR_TYPE_RSBUS.getCode(), 0));

            waitBar.setVisibility(View.GONE);
        }

        // The adapter receives the sensors list itself, which refreshSensorList fills.
        adapter = new SensorListAdapter(this, R.layout.list_sensors, sensors);
        listSensors.setAdapter(adapter);
        listSensors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Sensor s = sensors.get(position);
            }
        });

        TcsController controller = AppState.getController();
        if (controller != null) {
            // Both callbacks rebuild the whole filtered list rather than updating one row.
            controller.setControlListener(new TcsController.ControlListener() {
                @Override
                public void onControlChanged() {
                   refreshSensorList();
                }
                @Override
                public void onControlUpdate(Sensor s, boolean state) {
                   refreshSensorList();
                }
            });
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TcsController c = AppState.getController();
                if (c != null)
                    c.setControlListener(null);
                finish();
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpPopup helpPopup = new HelpPopup(activity, getString(R.string.textHelpSensors), v, Gravity.TOP);
            }
        });

        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                refreshSensorList();
            }
        });

        // Asks the station for every sensor type; the list shown now comes from what TcsManager
        // already holds.
        if (TcsManager.getSession() != null)
            TcsManager.getSession().sendSensorList(Sensor.SensorType.SENSOR_TYPE_ALL.getCodeByte(), false);

        // First fill, using the radio group's initial selection.
        refreshSensorList();
    }
}
