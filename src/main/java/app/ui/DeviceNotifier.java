/*
 * Builds and posts a high-priority notification with a custom layout that reports a connected
 * device, with yes and no buttons when a device config is given. show picks an id and wires the
 * buttons to broadcasts and the body to an activity launch. Each of these intents carries the id
 * and, if present, the device config, and show returns the id. cancel removes a notification by
 * that same id. Ids come from a static counter that all instances share.
 */
package app.ui;

import app.core.NetworkConfig;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.tcs.app.ActivityConnectedDevices;
import com.tcs.app.AppNotificationReceiver;
import com.tcs.app.R;

/**
 * Utilities for Android notification displays
 */
public class DeviceNotifier {

    /**
     * Starts at 1 and is shared by every instance. show draws from it only when the caller passes
     * no positive id, so the ids it hands out run 1, 2, 3 and so on.
     */
    private static int nextId = 1;

    private Context context;
    private static String channelId = "notif_group_device";

    public DeviceNotifier(Context context) {
        this.context = context;
    }

    private PendingIntent createPendingIntent(Context ctx, int notifyId, NetworkConfig devCfg, String action) {
        Intent intent = new Intent(ctx, AppNotificationReceiver.class);
        intent.setAction(action);
        intent.putExtra("notificationId", notifyId);
        if (devCfg != null) {
            intent.putExtra("Device", devCfg);
        }
        // The notification id is also the request code. The yes and no intents share it but have
        // different actions, so each button keeps its own pending intent.
        return PendingIntent.getBroadcast(ctx, notifyId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public void cancel(int nId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(nId);
    }

    public int show(int nId, NetworkConfig devCfg) {

        String title = context.getString(R.string.appNotifDeviceConnected);
        if (devCfg != null) {
            title = context.getString(R.string.appNotifDeviceConnectedName, devCfg.getName());
        }

        // A positive nId reuses that id, so the posted notification is replaced. Zero or below
        // takes the next counter value: on a fresh counter, show(0, cfg) and then show(-1, cfg)
        // return 1 and 2.
        int notificationId = nId > 0 ? nId : nextId++;

        RemoteViews collapsedView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
        collapsedView.setImageViewResource(R.id.image, R.drawable.tcs_logo);
        collapsedView.setTextViewText(R.id.notif_title, title);

        collapsedView.setOnClickPendingIntent(
                R.id.btnYes, createPendingIntent(context, notificationId, devCfg, "NotificationDeviceYes"));
        collapsedView.setOnClickPendingIntent(
                R.id.btnNo, createPendingIntent(context, notificationId, devCfg, "NotificationDeviceNo"));

        // Without a device config the buttons are still wired but hidden, so only the icon and
        // title show.
        if (devCfg == null) {
            collapsedView.setViewVisibility(R.id.btnYes, View.GONE);
            collapsedView.setViewVisibility(R.id.btnNo, View.GONE);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        mBuilder.setSmallIcon(R.drawable.tcs_logo);

        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setContent(collapsedView);

            mBuilder.setChannelId(channelId);
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setAutoCancel(true);

            // The vibration starts at once and gives three 200 ms buzzes separated by 50 ms
            // pauses. The light flashes white, 100 ms on and 50 ms off.
            long[] pattern = {0, 200, 50, 200, 50, 200};
            mBuilder.setVibrate(pattern);
            mBuilder.setLights(Color.WHITE, 100, 50);


        Intent  intent = new Intent(context, ActivityConnectedDevices.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.putExtra("notificationId", notificationId);
        intent.setAction("NotificationDeviceMain");
        if(devCfg!=null) {
            intent.putExtra("Device",devCfg);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one pending
        // activity intent, and the latest show call replaces its extras.
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        NotificationManager notifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O onward. The channel is created on every call and
        // named after the current title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notifyMgr.createNotificationChannel(new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH));
        notifyMgr.notify(notificationId, mBuilder.build());

        // Callers need this id to remove the notification through cancel.
        return notificationId;
    }
}
