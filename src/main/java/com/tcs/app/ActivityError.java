/*
 * Maps numeric error codes to a severity level and a message resource, and shows them on a
 * full-screen error screen started from whichever activity was last registered with
 * setCurrentActivity. Callers pass an int code to showErrorByCode or an ErrorCode to showError.
 * Level 1 errors are dropped; any other error starts a new instance of this class with the code in
 * the "error" extra. onCreate reads the extra, looks the code up again and sets the button text by
 * level. Errors are silently ignored until an activity has been registered, and pressing back
 * always ends the process.
 */
package com.tcs.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.AppSettings;
import app.ui.AppState;

public class ActivityError extends AppCompatActivity {

    /**
     * Static, so every instance and caller shares it; while it is null both show methods return
     * without showing anything.
     */
    private static Activity currentActivity = null;
    /**
     * Per-instance result of the last lookup or showError call, read by getErrorMessage and the
     * button listener; a show call sets it on the calling instance, not on the screen it starts.
     */
    private ErrorCode currentError = null;

    public static Activity getCurrentActivity()
    {
        return currentActivity;
    }
    /**
     * Each constant holds a numeric code, a level and a string resource. The codes are all
     * distinct, so a lookup matches at most one constant. Gaps such as 69, 77 or 1008 match
     * nothing.
     */
    public enum ErrorCode
    {
        TCS_OK(0, 1, R.string.tcsErrOK),
        TCS_ERR_MULTI(1, 1, R.string.TCS_ERR_MULTI),
        TCS_ERR_NOMEM(2, 3, R.string.TCS_ERR_NOMEM),
        TCS_ERR_NOBUF(3, 1,R.string.TCS_ERR_NOBUF),
        TCS_ERR_NOENTRY(4, 3, R.string.TCS_ERR_NOENTRY),
        TCS_ERR_NO_PERM(5, 3, R.string.TCS_ERR_NO_PERM),
        TCS_ERR_TIMER_FAIL(6, 3,R.string.TCS_ERR_TIMER_FAIL),
        TCS_ERR_WAIT_FOR_BUFFER(7, 3,R.string.TCS_ERR_WAIT_FOR_BUFFER),

        TCS_ERR_IP_NET(8, 3,R.string.TCS_ERR_IP_NET),
        TCS_ERR_IP_SOCKET(9, 3,R.string.TCS_ERR_IP_SOCKET),
        TCS_ERR_IP_SOCKET_BIND(10, 3,R.string.TCS_ERR_IP_SOCKET_BIND),
        TCS_ERR_IP_SOCKET_LISTEN(11, 3,R.string.TCS_ERR_IP_SOCKET_LISTEN),
        TCS_ERR_IP_SOCKET_ACCEPT(12, 3,R.string.TCS_ERR_IP_SOCKET_ACCEPT),
        TCS_ERR_IP_SOCKET_SEND(13, 3,R.string.TCS_ERR_IP_SOCKET_SEND),
        TCS_ERR_IP_SOCKET_RECEIVE(14, 3,R.string.TCS_ERR_IP_SOCKET_RECEIVE),
        TCS_ERR_IP_MULTICAST4(15, 3,R.string.TCS_ERR_IP_MULTICAST4),
        TCS_ERR_IP_MULTICAST6(16, 3,R.string.TCS_ERR_IP_MULTICAST6),
        TCS_ERR_NO_FREE_SESSION(17, 3,R.string.TCS_ERR_NO_FREE_SESSION),
        TCS_ERR_IP_DHCP_INIT(18, 3,R.string.TCS_ERR_IP_DHCP_INIT),

        TCS_ERR_CMD_NOT_FOUND(19, 3, R.string.TCS_ERR_CMD_NOT_FOUND),
        TCS_ERR_CMD_BAD_LENGTH(20, 3,R.string.TCS_ERR_CMD_BAD_LENGTH),
        TCS_ERR_CMD_BAD_TRANSMIT_TYPE(21, 3,R.string.TCS_ERR_CMD_BAD_TRANSMIT_TYPE),
        TCS_ERR_CRC(22, 3, R.string.TCS_ERR_CRC),
        TCS_ERR_DEVICE_EXISTS(23, 2, R.string.TCS_ERR_DEVICE_EXISTS),
        TCS_ERR_BAD_DEVICE(24, 3,R.string.TCS_ERR_BAD_DEVICE),
        TCS_ERR_DEVICE_NULL(25, 2,R.string.TCS_ERR_DEVICE_NULL),
        TCS_ERR_DEVICE_UNKNOWN(26, 2,R.string.TCS_ERR_DEVICE_UNKNOWN),
        TCS_ERR_DEVICES_MAX(27, 2,R.string.TCS_ERR_DEVICES_MAX),
        TCS_ERR_DEVICE_PASSWD(28, 3, R.string.TCS_ERR_DEVICE_PASSWD),
        TCS_ERR_DEVICE_BAD_PROTOCOL_VERSION(29, 2,R.string.TCS_ERR_DEVICE_BAD_PROTOCOL_VERSION),


