/*
 * Sits between the shared TcsProtocol session and the screens. The register methods install
 * listeners on the session, and those listeners pass events on to the listeners this controller
 * holds and to its one-shot device list callback. Status events also open wait screens for
 * firmware updates and programming, and the last status is kept so a StatusListener set later is
 * told it at once. Device errors are packed into a Bundle and posted to a Handler, which shows
 * them and clears a refused device's stored data. updateActivity re-registers the session
 * listeners when the screen changes, but the train and control ones only when a device is selected
 * in admin mode.
 */
package com.tcs.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import com.tcs.app.ActivityError.ErrorCode;

import app.core.Device;
import app.core.Device.StationStatus;
import app.core.ErrorHandler;
import app.core.NetworkConfig;
import app.core.Sensor;
import app.core.TcsManager;
import app.core.TcsProtocol;
import multicast.MulticastSendTask;
import app.ui.AppSettings;
import app.ui.DeviceNotifier;

public class TcsController {

    public interface StatusListener {
        void onStart();

        void onIdle();

        void onFirmwareUpdate();

        void onProgramming();
    }

    public interface TcsListener {
        void onDeviceList(List<NetworkConfig> devices);

        void onDeviceAdded(int index, int mode, int code);

        void onDeviceRemoved(int index, int mode, int code);
    }

    /**
     * One-shot hook for the next device list the session reports; onDeviceRemoved installs it and
     * it clears itself on first use.
     */
    private interface DeviceListCallback {
        void onDeviceList(List<NetworkConfig> devices);
    }

    public interface ControlListener {
        void onControlChanged();

        void onControlUpdate(Sensor sensor, boolean state);
    }

    private Activity activity = null;
    /**
     * Static, so each new controller replaces it and every instance posts errors to the newest
     * handler. The no-argument Handler binds to the constructing thread's Looper, so the
     * constructor must run on a thread that has one, normally the main thread.
     */
    private static Handler messageHandler;
    private TcsProtocol service = null;
    private AppSettings settings = null;
    private ErrorHandler errorHandler = null;
    /**
     * While true, a programming status skips the programming wait screen; updateActivity resets it
     * to false.
     */
    private boolean programming = false;

    // status
    StationStatus status = StationStatus.TCS_STATUS_INIT;
    private StatusListener statusListener = null;

    private TcsListener listener = null;
    private DeviceListCallback deviceListCallback = null;
    private ControlListener controlListener = null;

    /**
     * Only fetches the session and error handler and creates the Handler; no session listeners are
     * installed until a register method or updateActivity runs.
     */
    public TcsController(Activity activity) {
        this.activity = activity;
        service = TcsManager.getSession();
        errorHandler = TcsManager.getErrorHandler();
        settings = new AppSettings(this.activity);
        messageHandler = createHandler();
    }

    /**
     * Update current activity
     */
    public void updateActivity(Activity activity) {

        // Nothing happens unless both activities are non-null and different; passing the same
        // activity again keeps the registrations and the programming flag as they are.
        if ((this.activity != null) && (activity != null) &&
                (this.activity != activity)) {
            this.activity = activity;
            ActivityError.setCurrentActivity(activity);

            registerStatusCallback();
            registerDeviceCallbacks();

            // Without a selected device in admin mode, the device list, device event and sensor
            // listeners already on the session are left in place.
            if (TcsManager.getSelectedDevice() != null && TcsManager.isAdminMode()) {
                registerTrainCallbacks();
                registerControlCallbacks();
            }

            programming = false;
        }
    }

