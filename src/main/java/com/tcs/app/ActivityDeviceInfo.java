/*
 * Shows the details of a stored command station chosen by the "TCS_position" intent extra, and
 * offers user login, guest login, removal and close. Login buttons appear only when no device is
 * selected yet and the station does not have version checking disabled, and they are disabled
 * further by the station's state and hardware version. User login on hardware below 10300 connects
 * at once with a fixed hashed key; newer hardware is stored in ActivityDevices.selectedDevice and
 * the password screen is opened. Guest login switches to guest mode and connects. Remove deletes
 * the station from both the stored settings and TcsManager's device list, while close and back
 * clear the selected device.
 */
package com.tcs.app;

import app.core.Device;
import app.core.TcsManager;
import app.core.TcsProtocol;
import app.ui.AppSettings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityDeviceInfo extends AppCompatActivity {
    private AppSettings settings = null;
    private Device commandStation = null;

    /**
     * On API 24 and later the overload with a mode flag is used with legacy mode; older versions
     * fall back to the single-argument form.
     */
    @SuppressLint("NewApi")
    public static Spanned fromHtmlCompat(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(source);
    }

    @Override
    public void onBackPressed() {
        // Back leaves with no device selected, the same as the close button.
        TcsManager.setSelectedDevice(null);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_device_info);
        Button closeButton = findViewById(R.id.btnClose);
        Button removeButton = findViewById(R.id.btnRemove);
        Button userButton = findViewById(R.id.btnLogAsUser);
        Button guestButton = findViewById(R.id.btnLogAsGuest);
        TextView titleText = findViewById(R.id.textH1About);
        TextView infoText = findViewById(R.id.txtInfo);
        ImageView imgCs = findViewById(R.id.imgCommandStation);
        // Both login buttons start hidden and are shown only by the branch below.
        userButton.setVisibility(View.GONE);
        guestButton.setVisibility(View.GONE);
        this.settings = new AppSettings(this);
        // finish() does not return from onCreate, so the return stops the code below.
        if (TcsManager.getDevices() == null || this.settings == null) {
            finish();
            return;
        }
        this.commandStation = null;
        if (getIntent().hasExtra("TCS_position")) {
            // The default 0 is used only if the extra is present but has no int value; the
            // position must be a valid index in TcsManager's device list.
            int position = getIntent().getIntExtra("TCS_position", 0);
            this.commandStation = TcsManager.getDevices().get(position);
        }
        if (this.commandStation != null && TcsManager.getSelectedDevice() == null && !this.commandStation.isVersionCheckDisabled()) {
            userButton.setVisibility(View.VISIBLE);
            guestButton.setVisibility(View.VISIBLE);
            // The condition reduces to: not initialized, or an empty address, or Wi-Fi. So login
            // stays enabled only for an initialized, non-Wi-Fi station with a non-empty address.
            if (!this.commandStation.isInitialized() || ((this.commandStation.getAddress().isEmpty() && !this.commandStation.isWifi()) || this.commandStation.isWifi())) {
                userButton.setEnabled(false);
                guestButton.setEnabled(false);
            }
            // Guest login needs hardware version 10300 or later, matching the user flow's split
            // below.
            if (this.commandStation.getHardwareVersion() < 10300L) {
                guestButton.setEnabled(false);
            }
        }
        if (this.commandStation != null) {
            String ipv4 = "";
            String ipv4_eth = this.commandStation.getAddress(Device.IpKind.TCS_IPv4_ETH);
            String ipv4_wifi = this.commandStation.getAddress(Device.IpKind.TCS_IPv4_WIFI);
            this.commandStation.getAddress(Device.IpKind.TCS_IPv6_ETH);
            this.commandStation.getAddress(Device.IpKind.TCS_IPv6_WIFI);
            // Each IPv4 line is added only when that interface reports an address, so ipv4 may
            // stay empty.
            if (ipv4_eth != null) {
                ipv4 = ipv4 + getString(R.string.infoTcsIPv4_eth) + " <font color='#B1B1B1'>" + ipv4_eth + "</font><br/>";
            }
            if (ipv4_wifi != null) {
                ipv4 = ipv4 + getString(R.string.infoTcsIPv4_wifi) + " <font color='#B1B1B1'>" + ipv4_wifi + "</font><br/>";
            }
            // Name, hardware version, the IPv4 lines and the secret key text are joined as HTML
            // lines with <br/>, each value wrapped in a font color tag.
            infoText.setText(fromHtmlCompat((((getString(R.string.infoTcsName) + " <font color='#B1B1B1'>" + this.commandStation.getName() + "</font><br/>") + getString(R.string.infoTcsVersion) + " <font color='#B1B1B1'>" + this.commandStation.getHardwareVersionText() + "</font><br/>") + ipv4) + getString(R.string.infoTcsUID) + " <font color='#B1B1B1'>" + this.commandStation.getSecretKeyText() + "</font><br/>"));
            // The title suffix and the picture are both chosen by isTypeSeven.
            if (this.commandStation.isTypeSeven()) {
                titleText.append(" TCS-2");
                imgCs.setImageDrawable(getDrawable(R.drawable.tcs_centrala_2_crop));
            } else {
                titleText.append(" TCS");
                imgCs.setImageDrawable(getDrawable(R.drawable.tcs_centrala_1_crop));
            }
        }
        // Removal is offered only for a connected station that does not have version checking
        // disabled.
        if (this.commandStation == null || this.commandStation.isVersionCheckDisabled() || !this.commandStation.isConnected()) {
            removeButton.setVisibility(View.GONE);
        }
        userButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A station whose firmware is newer than the protocol version gets a warning
                // dialog instead of a login; its OK button only resets the wait screen.
                if (ActivityDeviceInfo.this.commandStation != null && ActivityDeviceInfo.this.commandStation.getFirmwareVersion() > TcsProtocol.getVersion()) {
                    ActivityWait.showWaitWithButton(ActivityDeviceInfo.this.getString(R.string.warning), ActivityDeviceInfo.this.getString(R.string.warning_protocol_version), ActivityWait.WaitType.TCS_WAIT_TYPE_BUTTON, new View.OnClickListener() {
                        @Override
                        public void onClick(View v2) {
                            ActivityWait.reset();
                        }
                    }, ActivityDeviceInfo.this.getString(R.string.warning_ok), null);
                    return;
                }
                // The station is marked online and user mode is set before either connection path.
                ActivityDeviceInfo.this.commandStation.setOnline(true);
                TcsManager.setUserMode();
                // Older hardware connects at once with a fixed user key. Newer hardware is
                // stored in ActivityDevices.selectedDevice and sent to the password screen.
                if (ActivityDeviceInfo.this.commandStation.getHardwareVersion() < 10300L) {
                    ActivityDeviceInfo.this.commandStation.setUserKey(TcsProtocol.md5("USER_PASSWORD_PLACEHOLDER"));
                    ActivityDevices.connectDevice(ActivityDeviceInfo.this.commandStation);
                } else {
                    ActivityDevices.selectedDevice = ActivityDeviceInfo.this.commandStation;
                    Intent pwdIntent = new Intent(ActivityDeviceInfo.this.getBaseContext(), ActivityPassword.class);
                    ActivityDeviceInfo.this.startActivity(pwdIntent);
                }
                // The info screen closes after either user path starts.
                ActivityDeviceInfo.this.finish();
            }
        });
        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same firmware-versus-protocol check as the user login.
                if (ActivityDeviceInfo.this.commandStation != null && ActivityDeviceInfo.this.commandStation.getFirmwareVersion() > TcsProtocol.getVersion()) {
                    ActivityWait.showWaitWithButton(ActivityDeviceInfo.this.getString(R.string.warning), ActivityDeviceInfo.this.getString(R.string.warning_protocol_version), ActivityWait.WaitType.TCS_WAIT_TYPE_BUTTON, new View.OnClickListener() {
                        @Override
                        public void onClick(View v2) {
                            ActivityWait.reset();
                        }
                    }, ActivityDeviceInfo.this.getString(R.string.warning_ok), null);
                    return;
                }
                ActivityDeviceInfo.this.commandStation.setOnline(true);
                // Guest login uses setGuestMode, while user login uses setUserMode.
                TcsManager.setGuestMode();
                // Guest login never opens the password screen, on any hardware version.
                ActivityDevices.connectDevice(ActivityDeviceInfo.this.commandStation);
                ActivityDeviceInfo.this.finish();
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActivityDeviceInfo.this.commandStation != null) {
                    // Removes the station both from persisted settings and from the in-memory
                    // list, so it stays gone after a restart.
                    ActivityDeviceInfo.this.settings.removeDevice(ActivityDeviceInfo.this.commandStation);
                    TcsManager.getDevices().remove(ActivityDeviceInfo.this.commandStation);
                    ActivityDeviceInfo.this.finish();
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the selected device so the next visit can show the login buttons again.
                TcsManager.setSelectedDevice(null);
                ActivityDeviceInfo.this.finish();
            }
        });
    }
}