        TCS_ERR_TRAIN_UNKNOWN(30, 3, R.string.TCS_ERR_TRAIN_UNKNOWN),
        TCS_ERR_TRAIN_MAX(31, 3,R.string.TCS_ERR_TRAIN_MAX),
        TCS_ERR_TRAIN_ADDRESS(32, 3,R.string.TCS_ERR_TRAIN_ADDRESS),
        TCS_ERR_TRAIN_NAME(33, 3,R.string.TCS_ERR_TRAIN_NAME),
        TCS_ERR_TRAIN_EXIST(34, 3,R.string.TCS_ERR_TRAIN_EXIST),
        TCS_ERR_TRAIN_CONNECTED(35, 3,R.string.TCS_ERR_TRAIN_CONNECTED),

        TCS_ERR_ACC_UNKNOWN(36, 3,R.string.TCS_ERR_ACC_UNKNOWN),
        TCS_ERR_ACC_MAX(37, 3,R.string.TCS_ERR_ACC_MAX),
        TCS_ERR_ACC_NAME(38, 3,R.string.TCS_ERR_ACC_NAME),
        TCS_ERR_ACC_EXIST(39, 3,R.string.TCS_ERR_ACC_EXIST),

        TCS_ERR_BAD_SW(40, 3, R.string.TCS_ERR_BAD_SW),
        TCS_ERR_SDCARD_INIT(41, 3,R.string.TCS_ERR_SDCARD_INIT),
        TCS_ERR_SDCARD_MOUNT(42, 3,R.string.TCS_ERR_SDCARD_MOUNT),
        TCS_ERR_SDCARD_NOT_PRESENT(43, 3,R.string.TCS_ERR_SDCARD_NOT_PRESENT),
        TCS_ERR_SDCARD_OPEN(44, 3,R.string.TCS_ERR_SDCARD_OPEN),
        TCS_ERR_SDCARD_WRITE(45, 3,R.string.TCS_ERR_SDCARD_WRITE),
        TCS_ERR_SDCARD_READ(46, 3,R.string.TCS_ERR_SDCARD_READ),
        TCS_ERR_SDCARD_DELETE(47, 3,R.string.TCS_ERR_SDCARD_DELETE),
        TCS_ERR_SDCARD_NEWDIR(48, 3,R.string.TCS_ERR_SDCARD_NEWDIR),
        TCS_ERR_SDCARD_DIR_OPEN(49, 3,R.string.TCS_ERR_SDCARD_DIR_OPEN),
        TCS_ERR_SDCARD_CLOSE(50, 3,R.string.TCS_ERR_SDCARD_CLOSE),
        TCS_ERR_FS_NO_DIR(51, 3,R.string.TCS_ERR_FS_NO_DIR),

        TCS_ERR_DCC_FTM(52, 3, R.string.TCS_ERR_DCC_FTM),
        TCS_ERR_DCC_DMA(53, 3, R.string.TCS_ERR_DCC_DMA),
        TCS_ERR_DCC_BUFFER(54, 3, R.string.TCS_ERR_DCC_BUFFER),

        TCS_ERR_TRAIN_SPEED(55, 3, R.string.TCS_ERR_TRAIN_SPEED),

        TCS_ERR_FLASH_INIT(56, 3, R.string.TCS_ERR_FLASH_INIT),
        TCS_ERR_FLASH_WRITE(57, 3, R.string.TCS_ERR_FLASH_WRITE),
        TCS_ERR_FWUPDATE_BAD_LENGTH(58, 1,R.string.TCS_ERR_FWUPDATE_BAD_LENGTH),
        TCS_ERR_FWUPDATE_CRC(59, 1,R.string.TCS_ERR_FWUPDATE_CRC),
        TCS_ERR_FLASH_SWAP(60, 1,R.string.TCS_ERR_FLASH_SWAP),
        TCS_ERR_FLASH_SWAP_INIT(61, 3,R.string.TCS_ERR_FLASH_SWAP_INIT),

