/*
 * Starts, binds, unbinds and stops ConnectionService for an Android context, and passes the
 * service's connected/disconnected changes on to one StateListener. The constructor writes host
 * and port into the service's static fields, so they are in place before the service thread reads
 * them. When a bind completes, onServiceConnected hooks a forwarding listener onto the service and
 * starts the connection if it is not already running. The context that bound is remembered, and
 * pause and stop act only when given that same context.
 */
package com.tcs.app.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class ConnectionController {

    private Intent serviceIntent;
    private String host = null;
    private int port = 0;
    private Boolean bound = false;
    Context context = null;
    private ConnectionService boundService = null;

    private StateListener stateListener = null;


    /**
     * The forwarder is installed and the connection started only if a controller listener is
     * already set. setOnChangedStateListener must therefore be called before start or resume;
     * otherwise the service is bound but nothing connects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {


            boundService = ((ConnectionService.LocalBinder)service).getService();

            Log.i("Connection","2 mBoundService is "+boundService);
            Log.i("Connection","2 changedStateListener is "+stateListener);


            if ((boundService != null) && (stateListener != null)) {
                boundService.setOnChangedStateListener(new ConnectionService.StateListener() {
                    @Override
                    public void onStateChanged(boolean connected) {

                        Log.i("Connection","2 changedStateListener is "+stateListener);

                        // stateListener is read at each event, so a listener set or cleared later
                        // takes effect without rebinding.
                        if (stateListener != null) {
                            stateListener.onStateChanged(connected);
                        }
                    }
                });

                // If the connection is not running yet, start it
                if (!boundService.isRunning()) {
                    boundService.startConnection();
                }
            }


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            boundService = null;
        }
    };

    public interface StateListener {
        void onStateChanged(boolean connected);
    }


    public ConnectionController(String serverHost, int serverPort) {

        this.host = serverHost;
        this.port = serverPort;

        ConnectionService.setConnectionParams(serverHost, serverPort);
    }

    public void pause(Context context) {

        Log.i("TCP connection","pause");
        // This is an identity check: a different context leaves the binding in place, yet bound is
        // still cleared below.
        if ((bound) && (this.context == context)) {
            context.unbindService(serviceConnection);
            this.context = null;
        }
        bound = false;
    }

    public void resume(Context context) {

        Log.i("TCP connection","resume");

        serviceIntent = new Intent(context, ConnectionService.class);

        // BIND_AUTO_CREATE creates the service if needed without startService, so unless start was
        // called it lives only while bound.
        if (Boolean.valueOf(context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) != null) {
            bound = true;
            this.context = context;
        }
    }


    public void setOnChangedStateListener(StateListener listener) {
        Log.w("Connection", "setOnChangedStateListener changed to " + listener);
        stateListener = listener;
    }

    public void start(Context context) {
        Log.i("TCP connection","start");
        serviceIntent = new Intent(context, ConnectionService.class);
        // Starting before binding keeps the service alive after an unbind, until stop calls
        // stopService.
        if (context.startService(serviceIntent) != null) {
            if (Boolean.valueOf(context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) != null) {
                this.context = context;
                bound = true;
            }
        }
    }


    public void stop(Context context) {

        Log.i("TCP connection","stop");

        if ((bound) && (this.context == context)) {
            context.unbindService(serviceConnection);
            bound = false;
            context.stopService(serviceIntent);
            this.context = null;
        }
    }





}