    /**
     * Register all train events
     */
    public void registerTrainCallbacks() {
        final DeviceNotifier notifier = new DeviceNotifier(activity);
        // Each list goes first to the one-shot callback, then to the public listener.
        service.setDeviceListListener(new TcsProtocol.DeviceListListener() {
            @Override
            public void onDeviceList(List<NetworkConfig> list) {
                if (deviceListCallback != null) {
                    deviceListCallback.onDeviceList(list);
                }

                if (listener != null) {
                    listener.onDeviceList(list);
                }
            }
        });

        service.setDeviceEventListener(new TcsProtocol.DeviceEventListener() {
            @Override
            public void onDeviceAdded(int index, int mode, int code) {

                if (NetworkConfig.isWifiMode(mode) || NetworkConfig.isWifiProtocol(mode)) {
                    if (NetworkConfig.isWifiCode(code)) {
                        // Notification ids are 32768 plus the device index, so index 5 gives
                        // 32773, the same id onDeviceRemoved shows or cancels.
                        notifier.cancel(32768 + index);
                    }
                }

                // update list
                service.sendDeviceList((byte) 0);

                if (listener != null) {
                    listener.onDeviceAdded(index, mode, code);
                }
            }

            @Override
            public void onDeviceRemoved(int index, int mode, int code) {

                // handle the entry once the updated device list arrives
                setDeviceListCallback(new DeviceListCallback() {
                    @Override
                    public void onDeviceList(List<NetworkConfig> devices) {
                        // Cleared before anything else, so only the first list after the removal
                        // is handled here and later lists skip this step.
                        setDeviceListCallback(null);
                        // The removed entry is looked up by its index in the list that has just
                        // arrived.
                        NetworkConfig device = NetworkConfig.findById(devices, index);

                        if (NetworkConfig.isWifiMode(mode) || NetworkConfig.isWifiProtocol(mode)) {
                            if (NetworkConfig.isLocoNetCode(code)) {
                                // A LocoNet code leaves a notice for the device; any other code
                                // cancels it.
                                notifier.show(index + 32768, device);

                            } else {
                                notifier.cancel(index + 32768);
                            }
                        }
                    }
                });

                // The request goes out after the callback is set, so the reply cannot arrive
                // before it is in place.
                service.sendDeviceList((byte) 0);
                if (listener != null) {
                    listener.onDeviceRemoved(index, mode, code);
                }
            }
        });
    }

    /**
     * Register for device errors
     */
    public void registerDeviceCallbacks() {
        service.setErrorListener(new TcsProtocol.ErrorListener() {
            @Override
            public void onError(byte errCode, byte deviceStatus) {
                // The device status byte becomes err_status, which the Handler treats as the error
                // code; errCode is not passed on.
                sendErrorMessage(errCode, deviceStatus);
            }
        });

        errorHandler.setListener(new ErrorHandler.ErrorListener() {
        });
    }

    /**
     * Register for status messages from device
     */
    public void registerStatusCallback() {
        service.setStatusListener(new TcsProtocol.StatusListener() {
            @Override
            public void onStatus(StationStatus status) {
                handleStatus(status);
            }
        });
    }

    /**
     * Control events callback
     */
    public void registerControlCallbacks() {
        service.setSensorEventListener(new TcsProtocol.SensorEventListener() {
            @Override
            public void onSensorsListed() {
                if (controlListener != null) {
                    controlListener.onControlChanged();
                }
            }

            @Override
            public void onSensorEvent(Sensor sensor, boolean state) {
                if (controlListener != null) {
                    controlListener.onControlUpdate(sensor, state);
                }
            }
        });
    }

    /**
     * Hand raw packets from the protocol to a send task
     */
    public void registerDiscoverySender() {
        service.setDiscoverySender(new TcsProtocol.DiscoverySender() {
            @Override
            public void send(byte[] data) {
                // Each packet gets its own MulticastSendTask built from the raw bytes.
                new MulticastSendTask(data);
            }
        });
    }

    /**
     * Set listener for device events
     */
    public void setListener(TcsListener listener) {
        this.listener = listener;
    }

    /**
     * Set programming state
     */
    public void setProgramming(boolean onOff) {
        programming = onOff;
    }