        TCS_ERR_RS485_INIT(62, 3, R.string.TCS_ERR_RS485_INIT),
        TCS_ERR_RS485_READ(63, 3, R.string.TCS_ERR_RS485_READ),
        TCS_ERR_RS485_WRITE(64, 3, R.string.TCS_ERR_RS485_WRITE),
        TCS_ERR_RS485_BUSY(65, 3, R.string.TCS_ERR_RS485_BUSY),
        TCS_ERR_XPRESSNET(66, 3, R.string.TCS_ERR_XPRESSNET),
        TCS_ERR_XPRESSNET_CRC(67, 3, R.string.TCS_ERR_XPRESSNET_CRC),
        TCS_ERR_XPRESSNET_BAD_PACKET_TYPE(68, 3,R.string.TCS_ERR_XPRESSNET_BAD_PACKET_TYPE),

        TCS_ERR_CFG_BAD_LINE(70, 3, R.string.TCS_ERR_CFG_BAD_LINE),
        TCS_ERR_CFG_LINE_COMMENT(71, 3, R.string.TCS_ERR_CFG_LINE_COMMENT),
        TCS_ERR_CFG_LOAD_FAILED(72, 3, R.string.TCS_ERR_CFG_LOAD_FAILED),
        TCS_ERR_CFG_LOAD_BAD_TYPE(73, 3, R.string.TCS_ERR_CFG_LOAD_BAD_TYPE),

        TCS_ERR_LOCKED(74, 3, R.string.TCS_ERR_LOCKED),
        TCS_ERR_WAIT(75, 3, R.string.TCS_ERR_WAIT),
        TCS_ERR_TIMEOUT(76, 3, R.string.TCS_ERR_TIMEOUT),

        TCS_ERR_DCC_POWER_BAD_VOLTAGE(80, 3,R.string.TCS_ERR_DCC_POWER_BAD_VOLTAGE),

        TCS_ERR_I2C(85, 3, R.string.TCS_ERR_I2C),
        TCS_ERR_NFC(86, 3, R.string.TCS_ERR_NFC),

        TCS_ERR_DEVICE_PENDING(90, 3,R.string.TCS_ERR_DEVICE_PENDING),
        TCS_ERR_DEVICE_DISCONNECTED(91, 2,R.string.TCS_ERR_DEVICE_DISCONNECTED),


        TCS_ERR_WIFI(250, 3, R.string.TCS_ERR_WIFI),
        TCS_ERR_SEC(253, 3, R.string.TCS_ERR_SEC),
        TCS_ERR_NOTSUPP(254, 3, R.string.TCS_ERR_NOTSUPP),
        TCS_ERR_FAIL(255, 3, R.string.TCS_ERR_FAIL),

        APP_ERR_CONNECTION(1001, 2, R.string.APP_ERR_CONNECTION),
        APP_ERR_TRAIN_MAX(1002, 3, R.string.APP_ERR_TRAIN_MAX),
        APP_ERR_NFC_NOTSUPP(1003, 3, R.string.APP_ERR_NFC_NOTSUPP),
        APP_ERR_PHOTO_DISABLED(1004, 3,R.string.APP_ERR_PHOTO_DISABLED),
        APP_ERR_TOO_LOW_VERSION(1005, 3,R.string.APP_ERR_TOO_LOW_VERSION),
        APP_ERR_NOTSUPP(1006, 3, R.string.APP_ERR_NOTSUPP),
        APP_ERR_TOO_LOW_TCS_VERSION(1007, 3,R.string.APP_ERR_TOO_LOW_TCS_VERSION),

        APP_ERR_NOSPEC(2000, 3,R.string.APP_ERR_NOSPEC);

        private int code;
        private int messageResId;
        private int level;
        /**
         * Parameter order is code, level, resource, which differs from the field order above; new
         * constants must follow the parameter order.
         */
        ErrorCode(int ecode, int plevel, int mId)
        {
            code = ecode;
            level = plevel;
            messageResId = mId;
        }

        /**
         * The cast keeps only the low 8 bits, so codes above 127 come out negative: 255 gives -1,
         * 250 gives -6, and 1001 (233 after masking) gives -23.
         */
        public byte getCodeByte()
        {
            return (byte)code;
        }


        public int getLevel()
        {
            return level;
        }

        public int getCode()
        {
            return code;
        }

        public int getMessageResId()
        {
            return messageResId;
        }
    }

    /**
     * Linear scan over all constants that also stores the result in currentError. It never returns
     * null: an unmatched value such as 69 or -1 resolves to APP_ERR_NOSPEC.
     */
    private ErrorCode findErrorByCode(int errorCodeInt)
    {
        for(ErrorCode errCode: ErrorCode.values())
        {
            if(errCode.getCode() == errorCodeInt)
            {
                currentError = errCode;
                return errCode;
            }
        }
        currentError = ErrorCode.APP_ERR_NOSPEC;
        return ErrorCode.APP_ERR_NOSPEC;
    }

