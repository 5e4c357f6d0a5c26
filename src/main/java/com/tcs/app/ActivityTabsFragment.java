/*
 * Main screen of the controller app. It picks a portrait or wide landscape layout, fills one to
 * three tab pagers whose pages depend on guest and admin mode, and drives the stop-all button from
 * controller status callbacks and user input. It also handles connection state changes,
 * physical-key control of the selected train, and the connection, status-polling and phone-call
 * emergency-stop steps of the lifecycle. The static currentActivity is set in onCreate and cleared
 * in onDestroy, and the static helpers act only while it is set. The stopAllActive flag decides
 * the value sent by every emergency-stop call made from here.
 */
package com.tcs.app;

import app.core.Device;
import app.core.Locomotive;
import app.core.TcsManager;
import app.core.TcsProtocol;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.AppSettings;
import app.ui.AppState;
import app.ui.IconLabelView;
import app.ui.SettingsFragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.tcs.app.connection.ConnectionController;

import java.util.ArrayList;
import java.util.List;

import v4.DeviceModeChecker;
import v4.ModeChooser;

/**
 * As an AppCompatActivity it uses the support fragment manager for the tab pages and the
 * ModeChooser, and the framework fragment manager for the toolbar's preference screen.
 */
public class ActivityTabsFragment extends AppCompatActivity {

    /**
     * Created and started in onStart only when the selected device's version check is enabled, and
     * stopped in onPause and onDestroy. It stays null otherwise, which is why every use checks for
     * null.
     */
    private PingManager statusPoller = null;

    /**
     * True while the button shows the go, programming or updating state, and false after
     * applyStopState. Every sendEmergencyStop call in this class sends 1 when it is true and 0
     * when it is false.
     */
    private boolean stopAllActive = false;

    /**
     * The portrait pair comes from R.id.tab_layout and R.id.view_pager. Each pair is null when the
     * inflated layout lacks those ids, so every user checks for null first.
     */
    private TabLayout tabLayout = null;
    private LockableViewPager viewPager = null;
    /**
     * The left pair of the wide landscape layout. It is null in the portrait layout.
     */
    private TabLayout tabLayoutLeft = null;
    private LockableViewPager viewPagerLeft = null;
    /**
     * A non-null value means the button is blinking. startBlinking creates it only when it is
     * null, and applyStopState ends it and sets it back to null.
     */
    private ObjectAnimator blinkAnimator = null;

    /**
     * The modifier flags are set on key down and cleared on key up. They choose the function bank
     * added to an F-key number; see onKeyDown.
     */
    private boolean shiftHeld = false;
    private boolean altHeld = false;
    private boolean ctrlHeld = false;
    /**
     * Time of the last volume key press in milliseconds. The gap since this press sets the speed
     * step, and onCreate seeds it with the creation time.
     */
    private long lastKeyTime = 0;

    /**
     * When the selected device has its version check disabled, no controller callback changes the
     * button, so the click toggles it here. Active switches to the stop state and inactive
     * switches to the go state. runOnUiThread runs the change at once on the UI thread, so the
     * flag is already flipped when the command is sent. Example: stopAllActive true, then
     * applyStopState makes it false, and 0 is sent. With the version check enabled, the flag is
     * left as it is and the controller callbacks update the button later.
     */
    private void onStopAllClick(Button stopAllButton, View v) {
        if (TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
            if (stopAllActive) {
                showStopState(stopAllButton);
            } else {
                showGoState(stopAllButton);
            }
        }
        TcsManager.getSession().sendEmergencyStop(stopAllActive ? 1 : 0);
    }

    /**
     * Static so it can serve as the listener that the static registerConnectionListener installs.
     */
    private static void onTcpStateChanged(boolean isConnected) {
        Log.i("ActivityTabs", "stateTcpChanged: " + isConnected);
        applyConnectionState(isConnected);
    }

    /**
     * Static entry point that works on the live instance, and does nothing when none exists. The
     * flag is saved for the tab listener in onCreate. It is applied to a pager at once only if
     * that pager's first tab is selected. Example: the main bar on tab 2 with false passed leaves
     * swiping on until tab 0 is selected again. The cast holds because currentActivity is only
     * ever assigned this in onCreate.
     */
    public static void setSwipeEnabled(boolean isEnabled) {
        ActivityTabsFragment curActivity = (ActivityTabsFragment) currentActivity;
        if (curActivity != null) {
            curActivity.swipeEnabled = isEnabled;
            if (curActivity.tabLayout != null && curActivity.viewPager != null) {
                if (curActivity.tabLayout.getSelectedTabPosition() == 0) {
                    curActivity.viewPager.setSwipeable(isEnabled);
                }
            }
            if (curActivity.tabLayoutLeft != null && curActivity.viewPagerLeft != null) {
                if (curActivity.tabLayoutLeft.getSelectedTabPosition() == 0) {
                    curActivity.viewPagerLeft.setSwipeable(isEnabled);
                }
            }
        }
    }

    /**
     * Read by the tab-selection listener. While false, swiping is locked whenever the first tab is
     * selected.
     */
    private boolean swipeEnabled = true;