    /**
     * Set listener for status events and report the current status to it
     */
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
        // Replays the stored status, so a late listener still hears onStart or onIdle; for
        // firmware update or programming this also opens the wait screen again.
        handleStatus(status);
    }

    /**
     * Set listener for control events
     */
    public void setControlListener(ControlListener listener) {
        controlListener = listener;
    }

    //
    // private
    //

    /**
     * Set the callback for the next device list, after a device event is handled
     */
    private void setDeviceListCallback(DeviceListCallback callback) {
        deviceListCallback = callback;
    }

    /**
     * Create Handle to display error messages
     */
    @SuppressLint("HandlerLeak")
    private Handler createHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                // Only messages tagged 1 by sendErrorMessage are handled; anything else is
                // ignored.
                if (bundle.getInt("message_key") == 1) {
                    byte errStatus = bundle.getByte("err_status");
                    // Absent when no device was selected at send time, in which case getByteArray
                    // yields null.
                    byte[] stationUid = bundle.getByteArray("tcs_uid");
                    // Masks the signed byte to 0..255, so a status byte of -3 (0xFD) is shown as
                    // code 253.
                    int errorCode = errStatus & 0xFF;

                    ActivityError activityError = new ActivityError();
                    activityError.showErrorByCode(errorCode);

                    // Compared as raw bytes against the enum's code byte, not as the masked int.
                    if (errStatus == ErrorCode.TCS_ERR_DEVICE_PASSWD.getCodeByte()) {
                        TcsManager.setDebugEnabled(false);
                        Device device = TcsManager.findDevice(stationUid);
                        if (device != null) {
                            settings.removeDevice(device);
                            // the refused PIN is forgotten too, so the next tap asks for it again
                            device.setAdminKey(null);
                        }
                    } else if (errStatus == ErrorCode.TCS_ERR_TRAIN_CONNECTED.getCodeByte()) {
                        TrainsFragment.clearWaitState();
                    }
                }
            }
        };
    }

    /**
     * Handle Central Station status events
     */
    private void handleStatus(StationStatus status) {

        // INIT, NO_DCC, CUT_DCC and ERROR all end as onIdle; START and START_NOIP both end as
        // onStart.
        switch (status) {
            case TCS_STATUS_INIT:
                if (statusListener != null) {
                    statusListener.onIdle();
                }
                break;

            case TCS_STATUS_START:
                if (statusListener != null) {
                    statusListener.onStart();
                }
                break;

            case TCS_STATUS_FWUPDATE:
                // The wait screen is requested before the listener is told.
                showFirmwareWait();
                if (statusListener != null) {
                    statusListener.onFirmwareUpdate();
                }
                break;

            case TCS_STATUS_PROG:
                showProgramWait();
                if (statusListener != null) {
                    statusListener.onProgramming();
                }
                break;

            case TCS_STATUS_START_NOIP:
                if (statusListener != null) {
                    statusListener.onStart();
                }
                break;

            case TCS_STATUS_NO_DCC:
                if (statusListener != null) {
                    statusListener.onIdle();
                }
                break;

            case TCS_STATUS_CUT_DCC:
                if (statusListener != null) {
                    statusListener.onIdle();
                }
                break;

            case TCS_STATUS_ERROR:
                if (statusListener != null) {
                    statusListener.onIdle();
                }
                break;

            default:
                break;
        }

        // Stored after dispatch, unknown values included, so setStatusListener replays the latest
        // one.
        this.status = status;
    }

    /**
     * show wait
     */
    private void showFirmwareWait() {

        // No wait screen while TcsManager reports a firmware update as started.
        if (TcsManager.isFirmwareUpdateStarted()) {
            return;
        }

        // Posted with runOnUiThread so the wait screen is built on the UI thread whichever thread
        // delivers the status.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Strings come from ActivityWait's current activity, not from the activity this
                // controller holds.
                String waitHeader =
                        ActivityWait.getCurrentActivity().getBaseContext().
                                getString(R.string.WaitHeaderFWupdate);
                String waitText =
                        ActivityWait.getCurrentActivity().getBaseContext().
                                getString(R.string.WaitTextFWupdate);
                ActivityWait.showWaitWithButton(waitHeader, waitText,
                        ActivityWait.WaitType.TCS_WAIT_TYPE_NULL,
                        null, null, null);
            }
        });
    }

    private void showProgramWait() {
        // With programming set only the screen is skipped; handleStatus still calls onProgramming.
        if (programming == true) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                String waitHeader =
                        ActivityWait.getCurrentActivity().getBaseContext().
                                getString(R.string.WaitHeaderProgramming);
                String waitText =
                        ActivityWait.getCurrentActivity().getBaseContext().
                                getString(R.string.WaitTextProgramming);
                ActivityWait.showWaitWithButton(waitHeader, waitText,
                        ActivityWait.WaitType.TCS_WAIT_TYPE_NULL,
                        null, null, null);
            }
        });
    }

    /**
     * Display an error
     */
    private void sendErrorMessage(byte errCode, byte errStatus) {
        // The bundle keys here must match those read in createHandler's handleMessage.
        Message toDisplay = messageHandler.obtainMessage();
        Bundle message = new Bundle();
        message.putInt("message_key", 1);
        message.putByte("err_status", errStatus);

        if (TcsManager.getSelectedDevice() != null) {
            // The selected device's secretKey travels as tcs_uid; the Handler uses it to find the
            // device on a password error.
            message.putByteArray("tcs_uid", TcsManager.getSelectedDevice().secretKey);
        }
        toDisplay.setData(message);
        messageHandler.sendMessage(toDisplay);
    }
}
