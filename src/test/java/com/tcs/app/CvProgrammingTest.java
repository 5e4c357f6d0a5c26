/*
 * Exercises CvTabFragment and the CV read and write screens against a StandInLink station opened
 * in connect and closed in close. openTab stores a train on the station, waits until the train
 * list has come back, and hosts the tab in a plain FragmentActivity. run types a CV number and
 * value, taps a button, and waits until the tab enables the button again after the station's
 * reply, then requires an empty error text. popup reaches the address actions through the menu of
 * the first row in the programming-track layout.
 */
package com.tcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.core.Locomotive;
import app.core.Sensor;
import app.core.TcsManager;

/** A17 and A18: CVs read and written on the station stand-in's programming and main tracks. */
@RunWith(RobolectricTestRunner.class)
public class CvProgrammingTest {
    private StandInLink link;
    private ActivityController<FragmentActivity> host;
    private CvTabFragment tab;

    @Before
    public void connect() throws Exception {
        link = new StandInLink();
    }

    @After
    public void close() throws Exception {
        link.close();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types cv (and value) and taps the button; waits until the reply has enabled the button again. */
    private static void run(View root, int button, int cv, String value) throws Exception {
        ((TextView) root.findViewById(R.id.txtCVnum)).setText("" + cv);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the item spinner follows the CV
        if (value != null) ((TextView) root.findViewById(R.id.txtValCV)).setText(value);
        root.findViewById(button).performClick();
        StandInLink.await(() -> root.findViewById(button).isEnabled()); // the track's train row has a progressWait too
        // Each step fails at once on any error text, not only at a later value check.
        assertEquals("", text(root, R.id.textError));
    }

    /**
     * The menu is taken as the latest popup Robolectric has shown, so each call opens exactly one.
     */
    private static void popup(View tab, int button) {
        ((android.view.ViewGroup) tab.findViewById(R.id.layoutProgRail)).getChildAt(0).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(button).performClick();
    }

    /** Stores the train on the stand-in, then opens the CV tab. */
    private View openTab(Locomotive train) throws Exception {
        TcsManager.getSession().sendTrainAdd(train);
        // Asks again on every poll until the station's list holds exactly the one train.
        StandInLink.await(() -> {
            TcsManager.getSession().sendListTrains(Locomotive.LocoType.NONE, 0);
            return TcsManager.getTrains().size() == 1;
        });
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        tab = new CvTabFragment();
        // commitNow attaches the fragment at once, so getView below is not null.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the first item selection fills only the CV
        return tab.getView();
    }

    @Test
    public void cvTabWritesReadsAndChangesTheAddress() throws Exception {
        View v = openTab(new Locomotive("Diesel 750", 40, 128, 2, 5, 0));

        // programming track: a long address 1234 (CV29 bit 5, CV17 = 0xC0 | 4, CV18 = 210)
        run(v, R.id.btnProg, 29, "38");
        run(v, R.id.btnProg, 17, "196");
        run(v, R.id.btnProg, 18, "210");
        run(v, R.id.btnRead, 29, null);
        assertEquals("38", text(v, R.id.txtValCV));

        popup(v, R.id.btnUpdateAddress); // read address: CV29, then CV17 and CV18
        // Awaited because the tab reads its three CVs one reply after another.
        StandInLink.await(() -> tab.decoderAddress == 1234);

        popup(v, R.id.btnChangeAddress); // to the short address 5: CV29 bit 5 cleared, CV1 = 5
        // The change screen is started with the address just read.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(1234, open.getIntExtra("selAddress", 0));
        ActivityTrainAddress change = Robolectric.buildActivity(ActivityTrainAddress.class, open).setup().get();
        ((TextView) change.findViewById(R.id.editAddress)).setText("5");
        change.findViewById(R.id.btnSave).performClick();
        StandInLink.await(change::isFinishing);
        host.pause().resume(); // the tab takes over the address it was handed
        assertEquals(5, tab.decoderAddress);
        run(v, R.id.btnRead, 29, null);
        // Clearing bit 5 from 38 gives 38 - 32 = 6.
        assertEquals("6", text(v, R.id.txtValCV));
        run(v, R.id.btnRead, 1, null);
        assertEquals("5", text(v, R.id.txtValCV));

        // main track, through the train: CV1 is refused there, CV3 goes to the train's decoder
        ((RadioGroup) v.findViewById(R.id.rgType)).check(R.id.write_type_normalrail);
        // On the main track the write and the read both go through the train, so 10 reads back.
        run(v, R.id.btnProg, 3, "10");
        run(v, R.id.btnRead, 3, null);
        assertEquals("10", text(v, R.id.txtValCV));
        ((RadioGroup) v.findViewById(R.id.rgType)).check(R.id.write_type_prograil);
        // Back on the programming track, that decoder never had CV3 written, so it reads 0.
        run(v, R.id.btnRead, 3, null);
        assertEquals("0", text(v, R.id.txtValCV));
    }

    @Test
    public void aCvWrittenOnTheProgrammingTrackReadsBackWithRailComOffAndOn() throws Exception {
        // a train at 3, the address of the factory-fresh decoder on the programming track
        View v = openTab(new Locomotive("Steam", 3, 128, 1, 5, 0));
        run(v, R.id.btnProg, 4, "19");
        run(v, R.id.btnRead, 4, null);
        assertEquals("19", text(v, R.id.txtValCV));

        ActivityStationSettings settings = Robolectric.buildActivity(ActivityStationSettings.class).setup().get();
        // Idles after choosing DCC so the preference fragment is in place before it is looked up.
        settings.findViewById(R.id.proto_dcc).performClick();
        ShadowLooper.idleMainLooper();
        ((CheckBoxPreference) ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings))
                .findPreference("settingsTcsRailcomEnable")).setChecked(true);
        // Waits until the station's answer to the setting has updated the selected device.
        StandInLink.await(TcsManager.getSelectedDevice()::isTestMode);
        host.pause().resume(); // the tab asks for RailCom sensor 0 again
        // The read below only counts once RailCom sensor 0 reports active.
        StandInLink.await(() -> {
            Sensor railCom = Sensor.findSensor(0, Sensor.SensorType.SENSOR_TYPE_RAILCOM);
            return railCom != null && railCom.getActive();
        });
        run(v, R.id.btnRead, 4, null);
        // The value must be unchanged from the read made before RailCom was turned on.
        assertEquals("19", text(v, R.id.txtValCV));
    }

    @Test
    public void writeAndAddressScreensSendNothingWithoutASession() throws Exception {
        // as when the screens come back after the app's process ended
        StandInLink.processRestarted();
        // An empty intent carries none of the extras these screens normally get; with no
        // assertions, the test passes if both clicks return without throwing.
        ActivityWriteCV write = Robolectric.buildActivity(ActivityWriteCV.class, new Intent()).setup().get();
        ((TextView) write.findViewById(R.id.txtCVnum)).setText("3");
        ((TextView) write.findViewById(R.id.txtValCV)).setText("7");
        write.findViewById(R.id.btnProg).performClick();
        ActivityTrainAddress change = Robolectric.buildActivity(ActivityTrainAddress.class, new Intent()).setup().get();
        ((TextView) change.findViewById(R.id.editAddress)).setText("5");
        change.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void readAndWriteScreensKeepTheScreenOnByOneSetting() throws Exception {
        TcsManager.setKeepScreenOn(true);
        ActivityWriteCV write = Robolectric.buildActivity(ActivityWriteCV.class, new Intent()).setup().get();
        View w = write.getWindow().getDecorView();
        run(w, R.id.btnProg, 8, "13");
        ActivityReadCV read = Robolectric.buildActivity(ActivityReadCV.class, new Intent()).setup().get();
        View r = read.getWindow().getDecorView();
        run(r, R.id.btnRead, 8, null);
        assertEquals("13", text(r, R.id.txtValCV));
        // 13 is 8 + 4 + 1, shown as eight binary digits.
        assertEquals("0b00001101", text(r, R.id.textBinary));
        for (android.app.Activity a : new android.app.Activity[]{write, read})
            assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        TcsManager.setKeepScreenOn(false);
        // Fresh screens are built after the change; the flag is set when a screen is created, so
        // these must lack it.
        write = Robolectric.buildActivity(ActivityWriteCV.class, new Intent()).setup().get();
        read = Robolectric.buildActivity(ActivityReadCV.class, new Intent()).setup().get();
        for (android.app.Activity a : new android.app.Activity[]{write, read})
            assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
