/*
 * Collects a WiFi SSID and password and hands them to ActivityNfc under the action "WriteWiFiNFC",
 * as the extras WiFiSSID and WiFiPass. Cancel finishes this screen, while OK starts ActivityNfc on
 * top of it.
 */
package com.tcs.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityWiFiNfc extends  AppCompatActivity {
    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_wifi_nfc);

        activity = this;

        // Registers this screen as ActivityError's current activity while it is shown.
        ActivityError.setCurrentActivity(this);

        EditText txtSSID = (EditText) findViewById(R.id.txtSSID);
        EditText txtPass = (EditText) findViewById(R.id.txtPass);
        final Button btnOk = (Button) findViewById(R.id.btnOk);
        Button btnCanc = (Button) findViewById(R.id.btnCanc);

        btnCanc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The fields are read at click time, so any edits up to the tap are sent, and
                // empty fields pass as empty strings.
                String ssid = txtSSID.getText().toString();
                String password = txtPass.getText().toString();

                Intent intent = new Intent(activity.getBaseContext(), ActivityNfc.class);
                intent.setAction("WriteWiFiNFC");
                intent.putExtra("WiFiSSID", ssid);
                intent.putExtra("WiFiPass", password);
                // This screen is not finished here, so returning from ActivityNfc shows the form
                // again with its entries.
                activity.startActivity(intent);
            }

        });
    }

}
