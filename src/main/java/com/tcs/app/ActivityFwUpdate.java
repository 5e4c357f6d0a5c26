/*
 * Shows whether the firmware bundled in the app's assets is newer than the selected device's
 * firmware, and lets the user upload it. onCreate loads the changelog from
 * tcs_firmware/updates.json into the static updates list. checkFirmware then scans the
 * tcs_firmware asset names, picks an update file and builds the changelog popup and warnings from
 * that list. Pressing update hands the file to a FirmwareUploader, which reports back through an
 * UpdateListener that drives this activity's views. After an upload, restart asks the device to
 * restart and returns to the device list.
 */
package com.tcs.app;

import app.core.Device;
import app.core.TcsManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.AppSettings;
import app.ui.HelpPopup;

public class ActivityFwUpdate extends AppCompatActivity {
	/**
	 * Static, so every instance shares it; onCreate clears it before each load so reopening the
	 * screen does not duplicate entries.
	 */
	private static List<FirmwareUpdateInfo> updates = new ArrayList<>();

	/**
	 * One changelog entry from updates.json. As an inner class it reads the enclosing activity's
	 * language, so language must be set before loadUpdates builds entries. Entries are ordered by
	 * versionCode alone.
	 */
	private class FirmwareUpdateInfo implements Comparable<FirmwareUpdateInfo> {
		public FirmwareUpdateInfo(JSONObject info) throws JSONException {
			date = info.getString ("date");
			versionCode = info.getInt ("version_int");
			versionName = info.getString ("version_str");

			JSONArray platformArray = info.getJSONArray("platforms");
			if (platformArray != null) {
				for (int i = 0; i < platformArray.length(); i ++) {
					platforms.add(platformArray.getInt(i));
				}
			}

			// The texts for the current language become list items inside the "<ul>" the field
			// starts with, and the list is closed below. getJSONObject and getJSONArray throw
			// JSONException for a missing key, so an entry without this language ends loadUpdates
			// at that point.
			JSONObject descArray = info.getJSONObject("description");
			if (descArray != null) {
				JSONArray descByLang = descArray.getJSONArray(language);
				if (descByLang != null) {
					for (int i = 0; i < descByLang.length(); i ++) {
						description += "<li>" + descByLang.getString(i) + "</li>";
					}
				}
			}
			description += "</ul>";

			// Note and warning are optional; each takes the text for the current language and
			// stays empty when its object is absent.
			if (info.has("note")) {
				JSONObject noteObj = info.getJSONObject("note");
				if (noteObj != null) {
					note = noteObj.getString(language);
				}
			}

			if (info.has("warning")) {
				JSONObject warnObj = info.getJSONObject("warning");
				if (warnObj != null) {
					warning = warnObj.getString(language);
				}
			}
		}

		String date = "";
        int versionCode = 0;
        String versionName = "";
		List<Integer> platforms = new ArrayList<>();
		String description = "<ul>";
		String note = "";
		String warning = "";

		@Override
		public int compareTo(FirmwareUpdateInfo other) {
			return versionCode - other.versionCode;
		}
	}

    private Button updateButton;
    private Button moreButton;
    Button cancelButton;
    ProgressBar progressBar;
    TextView statusText;
	private TextView checkText;
	private TableRow errorRow;
    private TextView errorText;

	private LinearLayout warningLayout;
	private TextView warningText;
	private String language = "cz";

	Button restartButton;

	private Activity activity;

