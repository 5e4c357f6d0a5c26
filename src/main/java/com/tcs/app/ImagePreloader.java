package com.tcs.app;

import app.core.Accessory;
import app.core.Locomotive;
import app.core.TcsManager;
import app.core.TcsProtocol;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import app.ui.DeviceHolder;
import app.ui.ThrottleState;

/**
 * Loads train and accessory images one at a time, each item requested only after the previous one
 * has finished. Trains and accessories are handled independently.
 */
public class ImagePreloader
{
    private final int timeoutMs = 10000;

    /**
     * scheduleTrainLoad posts only while this is 0, so at most one train image is in flight. The
     * state is shared by the preloaders of one session, since each new one takes over its listener.
     */
    private static TcsProtocol session = null;
    private static int trainState = 0; // 0: idle, -1: posted or searching, otherwise 1 + index of the requested train
    private static int trainIndex = 0; // next train index to check

    private static int accState = 0;
    private static int accIndex = 0;

    /**
     * When cleared, loading stops after the current image instead of moving on to the next item.
     */
    private boolean trainLoading = true; // continue with the next train once an image is complete
    private boolean accLoading = true;

    private Runnable trainRunnable = () -> loadTrainImage();

    ImagePreloader(Activity activity)
    {
        // Without a session no image listener is registered.
        if(TcsManager.getSession() == null) return;

        // A new session starts idle.
        if(session != TcsManager.getSession())
        {
            session = TcsManager.getSession();
            trainState = 0;
            accState = 0;
        }

        TcsManager.getSession().setImageListener(new TcsProtocol.ImageListener()
        {
            private void applyTrainImage(Locomotive train, byte[] data, int length, int offset)
            {
                ThrottleState ts = null;

                if(train != null) ts = ((ThrottleState) train.getUserData());

                if(train != null && data != null && length > 0)
                {
                    train.appendImage(data, offset, length);
                    // Called with the end of the data appended so far. Example: offset 10000 and
                    // length 10000 give 20000.
                    train.requestImage(offset+length, 10000);
                }

                // A zero-length reply marks the end of an image. Only then are the bytes decoded
                // into a Bitmap.
                if(ts != null && length == 0)
                {
                    if(train.getImage() != null && train.getImage().length > 0)
                    {
                        Bitmap bmp = BitmapFactory.decodeByteArray(train.getImage(), 0, train.getImage().length);
                        ts.getTrain().setImage(bmp);
                    }
                }

                // The image in flight has ended, also for a preloader that does not go on.
                if(length == 0) trainState = 0;

                if(length == 0 && trainLoading == true)
                {
                    scheduleTrainLoad();
                }
            }

            @Override
            public void onTrainImage(Locomotive train, byte[] data, int offset, int length)
            {
                // The handling runs on the UI thread, so the state fields are only changed there.
                activity.runOnUiThread(() -> applyTrainImage(train, data, length, offset));
            }

            private void applyAccessoryImage(Accessory acc, byte[] data, int length, int offset)
            {
                DeviceHolder dh = null;

                if(acc != null) dh = (DeviceHolder) acc.getUserData();

                if(acc != null && data != null && length > 0)
                {
                    acc.appendData(data, offset, length);
                    acc.requestRange(offset+length, 10000);
                }

                if(dh != null && length == 0)
                {

                    if(acc.getData() != null && acc.getData().length > 0)
                    {
                        Bitmap bmp = BitmapFactory.decodeByteArray(acc.getData(), 0, acc.getData().length);

                        dh.getView().setImage(bmp);
                    }
                }

                if(length == 0) accState = 0;

                if(length == 0 && accLoading == true)
                {
                    scheduleAccessoryLoad();
                }
            }

            @Override
            public void onAccessoryImage(Accessory acc, byte[] data, int offset, int length)
            {
                activity.runOnUiThread(() -> applyAccessoryImage(acc, data, length, offset));
            }
        });
    }