    /**
     * Null before onCreate and after onDestroy. The show* methods, setAutoOrientation and the
     * connection-error path all skip their work while it is null.
     */
    private static Activity currentActivity;

    /**
     * Show custom Snackbar
     */
    private void showTrainSnackbar(View anchor, Locomotive currentTrain, int duration) {
        Snackbar snackbar = Snackbar.make(anchor, "", duration);

        // inflate custom view for snackbar
        View snackBarView = getLayoutInflater().inflate(R.layout.snackbar_train_view, null);

        //remove existing background layout of snackbar
        snackbar.getView().setBackgroundColor(Color.TRANSPARENT);

        // add custom view to snackbar layout.
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        snackbarLayout.setPadding(0,0,0,0);

        ImageView trainImage = snackBarView.findViewById(R.id.trainImage);
        TextView trainText = snackBarView.findViewById(R.id.trainText);

        // Load train image
        if (currentTrain.getImage() != null) {
            // The whole stored byte array is decoded as one image.
            Bitmap imgBitmap = TrainItemView.roundBitmap(BitmapFactory.decodeByteArray(currentTrain.getImage(), 0, currentTrain.getImage().length), 15);
            trainImage.setImageBitmap(imgBitmap);
        } else {
            // This is the fallback for any locomotive type the switch does not list.
            int defaultTrainImage = R.drawable.other_white;
            switch (currentTrain.getLocoType()){
                case STEAM:
                    defaultTrainImage = R.drawable.train_none_steam;
                    break;
                case ELECTRIC:
                    defaultTrainImage = R.drawable.train_none_electric;
                    break;
                case DIESEL:
                    defaultTrainImage = R.drawable.train_none_diesel;
                    break;
                case WAGON:
                    defaultTrainImage = R.drawable.train_none_wagon;
                    break;
                case MOTOR_UNIT:
                    defaultTrainImage = R.drawable.train_none_motor_unit;
                    break;
                case ELECTRIC_UNIT:
                    defaultTrainImage = R.drawable.train_none_electric_unit;
                    break;
            }
            // The drawable is resolved through the static activity reference rather than this
            // instance.
            trainImage.setImageDrawable(ContextCompat.getDrawable(currentActivity, defaultTrainImage));
        }
        //Set data
        trainText.setText(currentTrain.getNumber() + ": " + currentTrain.getName());
        snackbarLayout.addView(snackBarView, 0);

        // show snackbar
        snackbar.show();
    }

    /**
     * Does nothing if the layout has no stop-all button. The button starts disabled when the mode
     * is not 1 and there are no trains; otherwise it keeps its layout state.
     */
    private void setupStopAllButton() {
        final Button stopAllButton = findViewById(R.id.btnStopAll);
        if (stopAllButton == null) {
            return;
        }

        if (TcsManager.getMode() != 1 && TcsManager.getTrains().isEmpty()) {
            stopAllButton.setEnabled(false);
        }
        // The ModeChooser is added with no container, so it has no view here. Both of its
        // callbacks send an emergency stop with the current flag value and do not change the
        // button.
        ModeChooser modeChooser = ModeChooser.newInstance();
        modeChooser.setListener(new ModeChooser.Listener() {
            @Override
            public void onActivated() {
                TcsManager.getSession().sendEmergencyStop(stopAllActive ? 1 : 0);
            }

            @Override
            public void onDeactivated() {
                TcsManager.getSession().sendEmergencyStop(stopAllActive ? 1 : 0);
            }
        });
        // commit() is asynchronous, so the fragment is attached after onCreate returns.
        getSupportFragmentManager().beginTransaction()
                .add(modeChooser, "mc2:stopButton")
                .commit();

        stopAllButton.setOnClickListener(v -> onStopAllClick(stopAllButton, v));
    }

    /**
     * A null controller is ignored. onStart calls this each time with AppState's current
     * connection, and onDestroy later sets the listener to null.
     */
    private static void registerConnectionListener(ConnectionController connectionController) {
        if (connectionController == null) {
            return;
        }

        connectionController.setOnChangedStateListener(isConnected -> onTcpStateChanged(isConnected));
    }