    /**
     * The new screen gets only the resolved code, not the raw int, so an unknown 69 arrives there
     * as 2000.
     */
    public void showErrorByCode(int errorCodeInt)
    {
        ErrorCode ec = findErrorByCode(errorCodeInt);
        if(currentError == null)
            return;

        if(getCurrentActivity() == null)
            return;

        // Level 1 is dropped, which covers TCS_OK, TCS_ERR_MULTI, TCS_ERR_NOBUF and the three
        // level-1 firmware and flash codes.
        if(currentError.getLevel() == 1)
            return;

        // The intent is built and started from the registered activity's base context rather than
        // from this instance, which is why it works even when this instance was never shown.
        Intent intent = new Intent(getCurrentActivity().getBaseContext(), ActivityError.class);
        Bundle b = new Bundle();
        b.putInt("error", ec.getCode());
        intent.putExtras(b);
        // The base context of an activity is not itself an activity, and Android requires a
        // new-task flag to start an activity from such a context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getCurrentActivity().getBaseContext().startActivity(intent);
    }

    /**
     * Skips the lookup. ec must not be null once an activity is registered, because getLevel is
     * then called on it.
     */
    public void showError(ErrorCode ec)
    {
        currentError = ec;

        if(getCurrentActivity() == null)
            return;

        //show only critical and not critical
        if(currentError.getLevel() == 1)
            return;

        Intent intent = new Intent(getCurrentActivity().getBaseContext(), ActivityError.class);
        Bundle b = new Bundle();
        b.putInt("error", ec.getCode());
        intent.putExtras(b);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getCurrentActivity().getBaseContext().startActivity(intent);
    }

    /**
     * Builds the text shown on the screen. It returns "ERROR" when no activity is registered.
     * Otherwise it falls back to the generic message only when the resource id is 0 or its string
     * is empty, giving for example the generic text followed by " \n(ID: 22)".
     */
    private String getErrorMessage()
    {
        String message = new String();
        int errIdMessage = 0;
        if(currentError != null)
            errIdMessage = currentError.getMessageResId();

        if(getCurrentActivity() == null)
            return "ERROR";

        if(errIdMessage != 0)
            message = getCurrentActivity().getBaseContext().getString(errIdMessage);

        if(message == null || message.isEmpty())
            message = getCurrentActivity().getBaseContext().getString(R.string.APP_ERR_NOSPEC) + " \n(ID: " + Integer.toString(currentError.getCode()) + ")";

        return message;
    }

    public static void setCurrentActivity(Activity activity)
    {
        currentActivity = activity;
    }

    /**
     * Marks the app busy, closes this screen and ends the whole process, so back never returns to
     * the screen that raised the error.
     */
    @Override
    public void onBackPressed() {
        AppState.setBusy(true);
        finish();
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_error);

        // Keeps a dialog-styled window from closing on an outside tap, so the button is the only
        // way out besides back.
        setFinishOnTouchOutside(false);

        TextView errMessage = (TextView) findViewById(R.id.textErrorT);
        final Button okNoCriticalBut = (Button) findViewById(R.id.btnOk);

        // The value -1 is kept only when there are no extras, and it resolves to APP_ERR_NOSPEC.
        // If extras exist but lack "error", getInt returns 0, which is TCS_OK.
        int code = -1;
        Bundle b = getIntent().getExtras();
        if(b != null)
        {
            code = b.getInt("error");
        }
        findErrorByCode(code);
        if(currentError != null)
        {
            errMessage.setText(getErrorMessage());
            // A level 1 code that reaches this screen through the extra keeps the button text from
            // the layout.
            if(currentError.getLevel() == 3)
            {
                okNoCriticalBut.setText(getString(R.string.textErrorOkNoCritical));
            }
            else  if(currentError.getLevel() == 2)
            {
                okNoCriticalBut.setText(getString(R.string.textErrorOkCritical));
            }
        }
        okNoCriticalBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only level 3 simply closes the screen. Any other level asks AppSettings to
                // restart to the devices screen, using ActivityWait's current activity, and then
                // ends the process.
                if(currentError.getLevel() == 3) {
                    finish();
                }
                else {
                    new AppSettings(getBaseContext()).restartToDevices(ActivityWait.getCurrentActivity());
                    finish();
                    System.exit(0);
                }
            }
        });
    }

    /**
     * The shared activity reference is the screen that reports errors, not this one, so it is
     * cleared only if it is this screen. Later errors and a recreated screen still find it.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (currentActivity == this)
            currentActivity = null;
    }
}