    /**
     * Scans from trainIndex for the first train with no image and requests it from byte 0.
     * scheduleTrainLoad has set trainState to -1, so no other scan is posted until this one ends.
     */
    private void loadTrainImage()
    {
        int i = trainIndex;
        Locomotive train = null;

        for( ; i < TcsManager.getTrains().size(); ++i)
        {
            train = TcsManager.getTrains().get(i);

            if(train.getImage() == null)
            {
                break; // first train without an image
            }
        }

        // A non-null image here means the scan ran past the last train without finding one that
        // lacks an image. Nothing is in flight then, so the state goes back to idle.
        if(train != null && train.getImage() != null)
        {
            if(i <= TcsManager.getTrains().size())
            {
                trainIndex = i + 1;
                trainState = 0;
                scheduleTrainLoad();
            }
            return;
        }

        // trainState keeps 1 + the requested index until the zero-length reply resets it to 0. An
        // empty list leaves train null and the state idle.
        if(i <= TcsManager.getTrains().size() && train != null)
        {
            train.requestImage(0,10000);
            Log.i("TrainImage", "Loading train image " + train.getNumber());
            trainIndex = i + 1;
            trainState = i + 1;
        }
        else
            trainState = 0;
    }

    /**
     * Returns -1 while busy. Returns 0 when it posts the load, when photos are not shown, or
     * when there are no trains.
     */
    private int scheduleTrainLoad()
    {
        if(!TcsManager.isShowPhotos()) return 0;
        if(trainState != 0) return -1;

        if(TcsManager.getTrains() == null || TcsManager.getTrains().size() == 0) return 0;

        // A zero delay defers the scan to the next turn of the handler's looper instead of running
        // it inside the current callback. Until it runs, no other load is posted.
        trainState = -1;
        new Handler().postDelayed(trainRunnable, 0);

        return 0;
    }

    /**
     * Does for accessories what loadTrainImage does for trains.
     */
    private Runnable accRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            int i = accIndex;
            Accessory acc = null;

            for( ; i < TcsManager.getAccessories().size(); ++i)
            {
                acc = TcsManager.getAccessories().get(i);

                if(acc.getData() == null)
                {
                    break;
                }
            }

            if(acc != null && acc.getData() != null)
            {
                if(i <= TcsManager.getAccessories().size())
                {
                    accIndex = i + 1;
                    accState = 0;
                    scheduleAccessoryLoad();
                }
                return;
            }

            if(i <= TcsManager.getAccessories().size() && acc != null)
            {
                acc.requestRange(0,10000);
                Log.i("AccImage", "Loading accessory image " + acc.getAddress());
                accIndex = i + 1;
                accState = i + 1;
            }
            else
                accState = 0;
        }
    };

    private int scheduleAccessoryLoad()
    {
        if(!TcsManager.isShowPhotos()) return 0;
        if(accState != 0) return -1;

        // Unlike trains, an empty accessory list returns -1.
        if(TcsManager.getAccessories() == null || TcsManager.getAccessories().size() == 0) return -1;

        accState = -1;
        new Handler().postDelayed(accRunnable, 0);

        return 0;
    }

    /**
     * Matching is by identity. Unknown trains are ignored. Any load in progress is overridden, and
     * chaining is switched off, so only this image is loaded.
     */
    public void requestTrainImage(Locomotive targetTrain)
    {
        int i = 0;
        for( ; i < TcsManager.getTrains().size(); ++i)
        {
            if(TcsManager.getTrains().get(i) == targetTrain)
                break;
        }

        if(i >= TcsManager.getTrains().size()) return;

        trainIndex = i;
        trainState = 0;

        trainLoading = false;
        scheduleTrainLoad();
    }

    public void requestAccessoryImage(Accessory targetAcc)
    {
        int i = 0;
        for( ; i < TcsManager.getAccessories().size(); ++i)
        {
            if(TcsManager.getAccessories().get(i) == targetAcc)
                break;
        }

        if(i >= TcsManager.getAccessories().size()) return;

        accIndex = i;
        accState = 0;

        accLoading = false;
        scheduleAccessoryLoad();
    }

    /**
     * Restarts from the first train, but only when idle. trainLoading is left as it is.
     */
    public void resetTrainLoading()
    {
        if(trainState != 0) return;

        trainIndex = 0;
        trainState = 0;

        scheduleTrainLoad();
    }

    public void resetAccessoryLoading()
    {
        if(accState != 0) return;

        accIndex = 0;
        accState = 0;

        scheduleAccessoryLoad();
    }
}
