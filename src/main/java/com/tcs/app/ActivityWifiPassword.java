package com.tcs.app;

import app.core.TcsManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

/**
 * Asks for the password of the network passed as "ssid" and "mac" in the intent. The credentials
 * are then handed to the WiFi scanner of the devices screen for connecting.
 */
public class ActivityWifiPassword extends androidx.appcompat.app.AppCompatActivity
{
  // Indicates whether the activity is shown.
  private static boolean visible;
  // Stores a reference to the activity.
  private Activity activity;
  // The credentials of the selected wifi.
  TcsManager.NetworkNode credentials = new TcsManager.NetworkNode();

  /**
   * Call to check if the Wi-Fi password activity is shown.
   */
  public static boolean isVisible()
  {
    return visible;
  }

  /**
   * Called on activity creation.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_wifi_password);

    activity = this;
    Intent currentIntent = getIntent();

    // A missing extra leaves the field null. The connect button then does nothing.
    credentials.name = (String)currentIntent.getSerializableExtra("ssid");
    credentials.address = (String)currentIntent.getSerializableExtra("mac");

    final EditText passwordForm = findViewById(R.id.txtPassword);
    final ProgressBar progress = findViewById(R.id.progressWait);

    // Teach the cancel button.
    Button btnCanc = findViewById(R.id.btnPasswordCanc);
    btnCanc.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View arg0)
      {
        finish();
      }
    });

    // Teach the connect button.
    Button btnConnect = findViewById(R.id.btnConnect);
    btnConnect.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View arg0)
      {
        // Set the password value.
        credentials.description = passwordForm.getText().toString();

        // Show the wait icon.
        progress.setVisibility(View.VISIBLE);

        // Request the wi-fi scanner.
        WifiController scanner =  ActivityDevices.getInstance().getWifiScanner();
        // On either early return the wait icon stays visible and the window stays open.
        if(scanner == null)
          return;
        if(credentials.name == null || credentials.name.isEmpty())
          return;

        // Start connecting.
        scanner.connect(credentials);

        // The window closes as soon as the connection starts, without waiting for the result.
        finish();
      }
    });

    visible = true;
  }

  /**
   * Called when the activity is destroyed.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    visible = false;
  }
}
