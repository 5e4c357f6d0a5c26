package com.tcs.app;

import app.core.TcsManager;
import app.core.Device;
import app.core.LocoCommander;
import app.ui.AppSettings;
import app.ui.HelpPopup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lets the user pick the WiFi mode of the selected device (access point, client, disabled or
 * default) and sends the matching settings through a LocoCommander. The open instance is kept in
 * currentActivity, which static helpers and callbacks use to reach the UI thread.
 */
public class ActivityWifiCfg extends androidx.appcompat.app.AppCompatActivity
{
  // Handle to the wifi setup activity.
  @SuppressLint("StaticFieldLeak")
  static Activity currentActivity;
  // List of permissions to request, to scan for WiFi networks.
  private static final String[] wifiPermissions =  {
      "android.permission.CHANGE_WIFI_STATE",
      "android.permission.ACCESS_COARSE_LOCATION",
      "android.permission.ACCESS_FINE_LOCATION"
  };
  // WiFi manager to read the current connection.
  private WifiManager wifiManager;
  // Tools and settings persistence object.
  AppSettings uiHelper;
  // Adapter to fill in the SSID list.
  private ArrayAdapter<String> ssidAdapter;
  // Spinner to select the SSID to connect to.
  private Spinner ssidSpinner;
  // Command helper to send the SSID and password to the remote device.
  private LocoCommander wifiSetup;

  // List of discovered SSIDs
  private final List<String> ssidList = new ArrayList<>();
  // Wait icon to show during setup.
  private ProgressBar progressWait = null;
  // Row showing an error message.
  TableRow errorRow = null;
  // The radio group to select the WiFi mode.
  RadioGroup modeGroup = null;
  // The refresh icon button, which rescans networks.
  private Button refreshButton = null;
  // The row where the user selects the SSID.
  private TableRow ssidRow = null;
  // The row where the user enters the password.
  private TableRow passwordRow = null;
  // The connection graphics.
  private ImageView modeImage = null;
  // The QR code button
  private Button qrButton = null;

  // Helper to manage the WiFi scanning.
  private WifiController scanner = null;
  // Name of the selected WiFi SSID to connect to, if in client mode.
  private String selectedSsid = "";
  // Password of the selected WiFi SSID to connect to, if in client mode.
  String password = "";
  // Timer to delay the WiFi scan.
  private Timer scanTimer = null;
  // Timer task to start WiFi scan.
  TimerTask scanTask = new TimerTask()
  {
    // This runs on the Timer thread, so the scan, which changes the SSID list, is posted to the UI
    // thread. Clearing scanTimer lets onStart schedule again. A TimerTask can be scheduled only
    // once, so every later schedule of this same instance throws IllegalStateException.
    @Override
    public void run()
    {
      runOnUiThread(() -> scanWifiNetworks());
      scanTimer = null;
    }
  };

  /**
   * Registers the listener notified of the discovered network SSIDs.
   * @param ssid The SSID of the current connection, preselected when found.
   */
  private void listenForNetworks(final String ssid)
  {
    // Without a scanner no listener is set, and the SSID list keeps only what onCreate put in it.
    if(scanner == null)
      return;
    scanner.setScanListener(new WifiController.ScanListener()
    {
      @Override
      public void onNetworkFound(String foundSsid,String capabilities,List<ScanResult.InformationElement> elements)
      {
        // Scan callbacks may arrive off the UI thread, so the list and views are changed only
        // inside runOnUiThread.
        currentActivity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            // Duplicate and empty SSIDs are not listed, but they still end the wait state like a
            // new entry does.
            if(ssidList.contains(foundSsid) || foundSsid.isEmpty())
            {
              progressWait.setVisibility(View.GONE);
              refreshButton.setVisibility(View.VISIBLE);
              return;
            }

            ssidList.add(foundSsid);
            // The connected network is preselected only while nothing is selected yet. getPosition
            // searches ssidList directly, so the entry added above is found before the adapter is
            // notified.
            if(foundSsid.equals(ssid) && ssidSpinner.getSelectedItem() == null)
            {
              int idx = ssidAdapter.getPosition(foundSsid);
              if(idx >= 0)
                ssidSpinner.setSelection(idx);
            }
            ssidAdapter.notifyDataSetChanged();
            progressWait.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
          }
        });
      }

