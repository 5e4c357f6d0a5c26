/*
 * Drives the accessories tab through Robolectric while StandInLink answers as the station.
 * Accessories are saved through TcsManager's session, the tab is opened on ViewPager page 1, and
 * every effect is waited for with StandInLink.await, because station replies arrive
 * asynchronously. The helpers read the image drawn for the first turnout, force a fresh station
 * query, long-press a row to get its popup menu, and pick activities out of the application's
 * started queue. Selection lives in static state, so tests reset checkedIndex or unselect the row
 * before ending.
 */
package com.tcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.Accessory;
import app.core.TcsManager;

/** A12: the accessories tab against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccessoriesTest {
    private StandInLink link;

    @After
    public void tearDown() throws Exception {
        link.close();
    }

    private static void add(Accessory acc) {
        TcsManager.getSession().sendAccSave(acc);
    }

    private static int turnoutImage(RelativeLayout panel) {
        // The third child of the panel's first tile is the turnout image; Robolectric's shadow
        // reports the drawable resource it was created from, which changes when that tile is
        // pressed.
        ImageView image = (ImageView) ((ViewGroup) panel.getChildAt(0)).getChildAt(2);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Asks the station for the accessory's outputs; its reply redraws the panel. */
    private static void askStation(Accessory acc, RelativeLayout panel) throws InterruptedException {
        // Emptying the panel first makes the await below pass only on a redraw caused by this
        // query, not on the views already shown.
        panel.removeAllViews();
        acc.notifyRefresh();
        StandInLink.await(() -> panel.getChildCount() > 0);
    }

    private static PopupWindow longPress(ActivityTabsFragment tabs, LinearLayout rows, int row) {
        // holdAndRelease performs the long press; the shadow application records the menu it opens
        // as the latest popup.
        StandInLink.holdAndRelease(rows.getChildAt(row));
        return shadowOf(tabs.getApplication()).getLatestPopupWindow();
    }

    private static Intent editStarted(ActivityTabsFragment tabs) throws InterruptedException {
        // A one-element array lets the lambda keep its match; each poll consumes one started
        // activity and skips any that are not ActivityEditAccessory.
        Intent[] edit = new Intent[1];
        StandInLink.await(() -> {
            Intent next = shadowOf(tabs.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(ActivityEditAccessory.class.getName())) edit[0] = next;
            return edit[0] != null;
        });
        return edit[0];
    }

    /** Answers Yes to the question the remove entry asks. */
    private static void confirm(ActivityTabsFragment tabs) {
        Intent confirm = shadowOf(tabs.getApplication()).getNextStartedActivity();
        // Other activities can be queued ahead of the confirmation, so they are skipped until
        // ActivityWait appears; that screen is then built and its Yes button pressed.
        while (!confirm.getComponent().getClassName().equals(ActivityWait.class.getName())) {
            confirm = shadowOf(tabs.getApplication()).getNextStartedActivity();
        }
        Robolectric.buildActivity(ActivityWait.class, confirm).setup().get().findViewById(R.id.btnYes).performClick();
    }

    @Test
    public void listFilterPanelAndMenu() throws Exception {
        link = new StandInLink();
        // Mode code 4 is TURNOUT, as AccessoryRulesTest shows, and eight outputs pair up into the
        // four turnouts the panel later draws.
        Accessory gate = new Accessory(0, "Gate", 3, Accessory.Category.TURNOUT, 4, 8);
        for (int i = 0; i < 8; i++) gate.configureOutput(i, i, i % 2 == 0 ? 1 : 2);  // STRAIGHT/LEFT pairs
        add(gate);
        add(new Accessory(0, "Lamp", 4, Accessory.Category.LIGHT, 1, 8));
        // Saves are answered asynchronously, so the tab is opened only once TcsManager lists both
        // accessories.
        StandInLink.await(() -> TcsManager.getAccessories().size() == 2);

        ActivityTabsFragment tabs = Robolectric.buildActivity(ActivityTabsFragment.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.view_pager)).setCurrentItem(1);
        LinearLayout rows = tabs.findViewById(R.id.layoutAcc);
        StandInLink.await(() -> rows.getChildCount() == 2);
        RadioGroup category = tabs.findViewById(R.id.acc_category);
        category.check(R.id.acc_category_light);
        // The light filter hides the turnout row and also shrinks TcsManager's accessory list, so
        // both counts are awaited; choosing all restores both.
        StandInLink.await(() -> rows.getChildCount() == 1 && TcsManager.getAccessories().size() == 1);
        category.check(R.id.acc_category_all);
        StandInLink.await(() -> rows.getChildCount() == 2 && TcsManager.getAccessories().size() == 2);

        // tapping the turnout asks the station for it, and the reply draws its four turnouts
        RelativeLayout panel = tabs.findViewById(R.id.layoutAccSwitches);
        rows.getChildAt(0).performClick();
        StandInLink.await(() -> panel.getChildCount() == 4);
        // The first tile starts with the vyhybka_ll image; a press changes it to vyhybka_lr at
        // once, before any station reply.
        assertEquals(R.drawable.vyhybka_ll, turnoutImage(panel));
        panel.getChildAt(0).performClick();
        assertEquals(R.drawable.vyhybka_lr, turnoutImage(panel));
        // the station switched the pair: a fresh query shows it
        Accessory shown = TcsManager.getAccessories().get(0);
        // Clearing address 0 locally means that only a new station reply can set it back to true.
        shown.setStateForAddress(0, false);
        rows.getChildAt(0).performClick();
        // The first click unselects the row and the second selects it again, which sends a new
        // query to the station.
        rows.getChildAt(0).performClick();
        // Passes only after the reply has set address 0 again and the panel shows its four
        // turnouts.
        StandInLink.await(() -> shown.getStateForAddress(0) && panel.getChildCount() == 4);
        assertEquals(R.drawable.vyhybka_lr, turnoutImage(panel));
        // Leaves the row unselected, because the tab's selection outlives this test.
        rows.getChildAt(0).performClick();

        // long press: duplicate, remove with confirmation, edit; the release selects no row
        PopupWindow menu = longPress(tabs, rows, 1);
        assertFalse(((TrainView) rows.getChildAt(1)).isChecked());
        menu.getContentView().findViewById(R.id.btnDuplicate).performClick();
        // The duplicate appears as a third row only after the station confirms it.
        StandInLink.await(() -> rows.getChildCount() == 3);
        // Removes the copy in row 2, which happens only after the confirmation question is
        // answered.
        longPress(tabs, rows, 2).getContentView().findViewById(R.id.btnRemove).performClick();
        confirm(tabs);
        StandInLink.await(() -> rows.getChildCount() == 2 && TcsManager.getAccessories().size() == 2);

        longPress(tabs, rows, 0).getContentView().findViewById(R.id.btnEdit).performClick();
        // The edit screen gets the accessory's address as the acc_id extra.
        assertEquals(TcsManager.getAccessories().get(0).getAddress(), editStarted(tabs).getIntExtra("acc_id", -1));

        // the demo station duplicates into a copy of its own, whose edit screen opens with its data
        TcsManager.getSelectedDevice().setVersionCheckDisabled(true);
        longPress(tabs, rows, 0).getContentView().findViewById(R.id.btnDuplicate).performClick();
        StandInLink.await(() -> rows.getChildCount() == 3);
        // The demo copy appears in row 1, and its edit screen opens with the address of the first
        // accessory in TcsManager's list.
        longPress(tabs, rows, 1).getContentView().findViewById(R.id.btnEdit).performClick();
        assertEquals(TcsManager.getAccessories().get(0).getAddress(), editStarted(tabs).getIntExtra("acc_id", -1));
    }

    @Test
    public void theCheckedRowFollowsTheSelectedAccessory() throws Exception {
        link = new StandInLink();
        // checkedIndex is static, so a selection left over from another test is cleared first.
        AccessoriesFragment.checkedIndex = -1;
        for (Accessory acc : new Accessory[]{new Accessory(0, "Lamp", 4, Accessory.Category.LIGHT, 1, 8),
                new Accessory(0, "Fan", 6, Accessory.Category.OTHER, 1, 8), new Accessory(0, "Pump", 8, Accessory.Category.OTHER, 1, 8)}) {
            // Three accessories at addresses 4, 6 and 8, each with eight outputs.
            for (int i = 0; i < 8; i++) acc.configureOutput(i, i, 1);  // every output shown
            add(acc);
        }
        StandInLink.await(() -> TcsManager.getAccessories().size() == 3);
        ActivityTabsFragment tabs = Robolectric.buildActivity(ActivityTabsFragment.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.view_pager)).setCurrentItem(1);
        LinearLayout rows = tabs.findViewById(R.id.layoutAcc);
        RelativeLayout panel = tabs.findViewById(R.id.layoutAccSwitches);
        StandInLink.await(() -> rows.getChildCount() == 3);
        // Selects the fan in row 1 and waits for the panel drawn from its station query.
        rows.getChildAt(1).performClick();
        StandInLink.await(() -> panel.getChildCount() > 0);

        // a copy of the lamp sorts before the fan, whose row stays the checked one
        longPress(tabs, rows, 0).getContentView().findViewById(R.id.btnDuplicate).performClick();
        StandInLink.await(() -> rows.getChildCount() == 4);
        // The lamp's copy pushes the fan to row 2, and the check moves with it instead of staying
        // at index 1.
        assertFalse(((TrainView) rows.getChildAt(1)).isChecked());
        assertTrue(((TrainView) rows.getChildAt(2)).isChecked());

        // the demo station drops the fan from its own list: its panel goes and no row is checked
        TcsManager.getSelectedDevice().setVersionCheckDisabled(true);
        // Removes the fan itself, the row that is checked.
        longPress(tabs, rows, 2).getContentView().findViewById(R.id.btnRemove).performClick();
        confirm(tabs);
        StandInLink.await(() -> rows.getChildCount() == 3 && TcsManager.getAccessories().size() == 3);
        assertEquals(0, panel.getChildCount());
        for (int i = 0; i < 3; i++) assertFalse(((TrainView) rows.getChildAt(i)).isChecked());
    }

    @Test
    public void tilePressesSwitchTheirOwnOutputs() throws Exception {
        link = new StandInLink();
        // Mode code 4 makes this a turnout accessory; only outputs 2 and 3 get a non-zero setting,
        // so the panel later shows a single tile for that pair.
        Accessory loop = new Accessory(0, "Goods loop", 5, Accessory.Category.TURNOUT, 4, 8);
        for (int i = 0; i < 8; i++) loop.configureOutput(i, i, i == 2 ? 1 : i == 3 ? 2 : 0);  // outputs 2/3 only
        add(loop);
        // Mode 0x15 is SW4_HOUSE, as AccessoryRulesTest shows.
        Accessory house = new Accessory(0, "House", 6, Accessory.Category.HOUSE, 0x15, 8);  // windows drive pairs
        for (int i = 0; i < 8; i++) house.configureOutput(i, i, 1);
        add(house);
        StandInLink.await(() -> TcsManager.getAccessories().size() == 2);
        ActivityTabsFragment tabs = Robolectric.buildActivity(ActivityTabsFragment.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.view_pager)).setCurrentItem(1);
        LinearLayout rows = tabs.findViewById(R.id.layoutAcc);
        RelativeLayout panel = tabs.findViewById(R.id.layoutAccSwitches);
        StandInLink.await(() -> rows.getChildCount() == 2);

        rows.getChildAt(0).performClick();
        StandInLink.await(() -> panel.getChildCount() == 1);
        // Pressing the only tile switches its pair; askStation then reads the result back from the
        // station.
        panel.getChildAt(0).performClick();
        Accessory shown = TcsManager.getAccessories().get(0);
        askStation(shown, panel);
        assertTrue(shown.getStateForAddress(2));
        // Output 2 is on, while output 0, which has no tile, stays off.
        assertFalse(shown.getStateForAddress(0));

        // window 4 switches the last pair
        rows.getChildAt(1).performClick();
        // Window tiles are looked up by view id; id 3 is window 4, and the await waits for the
        // redraw.
        StandInLink.await(() -> panel.findViewById(3) != null);
        panel.findViewById(3).performClick();
        Accessory shownHouse = TcsManager.getAccessories().get(1);
        askStation(shownHouse, panel);
        // Outputs 6 and 4 form the last pair: 6 is on and 4 is off.
        assertTrue(shownHouse.getStateForAddress(6));
        assertFalse(shownHouse.getStateForAddress(4));
        rows.getChildAt(1).performClick();  // unselect: the tab keeps its selection in static fields
    }
}
