/*
 * Builds the settings tab, a list of buttons that open other screens or bundled PDF guides.
 * onCreateView inflates the layout, applies the keep-screen-on setting to the window and gives
 * each button a square left icon. It then hides buttons according to user mode and the selected
 * device, and attaches the click handlers last. The host activity and dpHelper are both captured
 * in onCreateView and read by the handlers, so the handlers rely on it having run. The screen
 * openers check activity and do nothing when it is null.
 */
package app.ui;

import app.core.Device;
import app.core.TcsManager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.tcs.app.ActivityConnectedDevices;
import com.tcs.app.ActivityError;
import com.tcs.app.ActivityFwUpdate;
import com.tcs.app.ActivityInfo;
import com.tcs.app.ActivityLogFiles;
import com.tcs.app.ActivitySensors;
import com.tcs.app.ActivityStationSettings;
import com.tcs.app.ActivityWiFiNfc;
import com.tcs.app.ActivityWifiCfg;
import com.tcs.app.ActivityXnetAddr;
import com.tcs.app.R;

public class SettingsFragment extends Fragment {

    /**
     * Captured in onCreateView from getActivity, which returns null when the fragment is not
     * attached.
     */
    private Activity activity;
    /**
     * Created in onCreateView. openGuideRc reads its language code, so the view must have been
     * created first.
     */
    private AppSettings dpHelper;

    /**
     * Each screen opener builds an explicit intent from the activity's base context and starts it
     * from the activity. Only openWifiCfg adds extras.
     */
    private void openConnectedDevices(View view) {
        if(activity!=null) {
            Intent intent = new Intent(activity.getBaseContext(), ActivityConnectedDevices.class);
            activity.startActivity(intent);
        }
    }
    private void openSensors(View view) {
        if(activity!=null) {
            Intent intent = new Intent(activity.getBaseContext(), ActivitySensors.class);
            activity.startActivity(intent);
        }
    }
    private void openLogFiles(View view) {
        if(activity!=null) {
            Intent intent = new Intent(activity.getBaseContext(), ActivityLogFiles.class);
            activity.startActivity(intent);
        }
    }
    private static void doNothing(View view) {
    }
    private void openWifiCfg(View view) {
        if(activity!=null) {
            Intent intent = new Intent(activity.getBaseContext(), ActivityWifiCfg.class);
            Bundle b = new Bundle();
            b.putInt("settings", 1); // Open from settings tab
            intent.putExtras(b); // put bundle to intent
            activity.startActivity(intent);
        }
    }
    private void openFwUpdate(View view) {
        if(activity!=null) {
            Intent intent = new Intent(activity.getBaseContext(), ActivityFwUpdate.class);
            activity.startActivity(intent);
        }
    }
    private void openInfo(View view) {
        if(activity!=null) {
            Intent intent = new Intent(activity.getBaseContext(), ActivityInfo.class);
            activity.startActivity(intent);
        }
    }

    private void openStationSettings(View view) {
        if(activity!=null) {
            Intent intent = new Intent(activity.getBaseContext(), ActivityStationSettings.class);
            activity.startActivity(intent);
        }
    }
    /**
     * The PDF openers pass activity and a bundled file name to a new PdfOpener, then call
     * openFile.
     */
    private void openManualCz(View view) {
        PdfOpener pdfOpener = new PdfOpener(activity, "tcs_navod_cz.pdf");
        pdfOpener.openFile();
    }
    private void openManual2Cz(View view) {
        PdfOpener pdfOpener = new PdfOpener(activity, "tcs2_navod_cz.pdf");
        pdfOpener.openFile();
    }
    /**
     * Picks the guide by language: the code "cz" opens the Czech file and any other code opens the
     * English one. equals is called on the returned code, so that code must not be null.
     */
    private void openGuideRc(View view) {
        PdfOpener pdfOpener;
        if(dpHelper.getLanguageCode().equals("cz")) {
            pdfOpener = new PdfOpener(activity, "tcsrc_navod_cz.pdf");
        } else {
            pdfOpener = new PdfOpener(activity, "tcsrc_guide_en.pdf");
        }
        pdfOpener.openFile();
    }

