/*
 * Shows one full-screen wait window at a time, started by static calls from whatever activity was
 * registered through setCurrentActivity. Each show call first closes any created window through
 * reset. It then stores the click listeners and dismiss callback in static fields and launches a
 * new instance with the texts as intent extras. onCreate reads those static fields to decide which
 * buttons replace the progress bar. The static waiting flag holds off new requests until reset
 * clears it, and a show call made before any current activity is set is dropped.
 */
package com.tcs.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityWait extends AppCompatActivity {
    // VARIABILI STATICHE PUBBLICHE
    public static Activity instance;

    // VARIABILI STATICHE PRIVATE
    private static boolean waiting;
    private static View.OnClickListener onButtonClick;
    private static View.OnClickListener onYesClick;
    private static View.OnClickListener onNoClick;
    /**
     * Supplies the context that launches the window; onCreate replaces it with the wait window
     * itself.
     */
    private static Activity currentActivity;
    private static WaitCallback callback;

    public enum WaitType {
        TCS_WAIT_TYPE_NULL(0),
        TCS_WAIT_TYPE_BUTTON(1),
        TCS_WAIT_TYPE_YES_NO(2),
        TCS_WAIT_TYPE_RETURN(3),
        ;

        private final int value;

        private WaitType(int value) {
            this.value = value;
        }
    }

    /**
     * When set, it runs on back press instead of finishing, so the window stays open unless the
     * callback closes it, for example through reset.
     */
    public interface WaitCallback {
        void onDismiss();
    }

    // DICHIARAZIONE DI GETTER
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    // DICHIARAZIONE METODI STATICI
    public static void reset() {
        // waiting is cleared only when a created instance exists. If a request was started but its
        // activity is not yet created, instance is still null and waiting stays true; the show
        // calls then return before this reset, so that request keeps its listeners.
        if (instance != null) {
            // Finishing and clearing waiting here is what lets the later guard in a show call
            // accept the new request.
            instance.finish();
            waiting = false;
        }

        // Listeners and callback are cleared even when no instance exists, so a listener from an
        // earlier request cannot reach the next onCreate.
        instance = null;
        onButtonClick = null;
        onYesClick = null;
        onNoClick = null;
        callback = null;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void showWaitWithButton(String Header, String Text, WaitType mode, View.OnClickListener onClick, String BtnOkLabel, WaitCallback dismissCallback) {
        // A request whose window is not yet created is left as it is.
        if (waiting && instance == null)
            return;
        reset();

        // A null current activity drops the request with waiting still false, so a later call can
        // try again.
        if (waiting || getCurrentActivity() == null)
            return;

        waiting = true;
        onButtonClick = onClick;
        callback = dismissCallback;

        // Launched from the base context, which is not an activity, so FLAG_ACTIVITY_NEW_TASK is
        // needed for startActivity to accept it.
        Intent intent = new Intent(getCurrentActivity().getBaseContext(), ActivityWait.class);
        Bundle bundle = new Bundle();
        bundle.putString("header", Header);
        bundle.putString("text", Text);
        bundle.putString("buttonText", BtnOkLabel);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getCurrentActivity().getBaseContext().startActivity(intent);
    }

    public static void showWaitReturn(String Header, String Text, WaitCallback dismissCallback) {
        // A request whose window is not yet created is left as it is.
        if (waiting && instance == null)
            return;
        reset();

        if (waiting || getCurrentActivity() == null)
            return;

        waiting = true;
        // No listener is stored, so onCreate keeps the progress bar and shows no buttons; only
        // back press, through this callback, reacts.
        callback = dismissCallback;

        Intent intent = new Intent(getCurrentActivity().getBaseContext(), ActivityWait.class);
        Bundle bundle = new Bundle();
        bundle.putString("header", Header);
        bundle.putString("text", Text);
        bundle.putBoolean("return",true);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getCurrentActivity().getBaseContext().startActivity(intent);
    }

    public static void showWaitYesNo(String Header, String Text, View.OnClickListener YesClick, String YesButton, View.OnClickListener NoClick, String BtnNoLabel, WaitCallback dismissCallback) {
        // A request whose window is not yet created is left as it is.
        if (waiting && instance == null)
            return;
        reset();

        if (waiting || getCurrentActivity() == null)
            return;

        waiting = true;
        // If either listener is null, onCreate leaves that button hidden while the other still
        // shows.
        onYesClick = YesClick;
        onNoClick = NoClick;
        callback = dismissCallback;

        Intent intent = new Intent(getCurrentActivity().getBaseContext(), ActivityWait.class);
        Bundle bundle = new Bundle();
        bundle.putString("header", Header);
        bundle.putString("text", Text);
        bundle.putString("buttonText1", YesButton);
        bundle.putString("buttonText2", BtnNoLabel);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getCurrentActivity().getBaseContext().startActivity(intent);
    }

    // INIZIO OPERAZIONI
    // BACK BUTTON
    @Override
    public void onBackPressed() {
        // With a callback set, back press does not finish the window; closing is left to the
        // callback.
        if (callback != null)
            callback.onDismiss();
        else
            this.finish();
    }

    // CREAZIONE DELL'ACTIVITY
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so reset can finish this window as soon as it exists.
        instance = this;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_wait);
        setFinishOnTouchOutside(false);

        // Later show calls are launched from this window's context.
        setCurrentActivity(this);

        TextView textWaitH = (TextView) findViewById(R.id.textWaitH);
        TextView textWaitT = (TextView) findViewById(R.id.textWaitT);
        ProgressBar progressWait = (ProgressBar) findViewById(R.id.progressWait);
        Button btnOk = (Button) findViewById(R.id.btnOk);
        Button btnYes = (Button) findViewById(R.id.btnYes);
        Button btnNo = (Button) findViewById(R.id.btnNo);
        // All three buttons start hidden and each appears only when its static listener is set;
        // any shown button also hides the progress bar. Example: showWaitYesNo sets onYesClick and
        // onNoClick, so btnYes and btnNo appear while btnOk stays gone.
        btnOk.setVisibility(View.GONE);
        btnYes.setVisibility(View.GONE);
        btnNo.setVisibility(View.GONE);

        // These empty defaults only survive when the intent carries no extras at all.
        String header = "";
        String text = "";
        String buttonText = "";
        String buttonText1 = "";
        String buttonText2 = "";

        // getString returns null for keys the request did not put, so a yes/no request leaves
        // buttonText null and a button request leaves buttonText1 and buttonText2 null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            header = extras.getString("header");
            text = extras.getString("text");
            buttonText = extras.getString("buttonText");
            buttonText1 = extras.getString("buttonText1");
            buttonText2 = extras.getString("buttonText2");
        }

        textWaitH.setText(header);
        textWaitT.setText(text);

        if (onButtonClick != null) {
            progressWait.setVisibility(View.GONE);
            btnOk.setText(buttonText);
            btnOk.setOnClickListener(onButtonClick);
            btnOk.setVisibility(View.VISIBLE);
        }

        if (onYesClick != null) {
            progressWait.setVisibility(View.GONE);
            btnYes.setText(buttonText1);
            btnYes.setOnClickListener(onYesClick);
            btnYes.setVisibility(View.VISIBLE);
        }

        if (onNoClick != null) {
            progressWait.setVisibility(View.GONE);
            btnNo.setText(buttonText2);
            btnNo.setOnClickListener(onNoClick);
            btnNo.setVisibility(View.VISIBLE);
        }
    }
}
