package com.tcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.core.Accessory;
import app.core.TcsManager;

/** A13: a new accessory and an edited one, saved on the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EditAccessoryTest {
    /**
     * Created at the start of the test, before the tabs screen connects to it, and closed after
     * the test.
     */
    private StandInLink link;

    @After
    public void tearDown() throws Exception {
        link.close();
    }

    /**
     * Polls the started-activity queue and drops intents for other screens until one targets the
     * editor; the one-slot array lets the lambda keep the match. The editor is then built from
     * that intent, and the main looper is idled for 100 ms so its startup posts run before the
     * test touches its views.
     */
    private static ActivityEditAccessory started(ActivityTabsFragment tabs) throws InterruptedException {
        Intent[] found = new Intent[1];
        StandInLink.await(() -> {
            Intent next = shadowOf(tabs.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(ActivityEditAccessory.class.getName())) found[0] = next;
            return found[0] != null;
        });
        ActivityEditAccessory editor = Robolectric.buildActivity(ActivityEditAccessory.class, found[0]).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return editor;
    }

    /**
     * Joins the train_name text of every row with single spaces and trims the end, so two rows
     * give "West gate Villa", the form the awaits compare against.
     */
    private static String names(LinearLayout rows) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            b.append(((TextView) rows.getChildAt(i).findViewById(R.id.train_name)).getText()).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void newAndEditedAccessoryAreSavedAndListed() throws Exception {
        link = new StandInLink();
        ActivityTabsFragment tabs = Robolectric.buildActivity(ActivityTabsFragment.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Page 1 of the pager is the accessory page, whose list is layoutAcc.
        LinearLayout rows = tabs.findViewById(R.id.layoutAcc);

        tabs.findViewById(R.id.addAcc).performClick();
        ActivityEditAccessory editor = started(tabs);
        EditText name = editor.findViewById(R.id.editAccName);
        EditText number = editor.findViewById(R.id.editAccAddress);
        // Validation runs in a fixed order: category, then name, then address, and each save shows
        // only the first error it meets.
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals(editor.getString(R.string.errorNoCategory), ((TextView) editor.findViewById(R.id.textError)).getText().toString());
        ((RadioGroup) editor.findViewById(R.id.acc_category)).check(R.id.acc_category_turnout);
        // Idling lets the category change reach the type spinner before the spinner is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // the category picks the type: AccTypes is in the order of the mode codes
        assertEquals(Accessory.Mode.TURNOUT.getCode(), ((Spinner) editor.findViewById(R.id.editAccType)).getSelectedItemPosition());
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals(editor.getString(R.string.errorNoName), name.getError());
        name.setText("Gate");
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals(editor.getString(R.string.errorNoAddress), number.getError());
        // Setting the address alone refreshes the address line under it, checked here against the
        // turnout label for address 5.
        number.setText("5");
        assertEquals(editor.getString(R.string.txtXnetZ21Addr_turnout) + " | 21 | 22 | 23 | 24 | ",
                ((TextView) editor.findViewById(R.id.txtXnetZ21Addr)).getText().toString());
        // turnout 1 to the left, turnout 2 to the right; the preview draws both
        ViewGroup directions = editor.findViewById(R.id.tableRowTurnout);
        // The first turnout button is clicked once and the second twice; the saved accessory then
        // reads LEFT at address 1 and RIGHT at address 3.
        directions.getChildAt(0).performClick();
        directions.getChildAt(1).performClick();
        directions.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(2, ((ViewGroup) editor.findViewById(R.id.layoutTurnout)).getChildCount());
        editor.findViewById(R.id.btnSave).performClick();
        // The save counts only once the station has answered and the tab has listed again, so the
        // test waits on the visible row.
        StandInLink.await(() -> "Gate".equals(names(rows)));
        Accessory gate = TcsManager.getAccessories().get(0);
        assertEquals(5, gate.getNumber());
        assertEquals(Accessory.Mode.TURNOUT, gate.getMode());
        assertEquals(Accessory.Setting.LEFT.getCode(), gate.getSettingCodeForAddress(1));
        assertEquals(Accessory.Setting.RIGHT.getCode(), gate.getSettingCodeForAddress(3));

        // The long-press menu's edit button reopens the same accessory in a new editor.
        rows.getChildAt(0).performLongClick();
        shadowOf(tabs.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnEdit).performClick();
        editor = started(tabs);
        assertEquals("Gate", ((EditText) editor.findViewById(R.id.editAccName)).getText().toString());
        ((EditText) editor.findViewById(R.id.editAccName)).setText("West gate");
        editor.findViewById(R.id.btnSave).performClick();
        StandInLink.await(() -> "West gate".equals(names(rows)));
        // Still one accessory: the edit replaced the entry instead of adding one.
        assertEquals(1, TcsManager.getAccessories().size());

        // a house without SW4: window 1 stands for output 0
        tabs.findViewById(R.id.addAcc).performClick();
        editor = started(tabs);
        ((EditText) editor.findViewById(R.id.editAccName)).setText("Villa");
        ((EditText) editor.findViewById(R.id.editAccAddress)).setText("7");
        ((RadioGroup) editor.findViewById(R.id.acc_category)).check(R.id.acc_category_house);
        // The house preview is rebuilt after the category change, so the looper is idled before
        // its view with id 0 is clicked.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ((ViewGroup) editor.findViewById(R.id.layoutTurnout)).findViewById(0).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        editor.findViewById(R.id.btnSave).performClick();
        StandInLink.await(() -> "West gate Villa".equals(names(rows)));
        // Villa is second in the list, after West gate, matching the row order.
        Accessory villa = TcsManager.getAccessories().get(1);
        assertEquals(Accessory.Mode.HOUSE, villa.getMode());
        assertEquals(3, villa.getSettingCodeForAddress(0));
        assertEquals(1, villa.getSettingCodeForAddress(1));

        // saved without a session or a selected station, as after the app's process was restarted:
        // the editor closes
        rows.getChildAt(0).performLongClick();
        shadowOf(tabs.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnEdit).performClick();
        editor = started(tabs);
        // Called after the editor has opened, so the save finds neither a session nor a station,
        // and the editor must close instead of sending.
        StandInLink.processRestarted();
        editor.findViewById(R.id.btnSave).performClick();
        assertTrue(editor.isFinishing());
    }
}
