/*
 * Shows trains in a list, one row each with the name, address, a photo or type icon, and a clear
 * button. The caller's list is kept both as trains and as the ArrayAdapter's data. items is an
 * array snapshot that getItem and getView index into, and refresh takes a new snapshot and redraws
 * the list. The clear button either resets the train's flags locally and refreshes, or sends an
 * unassign and a fresh list request to the current session.
 */
package app.ui;

import app.core.Locomotive;
import app.core.TcsManager;
import app.core.TcsProtocol;

import android.annotation.SuppressLint;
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
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tcs.app.R;

import java.util.List;

public class TrainListAdapter extends ArrayAdapter<Locomotive> {
    /**
     * The same list object the superclass counts rows from, so the row count follows it while
     * items can lag behind until it is copied again.
     */
    List<Locomotive> trains;
    /**
     * A snapshot of trains taken at construction. Adding to or removing from trains leaves it
     * unchanged until refresh or getView copies the list again.
     */
    Locomotive[] items = null;
    Context context;
    int layoutResId;
    /**
     * Never changed in this class, so isEnabled reports every row as enabled.
     */
    private boolean enabled = true;

    public TrainListAdapter(Context context, int layoutResourceId, List<Locomotive> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.items = data.toArray(new Locomotive[data.size()]);
        this.trains = data;
    }

    /**
     * Returns a new bitmap with rounded corners. An opaque rounded rectangle is drawn on a
     * transparent canvas, and SRC_IN then paints the source only inside that shape, so the corners
     * stay transparent. The radius scales with display density: 15 at density 3 gives 45 px.
     */
    private static Bitmap roundCorners(Context ctx, Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels * ctx.getResources().getDisplayMetrics().density;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Only this colour's alpha matters, because SRC_IN keeps source pixels only where the
        // shape is opaque.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;

    }

    @Override
    public Locomotive getItem(int index) {
        return this.items[index];
    }

    @Override
    public long getItemId(int index) {
        // Ids are positions, so a train's id shifts when trains before it are added or removed.
        return index;
    }

    public class ViewHolder {
        TextView nameText;
        TextView propText;
        ImageView imageView;
        Button clearButton;
    }

    /**
     * Synchronized so that only one snapshot is built at a time. notifyDataSetChanged makes the
     * list call getView again for the rows it shows.
     */
    public synchronized void refresh() {
        items = trains.toArray(new Locomotive[trains.size()]);
        notifyDataSetChanged();
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {
        // The superclass counts trains directly, so once trains has grown the list can ask for a
        // position past the snapshot. The snapshot is renewed before indexing to cover that case.
        if (index >= items.length) {
            items = trains.toArray(new Locomotive[trains.size()]);
        }

        View v = convertView;
        ViewHolder holder;
        // A new row is inflated and its views are cached in a ViewHolder stored as its tag. A
        // recycled row reuses the cached views without further lookups.
        if (v == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            v = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();

            holder.nameText = v.findViewById(R.id.train_name);
            holder.propText = v.findViewById(R.id.train_prop);
            holder.imageView = v.findViewById(R.id.train_img);
            holder.clearButton = v.findViewById(R.id.train_clear);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final Locomotive loco = items[index];
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_tcs, parent, false);

        holder.nameText.setText(loco.getName());
        holder.propText.setText(getContext().getString(R.string.textTrainAddress) + ": " + loco.getNumber());

        AppSettings dpHelper = new AppSettings(getContext());
        int iconWidth = (int)dpHelper.dpToPx(40);
        int extraMargin = (int)dpHelper.dpToPx(5);

        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.delete_icon);
        // Shifting the bounds down by extraMargin keeps the icon iconWidth tall and leaves a gap
        // above it in the top slot. If the values convert to 40 and 5 px, the icon spans from 5 to
        // 45.
        drawable.setBounds(0, extraMargin, iconWidth, iconWidth + extraMargin);
        holder.clearButton.setCompoundDrawables(null, drawable, null, null);
        // A photo is used only when photos are enabled and the train has image bytes. Otherwise
        // the icon follows the train type, and any type not listed below gets the generic icon.
        if (TcsManager.isShowPhotos() && loco.getImage() != null) {

            Bitmap bmp = BitmapFactory.decodeByteArray(loco.getImage(), 0, loco.getImage().length);
            bmp = roundCorners(getContext(), bmp, 15);
            holder.imageView.setImageBitmap(bmp);
        }
        else {
            Drawable d;
            switch (loco.getLocoType()) {
                case STEAM:
                    d = ContextCompat.getDrawable(getContext(), R.drawable.train_none_steam);
                    holder.imageView.setImageDrawable(d);
                    break;
                case ELECTRIC:
                    d = ContextCompat.getDrawable(getContext(), R.drawable.train_none_electric);
                    holder.imageView.setImageDrawable(d);
                    break;
                case DIESEL:
                    d = ContextCompat.getDrawable(getContext(), R.drawable.train_none_diesel);
                    holder.imageView.setImageDrawable(d);
                    break;
                case WAGON:
                    d = ContextCompat.getDrawable(getContext(), R.drawable.train_none_wagon);
                    holder.imageView.setImageDrawable(d);
                    break;
                case MOTOR_UNIT:
                    d = ContextCompat.getDrawable(getContext(), R.drawable.train_none_motor_unit);
                    holder.imageView.setImageDrawable(d);
                    break;
                case ELECTRIC_UNIT:
                    d = ContextCompat.getDrawable(getContext(), R.drawable.train_none_electric_unit);
                    holder.imageView.setImageDrawable(d);
                    break;
                default:
                    d = ContextCompat.getDrawable(getContext(), R.drawable.other_white);
                    holder.imageView.setImageDrawable(d);
            }
        }

        holder.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the demo allowed and version checks disabled, the train is cleared locally.
                // Otherwise the unassign goes to the session and the list is requested again, and
                // with no session the click does nothing.
                if (TcsManager.isDemoAllowed() &&
                        TcsManager.getSelectedDevice() != null &&
                        TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
                    loco.setFlags(0);
                    refresh();
                } else {
                        TcsProtocol tcs = TcsManager.getSession();
                        if (tcs != null) {
                            // The unassign is sent before the list request, so the new list is
                            // requested only after the change has gone out.
                            tcs.sendAssignTrain(loco, null, false);
                            tcs.sendListTrains(Locomotive.LocoType.NONE, 0);
                        }
                }
            }
        });
        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        return enabled;
    }
}
