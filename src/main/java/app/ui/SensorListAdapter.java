/*
 * Lists sensors with a type filter and a status icon per row. The constructor copies the given
 * list into visibleSensors and keeps the list itself as allSensors. filterByType rebuilds
 * visibleSensors from allSensors and remembers the type, and refresh reapplies it, so callers that
 * change allSensors must call refresh. getCount, getItem and getView read only visibleSensors, and
 * each row shows the sensor id, a bus address or module-contact text, an XN number when the
 * selected device maps that bus, and a red or green icon.
 */
package app.ui;

import app.core.Device;
import app.core.Sensor;
import app.core.TcsManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tcs.app.R;

import java.util.ArrayList;
import java.util.List;

public class SensorListAdapter extends ArrayAdapter<Sensor> {

    public class ViewHolder {

        TextView typeText;
        TextView addressText;
        TextView xtraText;
        Button swButton;
    }

    Context context;
    int layoutRes;
    /**
     * allSensors is the caller's list, which is also the base adapter's backing list;
     * visibleSensors is this adapter's own filtered copy.
     */
    public List<Sensor> visibleSensors, allSensors;
    /**
     * Returned by isEnabled for every row; nothing in this class changes it.
     */
    private boolean enabled = true;
    private boolean showDisabled = false;
    /**
     * Remembered so refresh can reapply the last filter.
     */
    private Sensor.SensorType filterType = Sensor.SensorType.SENSOR_TYPE_ALL;

    public SensorListAdapter(Context context, int layoutRes, List<Sensor> sensors) {
        super(context, layoutRes, sensors);

        this.context = context;
        this.layoutRes = layoutRes;

        visibleSensors = new ArrayList<>();
        allSensors = sensors;
        visibleSensors.addAll(sensors);
    }

    @Override
    public Sensor getItem(int position) {
        // Positions index the filtered list, not the base adapter's list.
        return visibleSensors.get(position);
    }

    public synchronized void refresh() {

        filterByType(filterType);
        notifyDataSetChanged();
    }

    public void filterByType(Sensor.SensorType type) {

        this.filterType = type;
        visibleSensors.clear();

        // SENSOR_TYPE_ALL copies every sensor; any other type keeps only matching sensors, in
        // their original order.
        if (type == Sensor.SensorType.SENSOR_TYPE_ALL)
            visibleSensors.addAll(this.allSensors);
        else {
            for (Sensor sensor : this.allSensors)
                if (sensor.getType() == type)
                    visibleSensors.add(sensor);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.visibleSensors.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the filtered list, so they change when the filter does.
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutRes, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.typeText = convertView.findViewById(R.id.sensor_type);
            viewHolder.addressText = convertView.findViewById(R.id.sensor_address);
            viewHolder.xtraText = convertView.findViewById(R.id.sensor_xtra);
            viewHolder.swButton = convertView.findViewById(R.id.sensor_sw);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Sensor sensor = this.visibleSensors.get(position);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.list_tcs, parent, false);

        Device unit = TcsManager.getSelectedDevice();
        // Stays 0 when no device is selected; the XN suffix is then never shown, since both bus
        // checks need a device.
        int xtraID = 0;

// XpressNet number: the unit's sensor start offset plus the sensor ID plus one

        int id = sensor.getSensorId();
        // Example: a start of 100 and id 5 give 106.
        if (unit != null) xtraID = unit.getXnetSensorsStart() + id + 1;

        String curID = "" + sensor.getSensorId();

// get the sensor address from extra if present. Otherwise S88 and RS-BUS
// sensors are displayed as module-contact

        Sensor.SensorExtra chanSensor = sensor.findExtra(Sensor.SensorExtra.SensorExtraType.SENSOR_XTRA_TYPE_ADDR);

        // Example for id 13: an RS-BUS sensor shows M1-5 with module and contact counted from 0,
        // and an S88 sensor shows M2-6 counted from 1.
        if (chanSensor != null)
            viewHolder.xtraText.setText("A: " + chanSensor.getValue());
        else if (sensor.getType() == Sensor.SensorType.SENSOR_TYPE_RSBUS)
            viewHolder.xtraText.setText("M" + (id / 8) + "-" + id % 8);
        else if (sensor.getType() == Sensor.SensorType.SENSOR_TYPE_S88)
            viewHolder.xtraText.setText("M" + ((id / 8) + 1) + "-" + ((id % 8) + 1));
        else
            viewHolder.xtraText.setText("");

        // Pads the id to four digits, so id 7 gives "#0007"; the XN number is padded the same way.
        String idText = "#" + ("0000" + curID).substring(curID.length());

// show the XpressNet number when the unit maps this sensor bus

        if (((sensor.getType() == Sensor.SensorType.SENSOR_TYPE_S88) && (unit != null) && (unit.getXnetSensors().equals("S88"))) ||
                ((sensor.getType() == Sensor.SensorType.SENSOR_TYPE_RSBUS) && (unit != null) && (unit.getXnetSensors().equals("RS-BUS"))))
            idText += " <font color='#A4A4A4'><small><em>XN" + ("0000" + xtraID).substring(("" + xtraID).length()) + "</em></small></font>";

        viewHolder.typeText.setText(sensor.getType().getLabel());
        // Html.fromHtml renders the grey, small, italic XN suffix.
        viewHolder.addressText.setText(Html.fromHtml(idText));

        AppSettings cfg = new AppSettings(getContext());
        // The icon is 30 dp square: red by default and green when the sensor is active.
        int iconSize = (int) cfg.dpToPx(30);

        Drawable image = ContextCompat.getDrawable(getContext(), R.drawable.sensor_red);

        if (sensor.getActive()) image = ContextCompat.getDrawable(getContext(), R.drawable.sensor_green);
        image.setBounds(0, 0, iconSize, iconSize);

        viewHolder.swButton.setCompoundDrawables(null, image, null, null);
        // Rows are set enabled on every bind; isEnabled controls whether they can be clicked.
        convertView.setEnabled(true);
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return enabled;
    }
}