    private void openXnetAddr(View view) {
        if(activity!=null) {
            Intent intent = new Intent(activity.getBaseContext(), ActivityXnetAddr.class);
            activity.startActivity(intent);
        }
    }

    private void openWifiNfc(View view) {
        if(activity!=null) {
            Intent intent = new Intent(activity.getBaseContext(), ActivityWiFiNfc.class);
            activity.startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.activity_settings, container, false);
        activity = this.getActivity();
        // All window changes are skipped when the fragment has no activity.
        Window window = activity!=null? activity.getWindow() : null;
        if(window!=null){
            // Keep the screen awake only while that setting is on. Clearing the flag otherwise
            // undoes one left on the window by an earlier visit.
            if (TcsManager.isKeepScreenOn()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // Keeps the soft keyboard hidden whenever this window gets focus.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        ActivityError.setCurrentActivity(activity);
        Button btnUpdate = rootView.findViewById(R.id.btnUpdate);
        Button btnConnectedDevices = rootView.findViewById(R.id.btnConnectedDevices);
        Button btnSettings = rootView.findViewById(R.id.btnSettings);
        Button btnAbout = rootView.findViewById(R.id.btnAbout);
        Button btnGuide = rootView.findViewById(R.id.btnGuide);
        Button btnGuide2 = rootView.findViewById(R.id.btnGuide2);
        Button btnGuideRC = rootView.findViewById(R.id.btnGuideRC);
        Button btnSensors = rootView.findViewById(R.id.btnSensors);
        Button btnXnetAddr = rootView.findViewById(R.id.btnXnetAddr);
        Button btnWiFiNFC = rootView.findViewById(R.id.btnWiFiNFC);
        Button btnLogFiles = rootView.findViewById(R.id.btnLogFiles);
        Button btnWiFiSettings = rootView.findViewById(R.id.btnWiFiSettings);
        Button btnAutomation = rootView.findViewById(R.id.btnAutomation);

        dpHelper = new AppSettings(getActivity());
        // One size is used for every icon: dpToPx(70) cast to int, which drops any fraction, so
        // 175.6 gives squares of 175 px.
        int iconWidth = (int)dpHelper.dpToPx(70);

        // The device is read once each time the view is created, so a change of selected device
        // shows only after the view is built again.
        Device dev = TcsManager.getSelectedDevice();
        // Enabled only when a device is selected and it is of type seven. With no device the
        // button stays disabled, and the user and guest modes also hide it below.
        btnWiFiSettings.setEnabled((dev != null && dev.isTypeSeven()));

        Drawable drawable;

        // getDrawable can return null, and that button then gets no icon. setBounds is needed
        // because setCompoundDrawables draws each drawable with its own bounds, here a square
        // iconWidth on each side.
        if ((drawable = ContextCompat.getDrawable(getActivity(), R.drawable.smartphone)) != null) {
            drawable.setBounds(0, 0, iconWidth, iconWidth);
            btnConnectedDevices.setCompoundDrawables(drawable, null, null, null);
        }
        if ((drawable = ContextCompat.getDrawable(getActivity(), R.drawable.update)) != null) {
            drawable.setBounds(0, 0, iconWidth, iconWidth);
            btnUpdate.setCompoundDrawables(drawable, null, null, null);
        }
        if ((drawable = ContextCompat.getDrawable(getActivity(), R.drawable.setting)) != null) {
            drawable.setBounds(0, 0, iconWidth, iconWidth);
            btnSettings.setCompoundDrawables(drawable, null, null, null);
        }
        if ((drawable = ContextCompat.getDrawable(getActivity(), R.drawable.about)) != null) {
            drawable.setBounds(0, 0, iconWidth, iconWidth);
            btnAbout.setCompoundDrawables(drawable, null, null, null);
        }
        // Each of the three guide buttons fetches its own pdf drawable and sets its bounds.
        if ((drawable = ContextCompat.getDrawable(getActivity(), R.drawable.pdf)) != null) {
            drawable.setBounds(0, 0, iconWidth, iconWidth);
            btnGuide.setCompoundDrawables(drawable, null, null, null);
        }
        if ((drawable = ContextCompat.getDrawable(getActivity(), R.drawable.pdf)) != null) {
            drawable.setBounds(0, 0, iconWidth, iconWidth);
            btnGuide2.setCompoundDrawables(drawable, null, null, null);
        }
        if ((drawable = ContextCompat.getDrawable(getActivity(), R.drawable.pdf)) != null) {
            drawable.setBounds(0, 0, iconWidth, iconWidth);
            btnGuideRC.setCompoundDrawables(drawable, null, null, null);
        }
        if ((drawable = ContextCompat.getDrawable(getActivity(), R.drawable.sensor)) != null) {
            drawable.setBounds(0, 0, iconWidth, iconWidth);
            btnSensors.setCompoundDrawables(drawable, null, null, null);
        }
        if ((drawable = ContextCompat.getDrawable(getActivity(), R.drawable.hash)) != null) {
            drawable.setBounds(0, 0, iconWidth, iconWidth);
            btnXnetAddr.setCompoundDrawables(drawable, null, null, null);
        }
        if ((drawable = ContextCompat.getDrawable(getActivity(), R.drawable.nfc)) != null) {
            drawable.setBounds(0, 0, iconWidth, iconWidth);
            btnWiFiNFC.setCompoundDrawables(drawable, null, null, null);
        }
        if ((drawable = ContextCompat.getDrawable(getActivity(), R.drawable.issue_log)) != null) {
            drawable.setBounds(0, 0, iconWidth, iconWidth);
            btnLogFiles.setCompoundDrawables(drawable, null, null, null);
        }
        if ((drawable = ContextCompat.getDrawable(getActivity(), R.drawable.wifi_icon)) != null) {
            drawable.setBounds(0, 0, iconWidth, iconWidth);
            btnWiFiSettings.setCompoundDrawables(drawable, null, null, null);
        }
        if ((drawable = ContextCompat.getDrawable(getActivity(), R.drawable.automation)) != null) {
            drawable.setBounds(0, 0, iconWidth, iconWidth);
            btnAutomation.setCompoundDrawables(drawable, null, null, null);
            btnAutomation.setVisibility(View.GONE);
        }

        // User and guest modes hide six management buttons. The sensor, address, NFC, about and
        // three guide buttons remain.
        if (TcsManager.isUserMode() || TcsManager.isGuestMode()) {
            btnWiFiSettings.setVisibility(View.GONE);
            btnSettings.setVisibility(View.GONE);
            btnUpdate.setVisibility(View.GONE);
            btnConnectedDevices.setVisibility(View.GONE);
            btnLogFiles.setVisibility(View.GONE);
            btnAutomation.setVisibility(View.GONE);
        }

        if (dev != null){
            // The device checks only ever hide buttons, so a button already hidden by mode stays
            // hidden. A hardware version of 427 or lower hides the log button: 427 hides it, while
            // 428 leaves it to the mode rule.
            if (dev.getHardwareVersion() <= 427L) {
                btnLogFiles.setVisibility(View.GONE);
            }
            // Any device that is not of type seven hides the automation button.
            if (!dev.isTypeSeven()) {
                btnAutomation.setVisibility(View.GONE);
            }
        }
        // Listeners are attached even to hidden or disabled buttons, which receive no clicks.
        btnConnectedDevices.setOnClickListener((View v) -> { openConnectedDevices(v); });
        btnSensors.setOnClickListener(v -> { openSensors(v); });
        btnUpdate.setOnClickListener(v -> { openFwUpdate(v); });
        btnAbout.setOnClickListener(v -> { openInfo(v); });
        btnSettings.setOnClickListener(v -> { openStationSettings(v); });
        btnGuide.setOnClickListener(v -> { openManualCz(v); });
        btnGuide2.setOnClickListener(v -> { openManual2Cz(v); });
        btnGuideRC.setOnClickListener(v -> { openGuideRc(v); });
        btnXnetAddr.setOnClickListener(v -> { openXnetAddr(v); });
        btnWiFiNFC.setOnClickListener(v -> { openWifiNfc(v); });
        btnLogFiles.setOnClickListener(v -> { openLogFiles(v); });
        btnAutomation.setOnClickListener(SettingsFragment::doNothing);
        btnWiFiSettings.setOnClickListener(v -> { openWifiCfg(v); });

        return rootView;
    }

}