	private FirmwareUploader updater;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_fwupdate);
		setFinishOnTouchOutside(false);

		activity = this;

		final AppSettings appSettings = new AppSettings(this);
		language = appSettings.getLanguageCode();
		// The language is read first because FirmwareUpdateInfo uses it while loadUpdates parses.
		updates.clear();
		loadUpdates(this);

		updateButton = (Button) findViewById(R.id.btnUpdate);
		moreButton = (Button) findViewById(R.id.btnMore);
        cancelButton = (Button) findViewById(R.id.btnCancel);
		restartButton = (Button) findViewById(R.id.btnRestart);
		checkText = (TextView) findViewById(R.id.txtCheckUpdate);
		statusText = (TextView) findViewById(R.id.textUpdate);
        progressBar = (ProgressBar) findViewById(R.id.progressUpdate);
		errorRow = (TableRow) findViewById(R.id.tableRowError);
        errorText = (TextView) findViewById(R.id.textError);
		warningLayout = (LinearLayout) findViewById(R.id.layoutWarning);
		warningText = (TextView) findViewById(R.id.textWarn1);

		errorRow.setVisibility(View.GONE);
		warningLayout.setVisibility(View.GONE);
		moreButton.setVisibility(View.GONE);
		restartButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		updateButton.setVisibility(View.GONE);

		updater = new FirmwareUploader(this);

		restartButton.setOnClickListener(view -> {
			onRestartClick(appSettings, view);
		});

		cancelButton.setOnClickListener(view -> {
			onCancelClick(view);
		});

		// Runs after the views are bound; the update button stays hidden unless a file is found.
		checkFirmware();


		updateButton.setOnClickListener(view -> {
			onUpdateClick(view);
		});
    }

	/**
	 * Asset name chosen by checkFirmware and uploaded by onUpdateClick; it stays empty until an
	 * update is found.
	 */
	private String firmwareFile = "";

	/**
	 * If the selected device has version checks disabled, shows the fwUpdDemo error; if TcsManager
	 * reports no update available, stops and leaves the layout's text. Otherwise keeps the first
	 * asset name, in list order, for this device type whose version is above the device's hardware
	 * version.
	 */
	private void checkFirmware() {
    	if (TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
			String noAccessText = getString(R.string.fwUpdDemo);
			showError(noAccessText);
			return;
		}

		if (TcsManager.isUpdateAvailable() == false) {
			return;
		}

		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);

		SimpleDateFormat outSdf;
		outSdf = new SimpleDateFormat("d.M.yyyy", new Locale("cs", "CZ"));

		AssetManager assetManager = getResources().getAssets();
		byte v[] = new byte[3];

		try {
			String[] files = assetManager.list ("tcs_firmware");
			String verStr = "";
			String date = "";
			long version = 0;
			long currentVersion = TcsManager.getSelectedDevice().getHardwareVersion();
			String currentVersionStr = TcsManager.getSelectedDevice().getHardwareVersionText();
            String updateFile = null;

            if (files != null) {
				for (String file : files) {
					// A name needs at least four underscore-separated parts. The second, minus its
					// first character, is the device type number; the third is a yyyyMMdd date;
					// the first six characters of the fourth are three two-digit version fields.
					String [] parts = file.split("_");
					if (parts.length < 4) {
						continue;
					}

					byte devId = (byte) Integer.parseInt(parts[1].substring(1));
					String dateStr = parts[2];
					v[0] = (byte) Integer.parseInt(parts[3].substring(0, 2));
					v[1] = (byte) Integer.parseInt(parts[3].substring(2, 4));
					v[2] = (byte) Integer.parseInt(parts[3].substring(4, 6));

					if (TcsManager.getSelectedDevice() != null && devId == TcsManager.getSelectedDevice().type) {
						// Packs the fields into a number comparable with getHardwareVersion: a
						// fourth part beginning 010203 gives 1*10000 + 2*100 + 3 = 10203 and the
						// label 1.2.3.
						long fileVersion = v[0] * 10000 + v[1] * 100 + v[2];
						// the last matching version also bounds the changelog when nothing newer is found
						version = fileVersion;
						if (fileVersion > currentVersion) {
							updateFile = file;
							verStr = v[0] + "." + v[1] + "." + v[2];

							// A ParseException here ends the whole check before the screen is
							// updated.
							Date parsedDate = sdf.parse(dateStr);

							date = parsedDate != null ? outSdf.format(parsedDate) : "";
							break;
						}
					}
				}
			}


			if (updateFile != null) {
            	firmwareFile = updateFile;
                showError(null);
				checkText.setTextColor(Color.WHITE);
				String html = "<h3>" + getString(R.string.fwUpdFound) + "</h3><br/>" +
						"<b>" + getString(R.string.fwUpdOldVersion) + ":</b> " + currentVersionStr + "<br/>" +
                        "<b>" + getString(R.string.fwUpdVersion) + ":</b> " + verStr + " (" + date + ")";
				checkText.setText(toSpanned(html));
				updateButton.setVisibility(View.VISIBLE);

				showChangelog(currentVersion, version);
            } else {
				showError(null);
				checkText.setTextColor(Color.WHITE);
				String html = "<h3>" + getString(R.string.fwUpdNoNew) + "</h3><br/>" +
						"<b>" + getString(R.string.fwUpdOldVersion) + ":</b> " + currentVersionStr;
				checkText.setText(toSpanned(html));

				cancelButton.setText(getString(R.string.btnCancel));

				// With no update, the lower bound 0 lists every entry up to the last matching file
				// version; showChangelog shows warnings only when oldVersion is above 0.
				showChangelog(0, version);
            }

		} catch (IOException | ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends each line with a newline and closes the stream in every case; a read error returns
	 * whatever was read so far.
	 */
	private String readStream (InputStream stream) {
		BufferedReader reader = new BufferedReader (new InputStreamReader (stream));
		StringBuilder out = new StringBuilder();
		String line;

		try {
			while ((line = reader.readLine()) != null) {
				out.append(line);
				out.append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return out.toString();
	}

	/**
	 * Builds FirmwareUpdateInfo entries and sorts them newest first, so the changelog lists the
	 * latest release at the top. On an I/O or JSON error the exception is recorded to Crashlytics,
	 * and entries added before the error remain, unsorted.
	 */
	private void loadUpdates (Context ctx) {

		try {
			AssetManager assetManager = ctx.getApplicationContext().getAssets();
			InputStream stream = assetManager.open("tcs_firmware/updates.json");
			String jsonText = readStream(stream);

			JSONObject wrapObj = new JSONObject(jsonText);
			JSONArray json = wrapObj.getJSONArray("updates");

			for (int index = 0; index < json.length(); index ++) {
				JSONObject item = json.getJSONObject(index);
				if (item != null) {
					FirmwareUpdateInfo info = new FirmwareUpdateInfo(item);
					updates.add(info);
				}
			}

			Collections.sort(updates);
			Collections.reverse(updates);

		} catch (IOException | JSONException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Applies checkFirmware's asset-name parsing without touching the UI. Returns true as soon as
	 * one file for the selected device type is newer than its hardware version, and false with no
	 * selected device, no match or an IOException.
	 */
	public static boolean hasNewerFirmware(Context ctx) {
		AssetManager assetManager = ctx.getResources().getAssets();
		byte v[] = new byte[3];

		if (TcsManager.getSelectedDevice() == null) return false;

		try {
			String[] files = assetManager.list ("tcs_firmware");

			if (files != null) {
				for (String file : files) {
					String [] parts = file.split("_");
					if (parts.length < 4) {
						continue;
					}

					byte devId = (byte) Integer.parseInt(parts[1].substring(1));

					v[0] = (byte) Integer.parseInt(parts[3].substring(0, 2));
					v[1] = (byte) Integer.parseInt(parts[3].substring(2, 4));
					v[2] = (byte) Integer.parseInt(parts[3].substring(4, 6));

					if (devId == TcsManager.getSelectedDevice().type) {
						long currentVersion = TcsManager.getSelectedDevice().getHardwareVersion();

						long fileVersion = v[0] * 10000 + v[1] * 100 + v[2];
						if (fileVersion > currentVersion) {
							return true;
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

    	return false;
	}


	@SuppressLint("NewApi")
	public static Spanned toSpanned (String text) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
		else
			return Html.fromHtml(text);
	}

	private static void openWaitScreen (AppSettings appSettings) {
		appSettings.restartToDevices(ActivityWait.getCurrentActivity());
	}

	/**
	 * Requests the device restart and clears the known devices so the list is rebuilt. Then waits
	 * 500 ms on a Handler before switching screens.
	 */
	private void onRestartClick(AppSettings appSettings, View view) {
		updater.requestRestart();

		if (TcsManager.getDevices() != null) {
			TcsManager.getDevices().clear();
		}

		new Handler().postDelayed(() -> openWaitScreen(appSettings), 500);
	}

	private void onCancelClick (View view) {
        finish();
	}

	/**
	 * Reachable only after checkFirmware showed the button, so firmwareFile is set. Update and
	 * cancel are disabled for the transfer; the listener re-enables cancel on error, or hides it
	 * and shows restart when done.
	 */
	private void onUpdateClick (View view) {
		TcsManager.setFirmwareUpdateStarted(true);

		updateButton.setEnabled(false);
		cancelButton.setEnabled(false);
		statusText.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);

		showError(null);
		statusText.setTextColor(Color.WHITE);
		statusText.setText(getString(R.string.fwUpdStarted));
		updater.setTransferListener(new UpdateListener (this));
		updater.upload(firmwareFile);
	}

	private void showMoreInfo(String html, View view) {
		new HelpPopup(activity, html, view, Gravity.RIGHT);
	}

	/**
	 * A null or empty text hides the error row; any other text shows it.
	 */
	final void showError(String text) {
        if (text == null || text.isEmpty()) {
            errorRow.setVisibility(View.GONE);
        } else {
            errorText.setText(text);
            errorRow.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Lists entries with oldVersion < versionCode <= newVersion whose platforms include the
	 * selected device type. With 10203 installed and 10500 found, an entry 10400 is listed and
	 * 10203 is not. Newlines in descriptions become line breaks, and the non-empty warnings of
	 * listed entries are joined with line breaks.
	 */
	private void showChangelog(long oldVersion, long newVersion) {
		Device device = TcsManager.getSelectedDevice();
		String html = "";
		String warn = "";
		byte platform = device.type;

		for (int index = 0; index < updates.size(); index ++) {
			FirmwareUpdateInfo updateInfo = updates.get(index);
            int updateVer = updateInfo.versionCode;

			if (updateVer > oldVersion && updateVer <= newVersion && updateInfo.platforms.contains((int) platform)) {
            	String description = updateInfo.description.replace("\n", "<br/>");
				html += "<strong>v" + updateInfo.versionName + "</strong> (" + updateInfo.date + ")<br/>" + description + "<br/>";

				if (!updateInfo.warning.isEmpty()) {
					if (!warn.isEmpty()) {
						warn += "<br/>";
					}

					warn += updateInfo.warning;
				}
			}
		}

		// The more button and its popup appear only when at least one entry matched.
		if (!html.isEmpty()) {
			moreButton.setVisibility(View.VISIBLE);

			final String html2 = html;
			moreButton.setOnClickListener((view) -> {
				showMoreInfo(html2, view);
			});
		}

		if (!warn.isEmpty() && oldVersion > 0) {
			warningText.setText(toSpanned(warn));
			warningLayout.setVisibility(View.VISIBLE);
		}
	}


}
