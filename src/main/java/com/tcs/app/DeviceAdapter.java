/*
 * Shows each Device of a shared list as a row with its name, address, version text, a type icon
 * and a strip of small status icons. getItem and getView read a snapshot array copied from the
 * live list. refreshItems takes a fresh snapshot, then notifies the adapter's observers and the
 * registered change listener. Because refreshItems calls the listener without a null check,
 * setListener has to be called before it. Rows are recycled through a ViewHolder, so getView
 * resets the icon, the tag strip and the enabled state on every call.
 */
package com.tcs.app;

import app.core.Device;

import app.ui.AppSettings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class DeviceAdapter extends ArrayAdapter<Device> {

    /**
     * getView casts this to Activity to get its layout inflater, so an Activity has to be passed
     * in.
     */
    Context context;
    int layoutRes;
    List<Device> deviceList;
    private OnChangeListener listener;
    private AppSettings displayHelper = null;


    /**
     * A copy of the live list. Changes to deviceList are not seen by getItem until refreshItems or
     * getView copies it again.
     */
    Device[] devicesArray = null;

    /**
     * Returned by isEnabled for every position; enabled state per row is set on the row views in
     * getView.
     */
    private boolean enabled = true;

    private ProgressBar progressBar;

    public DeviceAdapter(Context ctx, int resource, List<Device> deviceList) {
        super(ctx, resource, deviceList);
        displayHelper = new AppSettings(ctx);
        this.context = ctx;
        this.layoutRes = resource;
        this.devicesArray = deviceList.toArray(new Device[deviceList.size()]);
        this.deviceList = deviceList;
    }

    @Override
    public Device getItem(int position){
        return this.devicesArray[position];
    }

    /**
     * Synchronized so that two refreshes do not replace the snapshot at the same time.
     */
    public synchronized void refreshItems(){
        this.devicesArray = this.deviceList.toArray(new Device[this.deviceList.size()]);
        this.notifyDataSetChanged();
        this.listener.onChanged();
    }

    public void setListener(OnChangeListener listener){
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;

        // Covers a list that grew before refreshItems ran, e.g. 3 devices in the snapshot and 4 in
        // the list: position 3 triggers a fresh copy instead of an index error.
        if (position >= this.devicesArray.length) {
            this.devicesArray = this.deviceList.toArray(new Device[this.deviceList.size()]);
        }

        if (view == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(this.layoutRes, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.icon = view.findViewById(R.id.icon);
            viewHolder.tvName = view.findViewById(R.id.tcs_name);
            viewHolder.tvIp = view.findViewById(R.id.tcs_ip);
            viewHolder.tvVersion = view.findViewById(R.id.tcs_version);
            viewHolder.iconContainer = view.findViewById(R.id.tcs_icons);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Device device = devicesArray[position];
        String ip = device.getAddress();
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        @SuppressLint("InflateParams")
        View viewEmpty = mInflater.inflate(R.layout.list_tcs, parent, false);

        viewHolder.tvName.setText(device.name);
        viewHolder.tvIp.setText(ip);

        // Masking with 0xff prints each version part unsigned (a byte of -1 shows as 255), e.g.
        // {1,2,3} and {4,5} give "ver. 1.2.3  pv 4.5".
        String version = String.format("ver. %d.%d.%d", Integer.valueOf(device.hardwareVersion[0] & 0xff), Integer.valueOf(device.hardwareVersion[1] & 0xff), Integer.valueOf(device.hardwareVersion[2] & 0xff))
                + String.format("  pv %d.%d", Integer.valueOf(device.firmwareVersion[0] & 0xff), Integer.valueOf(device.firmwareVersion[1] & 0xff));
        viewHolder.tvVersion.setText(version);

        // 20dp square icons with 2dp margins; one params object is shared by every tag icon in
        // this row.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)this.displayHelper.dpToPx(20f), (int)this.displayHelper.dpToPx(20f));
        layoutParams.setMargins((int)this.displayHelper.dpToPx(2f), (int)this.displayHelper.dpToPx(2f), (int)this.displayHelper.dpToPx(2f), (int)this.displayHelper.dpToPx(2f));

        // A recycled view still holds the previous row's tags, so the strip is emptied before the
        // tags are added again.
        viewHolder.iconContainer.removeAllViews();

        // The default icon is set first so a recycled row never keeps another device's type icon.
        // The two type checks win over the Wi-Fi branch, which also blanks the address and version
        // for a Wi-Fi device that is not a gateway.
        viewHolder.icon.setImageResource(R.drawable.tcs_centrala_x);

        if (device.isTypeSix()) {
            viewHolder.icon.setImageResource(R.drawable.tcs_centrala_1);
        } else if (device.isTypeSeven()) {
            viewHolder.icon.setImageResource(R.drawable.tcs_centrala_2);
        } else if (!device.isGatewayType() && device.isWifi()) {
            viewHolder.tvIp.setText("");
            viewHolder.tvVersion.setText("");
            viewHolder.icon.setImageResource(R.drawable.wifi_icon);
        }

        // ETH TAG ---
        if (device.hasEthernetAddress()) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.network);
            imageView.setLayoutParams(layoutParams);
            viewHolder.iconContainer.addView(imageView);
        }

        // WIFI TAG ---
        if (device.hasWifiAddress() || device.isWifi()) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.wifi);
            imageView.setLayoutParams(layoutParams);
            viewHolder.iconContainer.addView(imageView);
        }

        // CONNECTED TAG ---
        if (device.isConnected()) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.save);
            imageView.setLayoutParams(layoutParams);
            viewHolder.iconContainer.addView(imageView);
        }

        // ERROR TAG --- the ready flag is set when a connection to the device failed or was lost
        if (device.isReady()) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.error);
            imageView.setLayoutParams(layoutParams);
            viewHolder.iconContainer.addView(imageView);
        }

        // ONLINE TAG ---
        if (device.isOnline()) {
            // Each online row replaces this field, so it refers only to the most recently bound
            // spinner.
            progressBar = new ProgressBar(context);
            progressBar.setLayoutParams(layoutParams);
            progressBar.setVisibility(View.VISIBLE);
            viewHolder.iconContainer.addView(progressBar);
        }

        // Re-enabled on each bind because a recycled view may have been disabled for an earlier
        // device.
        view.setEnabled(true);
        // && binds tighter than ||, so the row is disabled when the device is not initialized, or
        // when it has no address and is not Wi-Fi.
        if (!device.isInitialized() || ip.isEmpty() && !device.isWifi()) {
            view.setEnabled(false);
            view.setClickable(false);
            view.setFocusable(false);
        }

        // return the view for the specific row
        return view;
    }

    @Override
    public boolean isEnabled(int position){
        return this.enabled;
    }





    public class ViewHolder {
        ImageView icon;
        TextView tvName;
        TextView tvIp;
        TextView tvVersion;
        LinearLayout iconContainer;
    }

    /**
     * Called by refreshItems right after the adapter notifies its observers of the new data.
     */
    public interface OnChangeListener {
        void onChanged();
    }
}