    /**
     * Both outcomes need a selected device. Connecting marks it active and not ready and logs to
     * Crashlytics. Disconnecting marks it inactive, ready and locked, then shows the connection
     * error. The error is posted with runOnUiThread, so this may be called from a non-UI thread,
     * and it is skipped when no activity is live.
     */
    private static void applyConnectionState(boolean isConnected) {
        Device device = TcsManager.getSelectedDevice();
        if (device == null) {
            return;
        }

        if (isConnected) {
            device.setReady(false);
            device.setActive(true);
            FirebaseCrashlytics.getInstance().log("Connected to TCS.");
            return;
        }

        device.setActive(false);
        device.setReady(true);
        device.setLocked(true);
        if (currentActivity != null) {
            currentActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            new ActivityError().showError(ActivityError.ErrorCode.APP_ERR_CONNECTION);
                        }
                    }
            );
        }
    }

    /**
     * Needs a controller in AppState, otherwise no status listener is installed. The button is
     * hidden with GONE when AppState says so, but it still receives state updates. Each status
     * callback goes through a show* method, so controller threads never touch the view directly.
     */
    private void bindStopCallbacks() {
        TcsController controller = AppState.getController();
        if (controller == null) {
            return;
        }

        Button stopAllButton = findViewById(R.id.btnStopAll);
        if (AppState.isStopButtonHidden()) {
            stopAllButton.setVisibility(View.GONE);
        }

        // A stopped (idle) station offers go, and a firmware update shows the updating state.
        controller.setStatusListener(new TcsController.StatusListener() {
            @Override
            public void onStart() {
                showStopState(stopAllButton);
            }

            @Override
            public void onIdle() {
                showGoState(stopAllButton);
            }

            @Override
            public void onProgramming() {
                showProgrammingState(stopAllButton);
            }

            @Override
            public void onFirmwareUpdate() {
                showUpdatingState(stopAllButton);
            }
        });
    }

    /**
     * The sensor orientation is used only when it is asked for and the system auto-rotate setting
     * reads 1; every other case forces NOSENSOR. Example: true with auto-rotate 0 gives NOSENSOR.
     * The boxed Boolean parameter throws NullPointerException on unboxing if null is passed.
     */
    public static void setAutoOrientation(Boolean isAutoOrientation) {
        if (currentActivity == null) {
            return;
        }

        if (isAutoOrientation) {
            int rotate = Settings.System.getInt(currentActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            if (rotate == 1) {
                currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                return;
            }
        }
        currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    /**
     * The animator changes textColor between white and transparent in 500 ms passes, repeating
     * without end in reverse mode. The step interpolator makes the colour jump instead of fading.
     * The forward pass shows white then transparent for 250 ms each, and the reverse pass shows
     * the same colours in the opposite order. A second call does nothing while an animator already
     * exists, even on a different button.
     */
    private void startBlinking(Button stopAllButton) {
        if (blinkAnimator == null) {
            blinkAnimator = ObjectAnimator.ofInt(stopAllButton, "textColor", Color.WHITE, Color.TRANSPARENT);
            blinkAnimator.setDuration(500); // Set blinking speed (milliseconds)
            blinkAnimator.setInterpolator(new StepInterpolator(0.5f));
            blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
            blinkAnimator.setRepeatMode(ValueAnimator.REVERSE);
            blinkAnimator.start();
        }
    }

    /**
     * Gives an on/off timing curve: the output is 0 below the threshold and 1 at or above it.
     */
    private class StepInterpolator implements Interpolator {
        float threshold;

        public StepInterpolator(float threshold) {
            this.threshold = threshold;
        }

        @Override
        public float getInterpolation(float input) {
            // Example with threshold 0.5: input 0.49 gives 0 (start colour) and input 0.5 gives 1
            // (end colour).
            return (input < threshold) ? 0 : 1;
        }
    }

    /**
     * This method and the three after it post the matching apply* method to the UI thread through
     * the live activity. They do nothing once the activity has been destroyed.
     */
    private void showStopState(Button stopAllButton) {
        if (currentActivity == null) {
            return;
        }
        currentActivity.runOnUiThread(() -> applyStopState(stopAllButton));
    }

    private void showGoState(Button stopAllButton) {
        if (currentActivity == null) {
            return;
        }
        currentActivity.runOnUiThread(() -> applyGoState(stopAllButton));
    }

    private void showProgrammingState(Button stopAllButton) {
        if (currentActivity == null) {
            return;
        }
        currentActivity.runOnUiThread(() -> applyProgrammingState(stopAllButton));
    }

    private void showUpdatingState(Button stopAllButton) {
        if (currentActivity == null) {
            return;
        }
        currentActivity.runOnUiThread(() -> applyUpdatingState(stopAllButton));
    }

    /**
     * Called from onStart only in admin mode with the version check enabled and without the Wi-Fi
     * setup screen. The update screen opens only when hasNewerFirmware reports true.
     */
    private void startFwUpdateIfNeeded() {
        if (ActivityFwUpdate.hasNewerFirmware(this)) {
            startActivity(new Intent(getBaseContext(), ActivityFwUpdate.class));
        }
    }

    /**
     * The back key and the toolbar home item both come here. Only the dialog button's action,
     * exitApplication, actually closes the app.
     */
    private void confirmClose() {
        ActivityWait.showWaitWithButton(
                getString(R.string.reallyClose),
                getString(R.string.reallyClose_desc),
                ActivityWait.WaitType.TCS_WAIT_TYPE_BUTTON,
                this::exitApplication,
                getString(R.string.reallyCloseButton),
                null);
    }

    /**
     * After end() and cancel(), the text colour is set to white explicitly so a stopped blink
     * cannot leave the text transparent. Clearing the field lets the next blinking state create a
     * new animator.
     */
    private void applyStopState(Button stopAllButton) {
        if (blinkAnimator != null) {
            blinkAnimator.end();
            blinkAnimator.cancel();
            blinkAnimator = null;
        }

        stopAllActive = false;
        stopAllButton.setEnabled(true);
        stopAllButton.setText(R.string.textStopAll);
        stopAllButton.setTextColor(Color.WHITE);
        stopAllButton.setBackground(getDrawable(R.drawable.custom_button));
        DeviceModeChecker.stopAll(1, false);
    }

    /**
     * Only admin and user modes get the green background. In other modes the button is disabled
     * and keeps its previous background while it blinks. The button is not re-enabled here, so in
     * admin or user mode it keeps whatever enabled state it already had.
     */
    private void applyGoState(Button stopAllButton) {
        stopAllActive = true;
        stopAllButton.setText(R.string.textGoAll);
        startBlinking(stopAllButton);
        DeviceModeChecker.goAll(1, 250, 250);
        if (TcsManager.isAdminMode() || TcsManager.isUserMode()) {
            stopAllButton.setBackground(getDrawable(R.drawable.green_button));
            return;
        }
        stopAllButton.setEnabled(false);
    }

    /**
     * The button is disabled while programming. The flag is still set, so a key-triggered
     * emergency stop in this state sends 1.
     */
    private void applyProgrammingState(Button stopAllButton) {
        stopAllActive = true;
        stopAllButton.setEnabled(false);
        stopAllButton.setText(R.string.textProgramming);
        stopAllButton.setBackground(getDrawable(R.drawable.cyan_button));
        startBlinking(stopAllButton);
    }

    /**
     * Like the programming state, but with the updating text and a purple background.
     */
    private void applyUpdatingState(Button stopAllButton) {
        stopAllActive = true;
        stopAllButton.setEnabled(false);
        stopAllButton.setText(R.string.textUpdating);
        stopAllButton.setBackground(getDrawable(R.drawable.purple_button));
        startBlinking(stopAllButton);
    }

    /**
     * The busy flag is set first, before finish(). onStop tests it to skip the phone-call handling
     * and to call System.exit(0). After that the wait screen, AppState and TcsManager are cleared.
     */
    private void exitApplication(View view) {
        AppState.setBusy(true);
        finish();
        ActivityWait.reset();
        AppState.clear();
        TcsManager.clear();
    }

    /**
     * The view argument is unused; it only matches the click-listener shape. Does nothing if the
     * layout has no drawer.
     */
    private static void openDrawer(DrawerLayout drawer, View view) {
        if (drawer != null) {
            drawer.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * The view parameter exists only to match the wait-button callback used in onStart.
     */
    private static void dismissLoggingWarning(View view) {
        ActivityWait.reset();
    }

    /**
     * Asks for confirmation instead of finishing the activity directly.
     */
    @Override
    public void onBackPressed() {
        confirmClose();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the content view is swapped here. The pager, tab and button setup done in onCreate
        // does not run on this path.
        final int orientation = newConfig.orientation;

        // The horizontal layout is used only in landscape when AppState.isLandscapeAllowed() holds, the
        // system auto-rotate setting is 1 and the extended landscape layout is on. onCreate applies the same test
        // except the auto-rotate setting.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && AppState.isLandscapeAllowed()) {
            // Reads 0 when the system setting is absent. Example: landscape, landscape allowed,
            // auto-rotate 0 gives activity_tabs.
            int rotate = Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            if (rotate == 1 && AppState.isLandscapeExtended()) {
                setContentView(R.layout.activity_horizontal);
                return;
            }
        }
        setContentView(R.layout.activity_tabs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before any static helper or show* method runs, because they do nothing while
        // it is null.
        currentActivity = this;
        final int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && AppState.isLandscapeAllowed() && AppState.isLandscapeExtended()) {
            setContentView(R.layout.activity_horizontal);
        } else {
            setContentView(R.layout.activity_tabs);
        }
        // Seeds the volume-key timing, so the first press is measured from activity creation.
        lastKeyTime = System.currentTimeMillis();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.AppToolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(v -> openDrawer(drawer, v));
            // load settings fragment
            final FrameLayout frameContainer = findViewById(R.id.frame_container);
            if (frameContainer != null) {
                // A framework android.app fragment placed through getFragmentManager. It is
                // separate from the support manager that holds the tab pages.
                final android.app.Fragment preferenceFragment = new AppPreferencesFragment();
                // replace fragment
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, preferenceFragment)
                        .commit();

                // Set the container layout to be on top of the other views
                frameContainer.bringToFront();
            }
        }
        // Setup the ViewPager with a FragmentAdapter for the 2 screen variants (normal, wide).

        // The normal portrait orientation
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);

        // The horizontal orientation
        tabLayoutLeft = findViewById(R.id.tab_layout_left);
        viewPagerLeft = findViewById(R.id.view_pager_left);

        TabLayout tabLayoutRight = findViewById(R.id.tab_layout_right);
        ViewPager viewPagerRight = findViewById(R.id.view_pager_right);

        if (tabLayout != null) {
            // Only the main tab bar has this listener. The left pager follows the main bar's
            // selection here, and gets nothing more when it is null.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Lock swiping on the first tab while swiping is disabled
                    if (tab.getPosition() == 0 && !swipeEnabled) {
                        viewPager.setSwipeable(false);
                        if (viewPagerLeft==null) return;
                        viewPagerLeft.setSwipeable(false);
                    } else {
                        viewPager.setSwipeable(true);
                        if (viewPagerLeft==null) return;
                        viewPagerLeft.setSwipeable(true);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) { }
            });
        }

        Device device = TcsManager.getSelectedDevice();

        // The default icon is used when no device is selected or none of the type checks match.
        // The gateway check runs first, and the gateway and type-six devices share the same icon.
        int commandStationIcon = R.drawable.tcs_centrala_x;

        if (device != null) {
            if (device.isGatewayType()){
                commandStationIcon = R.drawable.tcs_centrala_1;
            } else if (device.isTypeSeven()) {
                commandStationIcon = R.drawable.tcs_centrala_2;
            } else if (device.isTypeSix()) {
                commandStationIcon = R.drawable.tcs_centrala_1;
            }
        }

        if (viewPager != null) {
            // Tab labels are set by position, so the increments must follow the adapter's page
            // order. Example: admin, not guest gives trains, accessories, autocontrol, CV and
            // command station at indexes 0 to 4. A guest who is not admin gets trains at 0 and
            // command station at 1.
            int tabIndex = 0;

            TabsPagerAdapter adapterNormal = new TabsPagerAdapter(
                    getSupportFragmentManager(), false, false, this);

            // Removes any child views left in the pager before the adapter is attached.
            viewPager.removeAllViewsInLayout();
            viewPager.setAdapter(adapterNormal);

            if (tabLayout != null) {
                tabLayout.removeAllTabs();
                // setupWithViewPager rebuilds the tabs from the adapter's titles. The custom views
                // below then replace how each tab looks.
                tabLayout.setupWithViewPager(viewPager);

                IconLabelView customTab = new IconLabelView(
                        this, R.string.tabTrains, R.drawable.train);
                tabLayout.getTabAt(tabIndex++).setCustomView(customTab);

                if (!TcsManager.isGuestMode()) {
                    customTab = new IconLabelView(
                            this, R.string.tabAccessories, R.drawable.bulb);
                    tabLayout.getTabAt(tabIndex++).setCustomView(customTab);

                    customTab = new IconLabelView(
                            this, R.string.tabAutocontrol, R.drawable.automation);
                    tabLayout.getTabAt(tabIndex++).setCustomView(customTab);
                }

                if (TcsManager.isAdminMode()) {
                    customTab = new IconLabelView(
                            this, R.string.tabProgCV, R.drawable.train_prog);
                    tabLayout.getTabAt(tabIndex++).setCustomView(customTab);
                }

                customTab = new IconLabelView(
                        this, R.string.tabCommandStation, commandStationIcon);
                tabLayout.getTabAt(tabIndex).setCustomView(customTab);
            }
        }

        // The left adapter has no accessories page, so the labels skip it too. Example: not guest,
        // not admin gives trains, autocontrol and command station.
        if (viewPagerLeft != null) {
            int tabIndexLeft = 0;

            TabsPagerAdapter adapterLeft = new TabsPagerAdapter(
                    getSupportFragmentManager(), true, false, this);

            viewPagerLeft.setAdapter(adapterLeft);

            if (tabLayoutLeft != null) {
                tabLayoutLeft.removeAllTabs();
                tabLayoutLeft.setupWithViewPager(viewPagerLeft);

                IconLabelView customTab = new IconLabelView(
                        this, R.string.tabTrains, R.drawable.train);
                tabLayoutLeft.getTabAt(tabIndexLeft++).setCustomView(customTab);

                if (!TcsManager.isGuestMode()) {
                    customTab = new IconLabelView(
                            this, R.string.tabAutocontrol, R.drawable.automation);
                    tabLayoutLeft.getTabAt(tabIndexLeft++).setCustomView(customTab);
                }

                if (TcsManager.isAdminMode()) {
                    customTab = new IconLabelView(
                            this, R.string.tabProgCV, R.drawable.train_prog);
                    tabLayoutLeft.getTabAt(tabIndexLeft++).setCustomView(customTab);
                }

                customTab = new IconLabelView(
                        this, R.string.tabCommandStation, commandStationIcon);
                tabLayoutLeft.getTabAt(tabIndexLeft).setCustomView(customTab);
            }
        }

        // The right adapter has no trains page but does have accessories. Example: not guest and
        // admin gives accessories, autocontrol, CV and command station at indexes 0 to 3.
        if (viewPagerRight != null) {
            int tabIndexRight = 0;

            TabsPagerAdapter adapterRight = new TabsPagerAdapter(
                    getSupportFragmentManager(), true, true, this);
            viewPagerRight.setAdapter(adapterRight);

            if (tabLayoutRight != null) {
                tabLayoutRight.removeAllTabs();

                tabLayoutRight.setupWithViewPager(viewPagerRight);

                if (!TcsManager.isGuestMode()) {
                    IconLabelView customTab = new IconLabelView(
                            this, R.string.tabAccessories, R.drawable.bulb);
                    tabLayoutRight.getTabAt(tabIndexRight++).setCustomView(customTab);

                    customTab = new IconLabelView(
                            this, R.string.tabAutocontrol, R.drawable.automation);
                    tabLayoutRight.getTabAt(tabIndexRight++).setCustomView(customTab);
                }

                if (TcsManager.isAdminMode()) {
                    IconLabelView customTab = new IconLabelView(
                            this, R.string.tabProgCV, R.drawable.train_prog);
                    tabLayoutRight.getTabAt(tabIndexRight++).setCustomView(customTab);
                }

                IconLabelView customTab = new IconLabelView(
                        this, R.string.tabCommandStation, commandStationIcon);
                tabLayoutRight.getTabAt(tabIndexRight).setCustomView(customTab);
            }
        }

        final TcsController controller = AppState.getController();
        if (controller != null) {
            // Hands the controller this activity before the stop callbacks are bound to it on the
            // next lines.
            controller.updateActivity(this);
            controller.setProgramming(true);
        }

        // Runs after the layout is set, since both methods look up btnStopAll in it.
        bindStopCallbacks();
        setupStopAllButton();
    }

    /**
     * TabsPagerAdapter provide the tab names and screen associated
     * with each tab.
     */
    public class TabsPagerAdapter extends FragmentPagerAdapter {

        /**
         * The list order is the page order, and the tab labels in onCreate depend on it.
         */
        private final List<PagerTab> tabs = new ArrayList<>();
        private Context context = null;

        public TabsPagerAdapter(
                FragmentManager fm, boolean left, boolean right, Context c) {
            // Every page fragment is created when the adapter is built, so each pager has its own
            // fragment instances. With left and right both false, the pages are trains,
            // accessories, autocontrol, CV and settings. With left only, accessories is dropped.
            // With left and right both true, trains is dropped. Accessories and autocontrol need a
            // non-guest mode, CV needs admin mode, and settings is always last.
            super(fm);
            context = c;

            if (!right) tabs.add(new PagerTab(new TrainsFragment(), R.string.tabTrains));

            if (!TcsManager.isGuestMode()) {
                // The accessories page is left out only for the left-only pager.
                if (!left || right) {
                    tabs.add(new PagerTab(new AccessoriesFragment(), R.string.tabAccessories));
                }
                tabs.add(new PagerTab(new AutoControlFragment(), R.string.tabAutocontrol));
            }
            if (TcsManager.isAdminMode()) {
                tabs.add(new PagerTab(new CvTabFragment(), R.string.tabProgCV));
            }
            tabs.add(new PagerTab(new SettingsFragment(), R.string.tabCommandStation));
        }

        private PagerTab getTab(int pos) {
            // A position greater than tabs.size() falls back to the first tab; any other position
            // indexes the list directly.
            return (pos > tabs.size())
                    ? tabs.get(0) : tabs.get(pos);
        }

        @Override
        public Fragment getItem(int pos) {
            return getTab(pos).fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is the tab's string resource, resolved through the context passed to the
            // constructor.
            return context.getString(getTab(position).titleRes);
        }

        private class PagerTab {
            /**
             * Pairs a page fragment with its tab title resource.
             */
            Fragment fragment;
            int titleRes;

            PagerTab(Fragment fragment, int titleRes) {
                this.fragment = fragment;
                this.titleRes = titleRes;
            }
        }
    }