      @Override
      public void onScanComplete()
      {
        currentActivity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            progressWait.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
          }
        });
      }

      @Override
      public void onScanStopped()
      {
        // This changes the view directly, so it must be called on the UI thread.
        progressWait.setVisibility(View.GONE);
      }
    });
  }

  /**
   * Enables or disables the contents of the specified view, recursively.
   */
  final void setViewEnabled(View view, boolean enabled)
  {
    // Disabling a ViewGroup does not disable its children, so every descendant is visited.
    view.setEnabled(enabled);
    if (view instanceof ViewGroup)
    {
      ViewGroup group = (ViewGroup)view;
      for (int i = 0; i < group.getChildCount(); i++)
        setViewEnabled(group.getChildAt(i), enabled);
    }
  }

  /**
   * Closes the current WiFi setup window.
   */
  public static void finishCurrent()
  {
    // No-op when no setup window is open.
    if(currentActivity == null)
      return;
    currentActivity.finish();
  }

  /**
   * Asynchronously fills in the access point settings.
   */
  public static void fillCredentialsAsync(String ssid, String password)
  {
    // Safe to call from any thread. The values are dropped when no setup window is open.
    // fillCredentials takes the password first and the SSID second.
    if(currentActivity == null)
      return;

    currentActivity.runOnUiThread(() -> fillCredentials(password, ssid));
  }

  /**
   * Sets the text in the password edit.
   */
  private static void fillCredentials(String password, String ssid)
  {
    // Fill in the password text edit.
    EditText txtPassword = currentActivity.findViewById(R.id.txtWifiPassword);
    if(txtPassword != null)
      txtPassword.setText(password);

    // Now fill the SSID name in the list.
    Spinner list = currentActivity.findViewById(R.id.wifiSSID);
    if(list == null)
      return;
    // The spinner's adapter is the ArrayAdapter<String> installed in onCreate.
    ArrayAdapter<String> adapter = (ArrayAdapter<String>)list.getAdapter();
    if(adapter == null)
      return;
    // An SSID not found by the scan is appended, so that it can still be selected.
    int idx = adapter.getPosition(ssid);
    if(idx < 0)
    {
      adapter.add(ssid);
      idx = adapter.getPosition(ssid);
    }
    if(idx >= 0)
      list.setSelection(idx);
  }

  /**
   * Updated the graphics according to the selected mode.
   * @param checkedId The ID of the selected option.
   */
  private void updateModeView(int checkedId)
  {
    // Only client mode shows the SSID picker and the QR button. AP mode asks for a password only.
    // Disabled and default show no input rows.
    if(checkedId == R.id.wifi_mode_ap)
    {
      ssidRow.setVisibility(View.GONE);
      passwordRow.setVisibility(View.VISIBLE);
      modeImage.setImageDrawable(getDrawable(R.drawable.ic_connection_wifi_ap));
      modeImage.setVisibility(View.VISIBLE);
      qrButton.setVisibility(View.GONE);
    }
    else if(checkedId == R.id.wifi_mode_client)
    {
      ssidRow.setVisibility(View.VISIBLE);
      passwordRow.setVisibility(View.VISIBLE);
      modeImage.setImageDrawable(getDrawable(R.drawable.ic_connection_wifi_client));
      modeImage.setVisibility(View.VISIBLE);
      qrButton.setVisibility(View.VISIBLE);
    }
    else if(checkedId == R.id.wifi_mode_disable)
    {
      ssidRow.setVisibility(View.GONE);
      passwordRow.setVisibility(View.GONE);
      modeImage.setVisibility(View.GONE);
      modeImage.setImageDrawable(getDrawable(R.drawable.ic_connection_wifi_disabled));
      modeImage.setVisibility(View.VISIBLE);
      qrButton.setVisibility(View.GONE);
    }
    else if(checkedId == R.id.wifi_mode_default)
    {
      ssidRow.setVisibility(View.GONE);
      passwordRow.setVisibility(View.GONE);
      modeImage.setImageDrawable(getDrawable(R.drawable.ic_connection_wifi_ap));
      modeImage.setVisibility(View.VISIBLE);
      qrButton.setVisibility(View.GONE);
    }
  }

  /**
   * Launches a network scan.
   */
  private void scanWifiNetworks()
  {
    // When permissions are missing they are requested and nothing is scanned. The scan is retried
    // from onRequestPermissionsResult with request code 1.
    if(checkPermissions(wifiPermissions, 1) == false)
      return;

    // This also removes the "-----" placeholder.
    ssidList.clear();
    ssidAdapter.notifyDataSetChanged();

    boolean result = scanner.startScan();
    Log.i("WifScanner", "scanWifiNetworks " + result);
  }

  /**
   * Evaluates if all of the permissions in the list are granted.
   * If this is not the case, requests the missing ones from the system.
   * @return Whether all of the permissions in the list are already granted.
   */
  private boolean checkPermissions(String[] permissions, int requestCode)
  {
    // The missing permissions are copied into an array of exact size. For example, 3 requested
    // with 2 denied gives finalArr of length 2.
    int counter = 0;
    boolean result = true;
    String[] denied = new String[permissions.length];

    for(int i = 0; i < permissions.length; i++)
    {
      if(checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED)
        continue;
      denied[counter++] = permissions[i];
      result = false;
    }

    String[] finalArr = new String[counter];
    for(int i = 0; i < counter; i++)
      finalArr[i] = denied[i];

    // Only the missing permissions are requested. The answer arrives later in
    // onRequestPermissionsResult.
    if(result == false)
      requestPermissions(finalArr, requestCode);

    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // requestWindowFeature must come before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_wifi_cfg);
    setFinishOnTouchOutside(false);

    wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    // getSSID wraps a UTF-8 name in double quotes. Stripping them lets it match the names reported
    // by the scan.
    String ssid = wifiInfo.getSSID().replaceAll("\"", "");

    scanner = new WifiController(this);
    scanner.enableWifi();

    // This must be set before listenForNetworks and before any LocoCommander callback, because
    // both post through currentActivity.
    currentActivity = this;

    uiHelper = new AppSettings(this);

    LinearLayout mainView = findViewById(R.id.mainView);
    EditText txtPassword = findViewById(R.id.txtWifiPassword);

    TextView status = findViewById(R.id.wifiError);
    TextView textApMode = findViewById(R.id.textWiFiCfgApModeText);
    ProgressBar waitIcon = findViewById(R.id.progressWifiWait);
    ssidRow = findViewById(R.id.rowWiFiSSID);
    passwordRow = findViewById(R.id.rowWiFiPass);
    Button btnHelp = findViewById(R.id.btnHelp);
    Button btnLater = findViewById(R.id.btnLater);
    final Button btnSet = findViewById(R.id.btnSet);
    Button btnRestart = findViewById(R.id.btnRestart);
    refreshButton = findViewById(R.id.btnWifiRefresh);
    progressWait = findViewById(R.id.progressWait);
    modeGroup = findViewById(R.id.wifi_mode);
    modeImage = findViewById(R.id.imgMode);
    qrButton = findViewById(R.id.btnWiFiQr);
    errorRow = findViewById(R.id.tableRowError);
    this.errorRow.setVisibility(View.GONE);


    // Check whether the user has been redirected here through the settings button.
    boolean redirected = false;
    Bundle extras = getIntent().getExtras();
    // A "settings" extra of 1 means the window was opened from the settings button, so Later turns
    // into Cancel.
    if (extras != null)
      redirected = extras.getInt("settings") == 1;
    if(redirected)
      btnLater.setText(getString(R.string.btnCancel));

    modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId)
      {
        updateModeView(checkedId);
      }
    });

    // Set the selected radio button.
    int sel = R.id.wifi_mode_disable;
    // A WiFi device starts in AP mode and a device with a WiFi address starts in client mode.
    // Anything else, including no device, starts in disabled mode.
    Device dev = TcsManager.getSelectedDevice();
    if(dev != null && dev.isWifi())
      sel = R.id.wifi_mode_ap;
    else if(dev != null && dev.hasWifiAddress())
      sel = R.id.wifi_mode_client;
    modeGroup.check(sel);
    // check() fires the listener only when the checked ID changes, so the view is updated
    // explicitly.
    updateModeView(sel);

    // Show the additional message, if the WiFi access point requires password.
    if(dev == null || !dev.isWifi() || !dev.isSecure())
      textApMode.setVisibility(View.GONE);
    else
      textApMode.setVisibility(View.VISIBLE);

    wifiSetup = new LocoCommander();
    wifiSetup.setListener(new SetupCallback(ActivityWifiCfg.this, waitIcon, btnLater, btnSet, btnRestart, mainView, status));

    ssidSpinner = findViewById(R.id.wifiSSID);
    // The adapter is backed by ssidList itself, so list changes show once notifyDataSetChanged is
    // called.
    ssidAdapter = new ArrayAdapter<String>(this, R.layout.default_spinner_item, ssidList);
    ssidList.clear();
    // Placeholder shown until the first scan result arrives.
    ssidList.add("-----");
    ssidSpinner.setAdapter(ssidAdapter);

    ssidSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent,View view,int position,long id)
      {
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent)
      {
      }
    });

    // Set the event handler for the topbar buttons.
    btnRestart.setOnClickListener(new View.OnClickListener()
    {
      /**
       * Restarts the app.
       */
      private void restart()
      {
        AppSettings uiHelper = new AppSettings(getBaseContext());
        uiHelper.restartToDevices(ActivityWait.getCurrentActivity());
      }

      @Override
      public void onClick(View view)
      {
        // Close the connection to the device.
        TcsManager.getSession().disconnect();

        // Schedule the app restart after a short delay.
        new Handler().postDelayed(() -> restart(), 500);
      }
    });
    btnHelp.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Show the help in a popup window.
        new HelpPopup(currentActivity, getString(R.string.textWiFiCfgText), view,  Gravity.TOP);
      }
    });
    btnLater.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        ActivityWifiCfg.this.finish();
      }
    });
    btnSet.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // The password is read for every mode. AP mode requires one, while client mode allows it
        // to be empty.
        password = txtPassword.getText().toString();
        if(modeGroup.getCheckedRadioButtonId() == R.id.wifi_mode_ap)
        {
          // In AP mode the SSID is not editable, and only the password is sent.
          selectedSsid = TcsManager.wifiSsid;

          if(password == null || password.isEmpty())
          {
            status.setText(getString(R.string.wifiErrorEmptyPass));
            // Show the error message.
            errorRow.setVisibility(View.VISIBLE);
            return;
          }
          // At least 8 characters, the minimum length of a WPA2 passphrase.
          if(password.length() < 8)
          {
            status.setText(getString(R.string.wifiErrorPassLess8));
            // Show the error message.
            errorRow.setVisibility(View.VISIBLE);
            return;
          }

          // A negative result ends here, so the view stays enabled and no wait icon is shown.
          if(wifiSetup.sendApPassword(password) < 0)
            return;
        }
        else if(modeGroup.getCheckedRadioButtonId() == R.id.wifi_mode_client)
        {
          // With no spinner selection the click is ignored without a message.
          if(ssidSpinner == null || ssidSpinner.getSelectedItem() == null)
            return;
          selectedSsid = ssidSpinner.getSelectedItem().toString();


          if(selectedSsid == null || selectedSsid.isEmpty())
          {
            status.setText(getString(R.string.wifiErrorEmptySSID));
            // Show the error message.
            errorRow.setVisibility(View.VISIBLE);
            return;
          }
          // An empty password passes, "abc" is rejected, and "abcdefgh" passes.
          if(password != null && !password.isEmpty() && password.length() < 8)
          {
            status.setText(getString(R.string.wifiErrorPassLess8));
            // Show the error message.
            errorRow.setVisibility(View.VISIBLE);
            return;
          }

          if(wifiSetup.sendClientLogin(selectedSsid, password) < 0)
            return;
        }
        else if(modeGroup.getCheckedRadioButtonId() == R.id.wifi_mode_disable)
        {
          // Disabled mode sends no credentials, only sendWifiOff.
          wifiSetup.sendWifiOff();
        }
        else if(modeGroup.getCheckedRadioButtonId() == R.id.wifi_mode_default)
        {
          // Default mode restores the stored SSID and password, then calls sendWifiDefault.
          selectedSsid = TcsManager.wifiSsid;
          password = TcsManager.wifiPassword;
          wifiSetup.sendWifiDefault();
        }
        else
          return;

        // Show the wait Icon.
        waitIcon.setVisibility(View.VISIBLE);
        // Disable the view.
        setViewEnabled(mainView, false);
      }
    });


    // Apply the refresh icon style for network scan.
    AppSettings uiHelper = new AppSettings(this);
    // setCompoundDrawables needs explicit bounds. The icon is 30dp square, placed 5dp from the
    // left edge.
    int size = (int)uiHelper.dpToPx(30);
    int margin = (int)uiHelper.dpToPx(5);
    Drawable icon = androidx.core.content.ContextCompat.getDrawable(currentActivity, R.drawable.refresh);
    icon.setBounds(margin, 0, size + margin, size);
    refreshButton.setCompoundDrawables(icon, null, null, null);


    refreshButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Refresh stays hidden during the scan. The listener shows it again on the first result or
        // when the scan completes.
        refreshButton.setVisibility(View.GONE);
        progressWait.setVisibility(View.VISIBLE);
        ssidList.clear();
        ssidAdapter.notifyDataSetChanged();

        scanWifiNetworks();
      }
    });


    // Apply the QR code icon style for network scan.
    icon = androidx.core.content.ContextCompat.getDrawable(currentActivity, R.drawable.qr_icon);
    icon.setBounds(margin, 0, size + margin, size);
    qrButton.setCompoundDrawables(icon, null, null, null);
    qrButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Open the QR Code activity.
        Intent switchActivityIntent = new Intent(getBaseContext(), ActivityQrCode.class);
        startActivity(switchActivityIntent);
      }
    });

    // Registered after all views are assigned, because the callbacks use them. The current SSID is
    // used for preselection.
    listenForNetworks(ssid);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // After this the static helpers do nothing. The scan is cancelled so no results arrive for
    // this window.
    currentActivity = null;

    if(scanner != null)
      scanner.cancelScan();
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    if(scanTimer == null)
    {
      scanTimer = new Timer();
      try
      {
        // Delays the first scan by 1 s. The catch covers a failed schedule, including rescheduling
        // scanTask, and leaves no scan pending.
        scanTimer.schedule(scanTask, 1000);
      }
      catch(Exception e)
      {
        scanTimer = null;
      }
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // No delayed scan runs while the window is paused.
    if(scanTimer != null)
    {
      scanTimer.cancel();
      scanTimer = null;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResult);

    // The scan is retried only if every returned permission is one of wifiPermissions and was
    // granted. An empty permissions array leaves result true.
    if (requestCode == 1)
    {
      boolean result = true;
      for (int i = 0; i < permissions.length; i++)
      {
        boolean found = false;
        for (int j = 0; j < wifiPermissions.length; j++)
          if (permissions[i].equals(wifiPermissions[j]) && grantResult[i] == PackageManager.PERMISSION_GRANTED)
            found = true;
        if (found == false)
          result = false;
      }
      if (result)
        scanWifiNetworks();
    }
  }

  /**
   * Class to notify setup events to the UI-thread.
   */
  static class SetupCallback implements LocoCommander.CommandListener
  {
    // The activity currently running.
    final ActivityWifiCfg activity;
    // The wait bar
    final ProgressBar progressBar;
    // Later button.
    final Button laterButton;
    // Set button.
    final Button setButton;
    // Restart button.
    final Button restartButton;
    // The panel containing the main controls.
    final LinearLayout layout;
    // The message panel.
    final TextView statusView;

    SetupCallback(ActivityWifiCfg activity, ProgressBar progressBar, Button laterButton, Button setButton, Button restartButton, LinearLayout layout, TextView statusView)
    {
      this.activity = activity;
      this.progressBar = progressBar;
      this.laterButton = laterButton;
      this.setButton = setButton;
      this.restartButton = restartButton;
      this.layout = layout;
      this.statusView = statusView;
    }

    /**
     * Hides the wait icon and shows the setup done message.
     */
    private void showSetupDone(ProgressBar progressBar, Button laterButton, Button setButton, Button restartButton, LinearLayout layout, TextView statusView)
    {
      // In AP mode the new password is stored as the description of the device's network node, and
      // the node list is saved. If getMode returns null, the password goes to a fresh node that is
      // not part of that list.
      Device dev = TcsManager.getSelectedDevice();
      if(activity.modeGroup.getCheckedRadioButtonId() == R.id.wifi_mode_ap && dev != null)
      {
        TcsManager.NetworkNode net = dev.getMode();
        if(net == null)
          net = new TcsManager.NetworkNode();
        net.description = activity.password;
        activity.uiHelper.saveWifiList(TcsManager.getNodes());
      }

      // After success only Restart remains. The error row is reused for the success message, in
      // white.
      progressBar.setVisibility(View.GONE);
      laterButton.setVisibility(View.GONE);
      setButton.setVisibility(View.GONE);
      restartButton.setVisibility(View.VISIBLE);
      activity.setViewEnabled(layout, true);
      statusView.setText(activity.getString(R.string.wifiChangeDone));
      statusView.setTextColor(Color.WHITE);
      activity.errorRow.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess()
    {
      // The callback may arrive off the UI thread. It is posted through this callback's own
      // activity, which stays set after the setup window is destroyed.
      activity.runOnUiThread(() -> showSetupDone(progressBar, laterButton, setButton, restartButton, layout, statusView));
    }

    @Override
    public void onError(byte errCode)
    {
      // Every error code shows the same message.
      activity.runOnUiThread(new ErrorRunnable(this));
    }

    /**
     * Displays the Error message.
     */
    static class ErrorRunnable implements Runnable
    {
      final SetupCallback callback;

      ErrorRunnable(SetupCallback callback)
      {
        this.callback = callback;
      }

      /**
       * Runs on the UI thread. It re-enables the controls so the user can retry, and shows the remote
       * error.
       */
      @Override
      public void run()
      {
        callback.progressBar.setVisibility(View.GONE);
        callback.activity.setViewEnabled(callback.layout, true);
        callback.statusView.setText(callback.activity.getString(R.string.wifiErrorRemote));
        callback.activity.errorRow.setVisibility(View.VISIBLE);
      }
    }
  }
}
