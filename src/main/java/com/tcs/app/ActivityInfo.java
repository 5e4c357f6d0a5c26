/*
 * Fills an about screen for the selected device: name, hardware version, IPv4 addresses, the
 * secret key text shown as UID, and DCC voltage. The text is rendered as HTML with values in grey,
 * and a title suffix and image are chosen by device type. Without a selected device, the text and
 * image are left as the layout has them and only the close button acts.
 */
package com.tcs.app;

import app.core.Device;
import app.core.TcsManager;

import android.annotation.SuppressLint;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.ui.AppSettings;

public class ActivityInfo extends AppCompatActivity {
	/**
	 * Same conversion as in ActivityFwUpdate: legacy HTML mode from Android N on, and the
	 * single-argument call before it.
	 */
	@SuppressLint("NewApi")
	public static Spanned toSpanned (String text) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
		else
			return Html.fromHtml(text);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_about);

        Button btnClose = (Button) findViewById(R.id.btnClose);
        TextView textH1About = (TextView) findViewById(R.id.textH1About);
        TextView textAboutTcs = (TextView) findViewById(R.id.txtAboutTcs);
		ImageView commandStationImg = (ImageView) findViewById(R.id.imgCommandStation);
		final AppSettings appSettings = new AppSettings(this);
        SimpleDateFormat sdf, sdf2;
        // The input pattern for the cipher IV text uses US month names; the output pattern is
        // day.month.year with 24-hour time.
        sdf = new SimpleDateFormat("MMM dd yyyy hh:mm:ss", Locale.US);
        sdf2 = new SimpleDateFormat("d.M.yyyy HH:mm", new Locale("cs", "CZ"));

        try {
			// Without a selected device there is nothing to date; the text below stays empty.
			if (TcsManager.getSelectedDevice() != null) {
				if (TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
					appSettings.formatUpdateDate("d.M.yyyy HH:mm");
				} else {
					sdf2.format(sdf.parse(TcsManager.getSelectedDevice().getCipherIvText()));
				}

				Calendar timerCalendar = Calendar.getInstance();
				timerCalendar.setTimeInMillis(TcsManager.getSelectedDevice().getTimestamp());

				sdf2.format(timerCalendar.getTime());
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

        final Device device = TcsManager.getSelectedDevice();
        if (device != null) {
        	String ethIP = device.getAddress(Device.IpKind.TCS_IPv4_ETH);
        	String wifiIP = device.getAddress(Device.IpKind.TCS_IPv4_WIFI);
        	device.getAddress(Device.IpKind.TCS_IPv6_ETH);
        	device.getAddress(Device.IpKind.TCS_IPv6_WIFI);

        	String ethIPText = "";
        	// Each address line is added only when the device reports that address, so a missing
        	// one leaves no empty label.
        	if (ethIP != null) {
        		ethIPText = getString(R.string.infoTcsIPv4_eth) + " <font color='#B1B1B1'>" + ethIP + "</font><br/>";
			}

        	// Starts from the Ethernet line, so this one string carries both IPv4 lines into the
        	// text below.
        	String wifiIPText = ethIPText;
        	if (wifiIP != null) {
        		wifiIPText += getString(R.string.infoTcsIPv4_wifi) + " <font color='#B1B1B1'>" + wifiIP + "</font><br/>";
			}

			textAboutTcs.setText(toSpanned(
                    getString(R.string.infoTcsName) + " <font color='#B1B1B1'>" + device.getName() + "</font><br/>" +
							getString(R.string.infoTcsVersion) + " <font color='#B1B1B1'>" + device.getHardwareVersionText() + "</font><br/>" +
							wifiIPText +
							getString(R.string.infoTcsUID) + " <font color='#B1B1B1'>" +
								device.getSecretKeyText() +
							"</font><br/>" +
                            getString(R.string.infoTcsDCCpower) + " <font color='#B1B1B1'>" +
								device.getDccVoltage() + "V"
            ));

			// title suffix and image by station type
			int drawableId = R.drawable.tcs_centrala_1_crop;
			// Type-seven stations get the second image and the " TCS-2" suffix; all others keep
			// the first image and " TCS".
			if (device.isTypeSeven()) {
				drawableId = (R.drawable.tcs_centrala_2_crop);
				textH1About.append(" TCS-2");
			} else {
				textH1About.append(" TCS");
			}
			commandStationImg.setImageDrawable(getDrawable(drawableId));
		}

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				finish();
            }
        });
    }
}
