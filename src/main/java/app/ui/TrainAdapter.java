/*
 * Shows Locomotive entries as rows with a picture, the name and an address line. Rows read from an
 * array snapshot of the list, which getView copies again only when asked for a position past it.
 * When TcsManager has photos enabled, the picture is the stored photo with rounded corners.
 * Otherwise it is a placeholder chosen by locomotive type. Entries with number 0 show neither
 * picture nor address.
 */
package app.ui;

import app.core.Locomotive;
import app.core.TcsManager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tcs.app.R;

import java.util.List;

public class TrainAdapter extends BaseAdapter
{
	/**
	 * Cast to Activity in getView to reach its layout inflater.
	 */
	private Context context;
    private int layoutId;
    /**
     * Snapshot read by getCount, getItem and getItemId; trainList is the live list it is copied
     * from.
     */
    private Locomotive trains[] = null;
    private List<Locomotive> trainList = null;
     
	public TrainAdapter(Context context, int layoutResourceId, List<Locomotive> traindata) 
    {
        this.context = context;
        this.layoutId = layoutResourceId;
        this.trains = traindata.toArray(new Locomotive[traindata.size()]);
        this.trainList = traindata;
    }
    
    /**
     * Returns a copy of src with corners rounded by size dp. An opaque rounded rectangle is drawn
     * as a mask and the source is drawn over it with SRC_IN, so only pixels inside the rectangle
     * keep the image. Example: size 15 at density 2.0 gives a 30 px corner radius.
     */
    private Bitmap roundCorners(Bitmap src, int size)
    {
       Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
       Canvas canvas = new Canvas(output);

       final int color = 0xff424242;
       final Paint paint = new Paint();
       final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
       final RectF rectF = new RectF(rect);
       final float roundPx = size * context.getResources().getDisplayMetrics().density;

       paint.setAntiAlias(true);
       // Starts from fully transparent pixels so the cut-off corners stay see-through.
       canvas.drawARGB(0, 0, 0, 0);
       paint.setColor(color);
       canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

       paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
       canvas.drawBitmap(src, rect, rect, paint);

       return output;
    }
     
    private class TrainHolder 
    { 
        ImageView imageView;
        TextView nameText;  
        TextView propText;  
    }  
    
    @Override
    public int getCount()
    {
        return trains.length;
    }

    @Override
    public Object getItem(int position)
    {
    	// A position past the snapshot gives null instead of an index error.
    	Locomotive item = null;
    	
    	if (position < trains.length)
    		item = trains[position];
    	
        return item;
    }

    @Override
    public long getItemId(int position)
    {
    	// The row id is the locomotive's id, or 0 for a position past the snapshot or a null
    	// entry.
    	long id = 0;
    	
    	if (position < trains.length)
    	{
    		Locomotive item = trains[position];
    		
    		if (item != null)
    			id = item.getLocoId();
    	}
    	
        return id;
    }
    
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) 
    {        
        TrainHolder holder;
        
        // Copies the live list again when the requested row is not in the snapshot.
        if (position >= this.trains.length)
    		this.trains = trainList.toArray(new Locomotive[trainList.size()]);
        
        if(convertView == null)
        {  
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, null);
            holder = new TrainHolder();
              
            holder.imageView = convertView.findViewById(R.id.train_image); 
            holder.nameText = convertView.findViewById(R.id.train_name);
            holder.propText = convertView.findViewById(R.id.train_prop);  
              
            // Stores the looked-up views on the row so recycled rows skip findViewById.
            convertView.setTag(holder);  
        }
        else
        {  
            holder = (TrainHolder)convertView.getTag();  
        }
          
        Locomotive train =  trains[position];  

        LayoutInflater.from(context).inflate(R.layout.list_trains, parent, false);
        
         byte[] rawImage = train.getImage();
        
        // A stored picture is used only while photos are shown. Otherwise a placeholder is
        // chosen by locomotive type.
        if (TcsManager.isShowPhotos() && (rawImage != null))
        {
        	// Only a bitmap that decodes successfully is rounded with a 15 dp radius and shown.
        	Bitmap bmp = BitmapFactory.decodeByteArray(train.getImage(), 0, train.getImage().length); 
        
        	if (bmp != null)
        	{
        		Bitmap rounded = roundCorners(bmp, 15);
        		holder.imageView.setImageBitmap(rounded);
        	}
        }
        else
        {
        	// placeholder picture by locomotive type
        	switch (train.getLocoType())
        	{
	        	case STEAM: 
	        	
	        		holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train_none_steam));
	        		break;
	        	case ELECTRIC: 
	        		holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train_none_electric));
	        		break;
	        	case DIESEL: 
	        		holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train_none_diesel));
	        		break;
	        	case WAGON: 
	        		holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train_none_wagon));
	        		break;
	        	case MOTOR_UNIT: 
	        		holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train_none_motor_unit));
	        		break;
	        	case ELECTRIC_UNIT: 
	        		holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train_none_electric_unit));
	        		break;
	        	// Any other type gets the generic picture.
	        	default: 
	        		holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.other_white));
	        		break;
        	}
        }
        
        holder.nameText.setText(train.getName());
        
        // Both branches set visibility because rows are recycled. Number 0 hides address and
        // picture; any other number shows both, e.g. 3 gives "A: 3".
        if (train.getNumber() == 0)
        {
        	holder.propText.setText("");
        	holder.propText.setVisibility(View.GONE);
        	holder.imageView.setVisibility(View.GONE);
        }
        else
        {
        	String content = "A: " + train.getNumber();
        	holder.propText.setText(content);
        	holder.propText.setVisibility(View.VISIBLE);
        	holder.imageView.setVisibility(View.VISIBLE);
        }
         
        return convertView;  
    }  
}
