/*
 * Binds a list of NetworkConfig entries to rows that show a name, a coloured HTML status line and
 * an allow switch, and sends switch changes to the current TcsProtocol session. Rows read from an
 * array snapshot of the list, which is copied again by refreshItems or by getView when asked for a
 * position past it. Each bind puts the switch into the entry's allowed state while a "NOT" tag
 * keeps the change listener from sending. A touch on the switch clears that tag so that user taps
 * reach the session.
 */
package app.ui;

import app.core.NetworkConfig;
import app.core.TcsManager;
import app.core.TcsProtocol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.tcs.app.R;

import java.util.List;

public class DeviceAdapter extends ArrayAdapter<NetworkConfig>
{
	/**
	 * Parses the small HTML built in getView; API 24 and up use the flags overload in legacy mode,
	 * older levels the one-argument form, and the lint suppression covers the constant used behind
	 * that check.
	 */
	@SuppressLint("NewApi")
	public static Spanned toSpanned(final String html) {
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		    return(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
		  }
		  
		  return(Html.fromHtml(html));
	}
	
	/**
	 * Must be an Activity, because getView casts it to reach the layout inflater.
	 */
	Context context;
    int layoutId;
    /**
     * Snapshot read by getItem and getView; it can lag behind listData until it is copied again.
     */
    NetworkConfig data[] = null;
    /**
     * The same list given to ArrayAdapter, which counts rows from it, so it may hold more entries
     * than the snapshot.
     */
    List<NetworkConfig> listData;
     
	public DeviceAdapter(Context context, int layoutResourceId, List<NetworkConfig> list) 
    {
        super(context, layoutResourceId, list);
        this.context = context;
        this.layoutId = layoutResourceId;
        this.data = list.toArray(new NetworkConfig[list.size()]);
        this.listData = list;
    }

    @Override
    public NetworkConfig getItem(int position) 
    {
        return data[position];
    }
    
    private boolean enabled = true;
    
    @SuppressLint("NewApi")
	private void styleSwitch(DeviceHolder holder)
    {
    	holder.switchView.setTrackResource(R.drawable.custom_switch_track);
        holder.switchView.setThumbResource(R.drawable.custom_switch_thumb);
    }

	@Override  
    public long getItemId(int position)
    { 
        return position;
    }
    
    private boolean switchesHidden = false;
    
    public void setSwitchesHidden(boolean value)
    {
    	switchesHidden = value;
    }
    
    synchronized public void refreshItems()
    {
    	// Copies the list first so getItem and getView see the new entries before the list view is
    	// told to redraw.
    	this.data = this.listData.toArray(new NetworkConfig[this.listData.size()]);
    	this.notifyDataSetChanged();
    }
    
	@SuppressLint("ViewHolder")
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) 
    {        
        DeviceHolder holder;
        
        // A position beyond the snapshot means the list grew since the last copy; copying again
        // keeps the index in range.
        if (position >= this.data.length)
        {
        	this.data = this.listData.toArray(new NetworkConfig[this.listData.size()]);
        }

        if(convertView == null)
        {  
        	convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new DeviceHolder();
              
            holder.nameText = convertView.findViewById(R.id.device_name);
            holder.propText = convertView.findViewById(R.id.device_prop);  
            holder.switchView = convertView.findViewById(R.id.device_sw);
              
            convertView.setTag(holder);  
        }
        else
        {  
            holder = (DeviceHolder)convertView.getTag();  
        }
          
        final NetworkConfig device =  data[position];  
        
        LayoutInflater.from(getContext()).inflate(R.layout.list_tcs, parent, false);
        
        styleSwitch(holder);
        
        String type = "USER";
        String status = "";
        
        // Admin entries are shown as ADMIN with no switch.
        if (device.isAdmin())
        {
        	holder.switchView.setVisibility(View.GONE);
        	type = "ADMIN";
        }
        else
        {
        	holder.switchView.setVisibility(View.VISIBLE);
        }
        
        // The four states are tested in this order; if none holds, status stays empty and the
        // middle part of the line is blank.
        if (device.isConnected())
        	status = "<font color='#40AA17'><strong>" + this.context.getString(R.string.state_connected) + "</strong></font>"; 
        else if (device.isDisconnected())
	    {
	    	status = "<font color='#fa8877'><strong>" + this.context.getString(R.string.state_disconnected) + "</strong></font>";
	    }
        else if (device.isPending())
	    {
	    	status = "<font color='#e3e931'><strong>" + this.context.getString(R.string.state_pending) + "</strong></font>";
	    }
        else if (device.isDisconnecting())
	    {
	    	status = "<font color='#EBBC30'><strong>" + this.context.getString(R.string.state_disconnecting) + "</strong></font>";
	    }
        
        holder.nameText.setText(device.getName());
        // Example: a connected non-admin entry reads "USER | " plus the bold coloured connected
        // text plus " | " and its type name.
        String content = type + " | " + status + " | " + device.getTypeName();
        holder.propText.setText(toSpanned(content));
        
        // The switch is hidden while its state is set, then given back the visibility chosen
        // above.
        int oldvisible = holder.switchView.getVisibility();
        
        // the "NOT" tag makes the listener ignore these programmatic changes
        holder.switchView.setVisibility(View.INVISIBLE);
        // Setting the opposite state first makes the second setChecked always change the state, so
        // the listener on a recycled row, still the previous row's listener at this point, sees
        // the tag and clears it instead of sending.
        holder.switchView.setTag("NOT");
        holder.switchView.setChecked(!device.isAllowed());
        holder.switchView.setTag("NOT");
        holder.switchView.setChecked(device.isAllowed());
        holder.switchView.setVisibility(oldvisible);
        
        // Reset to enabled on every bind because recycled rows keep the previous entry's state;
        // only inactive entries are disabled.
        convertView.setEnabled(true);
        
        if (!device.isActive())
        {
        	convertView.setEnabled(false);
        }
        
        // Replaced on each bind so it captures this row's entry; a null tag marks a user change,
        // sent as allow or deny when a session exists, and the tag is cleared in both cases.
        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {  
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked)
            { 
            	TcsProtocol session = TcsManager.getSession();
            	
            	if (buttonView.getTag() == null)
            	{
            		if (session != null)
            			session.sendAllowDevice(device, isChecked);
            	}
            	
            	buttonView.setTag(null);
            }  
        });
        
        // Clears any tag left by binding before the touch toggles the switch; returning false lets
        // the switch handle the touch as usual.
        holder.switchView.setOnTouchListener(new View.OnTouchListener() {
			
        	@Override
        	@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				
				v.setTag(null);
				return false;
			}
		});
        
        // Applied last so it overrides the admin and user visibility set earlier.
        if (this.switchesHidden)
        {
        	holder.switchView.setVisibility(View.GONE);
        }
          
        return convertView;  
    }  
    
    @Override
    public boolean isEnabled(int index)
    { 
      // Every position returns the same flag, which starts true.
      return enabled;
    } 
     
    /**
     * Holds the three views of one row and is stored as that row's tag.
     */
    public class DeviceHolder
    { 
        TextView nameText;  
        TextView propText;
        Switch switchView;
    }  
}