//-- Onhardware Keys

    /**
     * Capture physical button key events and use them to control the current train.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Holds the function number for F1 to F10. It stays -1 for any other key, which means no
        // function toggle.
        int offs = -1;
        Locomotive currentTrain;

        // In device mode only four keys are handled. Volume up is consumed and ignored, volume
        // down and BUTTON_3 step the selected train backward and forward, and BUTTON_2 sends an
        // emergency stop. Every other key goes to super.
        if (DeviceModeChecker.isDeviceMode()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                currentTrain = TrainsFragment.selectPreviousTrain();
                // The train Snackbar goes on the main pager when its bar is on a tab other than
                // the first and both the pager and the train exist. Otherwise it goes on the left
                // pager under the same tests. If neither qualifies, nothing is shown but the key
                // is still consumed. Example: main bar on tab 0 with no left bar gives no
                // Snackbar.
                if (tabLayout == null || tabLayout.getSelectedTabPosition() == 0
                        || viewPager == null || currentTrain == null) {
                    if (tabLayoutLeft == null || tabLayoutLeft.getSelectedTabPosition() == 0) {
                        return true;
                    } else if (viewPagerLeft == null || currentTrain == null) {
                        return true;
                    }
                    showTrainSnackbar(viewPagerLeft, currentTrain, Snackbar.LENGTH_SHORT);
                    return true;
                }
                showTrainSnackbar(viewPager, currentTrain, Snackbar.LENGTH_SHORT);
                return true;
            }
            // Sends with the current flag value and leaves the button state unchanged.
            if (keyCode == KeyEvent.KEYCODE_BUTTON_2) {
                TcsManager.getSession().sendEmergencyStop(stopAllActive ? 1 : 0);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BUTTON_3) {
                currentTrain = TrainsFragment.selectNextTrain();
                if (tabLayout == null || tabLayout.getSelectedTabPosition() == 0
                        || viewPager == null || currentTrain == null) {
                    if (tabLayoutLeft == null || tabLayoutLeft.getSelectedTabPosition() == 0) {
                        return true;
                    } else if (viewPagerLeft == null || currentTrain == null) {
                        return true;
                    }
                    showTrainSnackbar(viewPagerLeft, currentTrain, Snackbar.LENGTH_SHORT);
                    return true;
                }
                showTrainSnackbar(viewPager, currentTrain, Snackbar.LENGTH_SHORT);
                return true;
            }
        } else if (AppState.isVolumeForSpeed()) {
                // Keyboard and media control applies only outside device mode and while
                // AppState.isVolumeForSpeed() holds; otherwise every key goes to super.
                long currentTime = System.currentTimeMillis();
                // Velocity is 1 by default. A gap under 120 ms uses the HIGH level, under 350 ms
                // MID, and under 500 ms LOW. Example: a press 200 ms after the previous one uses
                // MID, and a press after 800 ms uses 1.
                long timeDiff = currentTime - lastKeyTime;
                int velocity = 1;
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (timeDiff < 120) { // Fast press
                        velocity = AppState.getLevel("HIGH");
                    } else if (timeDiff < 350) { // Medium press
                        velocity = AppState.getLevel("MID");
                    } else if (timeDiff < 500) { // Slow press
                        velocity = AppState.getLevel("LOW");
                    }
                    Log.i("INC", "+" + velocity);
                    // Update key press time
                    lastKeyTime = System.currentTimeMillis();
                }

                if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    // Escape is not consumed. It falls through to the function check, where offs
                    // is still -1, and then reaches super.
                    TcsManager.getSession().sendEmergencyStop(stopAllActive ? 1 : 0);
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    Log.i("S", "Set speed: " + TrainsFragment.decreaseSpeed(velocity));
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    Log.i("S", "Set speed: " + TrainsFragment.increaseSpeed(velocity));
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_MUTE) {
                    TrainsFragment.stopTrain();
                    return true;
                }
                // Nastavi smer lokomotivy
                else if (keyCode == KeyEvent.KEYCODE_L) {
                    // L sets the selected train's direction to Locomotive.DEFAULT_FALSE and R sets
                    // it to DEFAULT_TRUE.
                    TrainsFragment.setSelectedTrainDirection(Locomotive.DEFAULT_FALSE);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_R) {
                    TrainsFragment.setSelectedTrainDirection(Locomotive.DEFAULT_TRUE);
                    return true;
                }
                else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                    // Same Snackbar rules as volume down in device mode.
                    currentTrain = TrainsFragment.selectPreviousTrain();
                    if (tabLayout == null || tabLayout.getSelectedTabPosition() == 0
                            || viewPager == null || currentTrain == null) {
                        if (tabLayoutLeft == null || tabLayoutLeft.getSelectedTabPosition() == 0) {
                            return true;
                        } else if (viewPagerLeft == null || currentTrain == null) {
                            return true;
                        }
                        showTrainSnackbar(viewPagerLeft, currentTrain, Snackbar.LENGTH_SHORT);
                        return true;
                    }
                    showTrainSnackbar(viewPager,currentTrain, Snackbar.LENGTH_SHORT);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                    currentTrain = TrainsFragment.selectNextTrain();
                    if (tabLayout == null || tabLayout.getSelectedTabPosition() == 0
                            || viewPager == null || currentTrain == null){
                        if (tabLayoutLeft == null || tabLayoutLeft.getSelectedTabPosition() == 0) {
                            return true;
                        } else if (viewPagerLeft == null || currentTrain == null) {
                            return true;
                        }
                        showTrainSnackbar(viewPagerLeft, currentTrain, Snackbar.LENGTH_SHORT);
                        return true;
                    }
                    showTrainSnackbar(viewPager, currentTrain, Snackbar.LENGTH_SHORT);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
                    // Na zdvihnutie funkcie
                    shiftHeld = true;
                } else if (keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT) {
                    // Modifier presses only set their flag. They are not consumed and still reach
                    // super.
                    altHeld = true;
                } else if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
                    ctrlHeld = true;
                }

                // F1-F9 map to functions 1-9, F10 to function 0
                if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F9) {
                    // Relies on KEYCODE_F1 to KEYCODE_F9 being consecutive codes. Example: F3
                    // gives 3, and F10 gives 0.
                    offs = keyCode - KeyEvent.KEYCODE_F1 + 1;
                } else if (keyCode == KeyEvent.KEYCODE_F10) {
                    offs = 0;
                }

                // Aplikacia funkcie
                if (offs >= 0) {
                    // Only one bank offset is applied: shift takes precedence over alt, and alt
                    // over ctrl. Example: Shift+Alt+F3 toggles 13 and Ctrl+F10 toggles 30, so the
                    // numbers span 0 to 39.
                    if (shiftHeld) {
                        offs += 10;
                    } else if (altHeld) {
                        offs += 20;
                    } else if (ctrlHeld) {
                        offs += 30;
                    }
                    TrainsFragment.toggleFunction(offs);
                    return true;
                }

        }
        // Keys not consumed above reach the default handling, as do all keys outside device mode
        // while volume-for-speed is off.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Track the release of modifier keys and consume the release of keys handled in onKeyDown.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Modifier flags are cleared in every mode, so a flag set before a mode change cannot stay
        // set once the key is released.
        if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
            shiftHeld = false;
        } else if (keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT) {
            altHeld = false;
        } else if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
            ctrlHeld = false;
        }

        // These releases are consumed in every mode. Releases of BUTTON_2, BUTTON_3, Escape and
        // the modifiers go to super.
        if (keyCode == KeyEvent.KEYCODE_L || keyCode == KeyEvent.KEYCODE_R ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT ||
                keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_MUTE ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT ||
                (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F10)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated; returning true still lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar home item asks for confirmation before closing, the same as back.
            case android.R.id.home:
                confirmClose();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Connection teardown only happens when a device is selected and its version check is
        // enabled. The connection listener is removed first, then the connection is paused on a
        // configuration change and kept in AppState. Otherwise it is stopped and removed from
        // AppState.
        if (TcsManager.getSelectedDevice() != null) {
            if (!TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
                if (statusPoller != null) {
                    statusPoller.stopPing();
                }
                if (AppState.getConnection() != null) {
                    AppState.getConnection().setOnChangedStateListener(null);
                    if (isChangingConfigurations()) {
                        AppState.getConnection().pause(this);
                    } else {
                        AppState.getConnection().stop(this);
                        AppState.setConnection(null);
                    }
                }
            }
        }
        // Cleared last, so the static helpers do nothing once the activity is gone.
        currentActivity = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling is restarted only by onStart, which creates a new PingManager.
        if (statusPoller != null) {
            statusPoller.stopPing();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the connection under the same device checks that onDestroy uses for pausing it.
        if (TcsManager.getSelectedDevice() != null) {
            if (!TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
                if (AppState.getConnection() != null) {
                    AppState.getConnection().resume(this);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        final TcsProtocol session = TcsManager.getSession();
        // The returned string is checked for marker substrings that pick a phone-call behaviour.
        // onStop checks the same markers.
        final String lastDevice = AppState.getOnPhoneCall();

        // Emergency stop if phone call is performed
        if (lastDevice.contains("onPhoneCall_emergency_stop")) {
            // Call only on transition
            if (session != null && AppState.isConnected()) {
                session.sendEmergencyStop(1);
                AppState.setConnected(false);
            }
        }
        Math.round(new AppSettings(this).getScreenDiagonal(this));

        // Without landscape permission the orientation is locked so the sensor cannot rotate it.
        if (!AppState.isLandscapeAllowed()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        Device device = TcsManager.getSelectedDevice();
        if (device != null) {
            // A secure Wi-Fi device opens the Wi-Fi setup screen and skips the firmware check. The
            // firmware check runs only in admin mode with the version check enabled.
            if (device.isWifi() && device.isSecure()){
                startActivity(new Intent(this, ActivityWifiCfg.class));
            }
            else if (TcsManager.isAdminMode() && !device.isVersionCheckDisabled()){
                startFwUpdateIfNeeded();
            }
            // Register for connection state changes
            registerConnectionListener(AppState.getConnection());

            // The PingManager is created only when the device's version check is enabled; onPause
            // and onDestroy stop it.
            if (!device.isVersionCheckDisabled()) {
                statusPoller = new PingManager();
                statusPoller.startPing();
            }
            // A warning is shown while the device has pending preferences. The line after it sets
            // the logging setting from the same flag on every start, so logging turns off again
            // when the flag clears.
            if (TcsManager.getSelectedDevice().isPendingPreferences()) {
                ActivityWait.showWaitWithButton(getString(R.string.warning),
                        getString(R.string.warning_logging_enabled),
                        ActivityWait.WaitType.TCS_WAIT_TYPE_BUTTON,
                        ActivityTabsFragment::dismissLoggingWarning,
                        getString(R.string.warning_ok),
                        null);
            }
            new AppSettings(this).setLoggingEnabled(TcsManager.getSelectedDevice().isPendingPreferences());

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        TcsProtocol session = TcsManager.getSession();
        String device = AppState.getOnPhoneCall();
        // Both phone-call branches are skipped while the app is busy, which includes an exit
        // through exitApplication.
        if (device.contains("onPhoneCall_emergency_stop") && !AppState.isBusy()) {
            // Call only on transition
            if (session != null) {
                // Reverses onStart: it sends 0 and sets the connected flag true again.
                session.sendEmergencyStop(0);
                AppState.setConnected(true);
            }
        } else if (device.contains("onPhoneCall_trains_stop") && !AppState.isBusy()) {
            List<Locomotive> trains = TcsManager.getTrains();
            if (session != null && trains != null) {
                for (int i = 0; i < trains.size(); i++){
                    // Only inverted trains are changed: their position is set to 0, then
                    // updateOnStation is called three times for each.
                    if (trains.get(i).isInverted()){
                        trains.get(i).setPosition(0);
                        for (int k = 0; k < 3; k++){
                            trains.get(i).updateOnStation();
                        }
                    }
                }
            }
        }
        // A busy flag at this point ends the whole process rather than just the activity.
        if (AppState.isBusy()) {
            System.exit(0);
        }
    }
}
