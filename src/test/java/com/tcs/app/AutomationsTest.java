/*
 * Drives the automations tab on ViewPager page 2 through Robolectric while StandInLink answers as
 * the station. Automations are added through the session, and most waits compare groups(), which
 * flattens the adapter into tokens of group name plus child count, such as "Depot1 Yard2" followed
 * by the unknown label and 1. childMenu opens a row's menu with a plain click and groupMenu with a
 * long click on a group; both return the latest popup, and started waits for a given activity in
 * the started queue. Each test opens its own link, which tearDown closes.
 */
package com.tcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.Macro;
import app.core.TcsManager;
import app.ui.AutoControlAdapter;

/** A14: the automations tab against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AutomationsTest {
    private StandInLink link;
    private ActivityTabsFragment tabs;
    private ExpandableListView list;

    @After
    public void tearDown() throws Exception {
        link.close();
    }

    private AutoControlAdapter adapter() {
        return (AutoControlAdapter) list.getExpandableListAdapter();
    }

    private String groups() {
        StringBuilder b = new StringBuilder();
        for (int g = 0; g < adapter().getGroupCount(); g++) {
            b.append(adapter().getGroup(g)).append(adapter().getChildrenCount(g)).append(' ');
        }
        return b.toString().trim();
    }

    private PopupWindow childMenu(int group, int child) {
        // Expanding the group gives the child a flat list position, and a click at that position
        // opens the item menu.
        View row = adapter().getChildView(group, child, false, null, list);
        list.expandGroup(group);
        list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        return shadowOf(tabs.getApplication()).getLatestPopupWindow();
    }

    private PopupWindow groupMenu(int group) {
        View row = adapter().getGroupView(group, false, null, list);
        // Calls the long-click listener directly with the group's packed position, because the row
        // is not laid out in the list.
        list.getOnItemLongClickListener().onItemLongClick(list, row, group, ExpandableListView.getPackedPositionForGroup(group));
        return shadowOf(tabs.getApplication()).getLatestPopupWindow();
    }

    private Intent started(Class<?> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        StandInLink.await(() -> {
            Intent next = shadowOf(tabs.getApplication()).getNextStartedActivity();
            // Started activities of other types are consumed and skipped until one of the wanted
            // type appears.
            if (next != null && next.getComponent().getClassName().equals(type.getName())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void groupedListAndItsMenus() throws Exception {
        link = new StandInLink();
        for (String name : new String[]{"Yard:Lights", "Yard:Gate", "Depot:Fan", "Loose"}) {
            TcsManager.getSession().sendAutomationAdd(new Macro(0, name, true, 0));
        }
        tabs = Robolectric.buildActivity(ActivityTabsFragment.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.view_pager)).setCurrentItem(2);
        list = tabs.findViewById(R.id.listAc);
        String unknown = tabs.getString(R.string.autocontrol_unknown_category);
        // Depot sorts first, Yard holds two entries, and the ungrouped Loose is last.
        StandInLink.await(() -> groups().equals("Depot1 Yard2 " + unknown + "1"));

        // tap: disable, then the station reports it
        Macro fan = adapter().getChild(0, 0);
        childMenu(0, 0).getContentView().findViewById(R.id.btnEnable).performClick();
        // Waits until the station's report clears the enabled flag on this same Macro object.
        StandInLink.await(() -> !fan.isEnabled());
        childMenu(0, 0).getContentView().findViewById(R.id.btnDuplicate).performClick();
        // The copy joins Depot, making two.
        StandInLink.await(() -> groups().startsWith("Depot2 "));
        childMenu(0, 1).getContentView().findViewById(R.id.btnRemove).performClick();
        Robolectric.buildActivity(ActivityWait.class, started(ActivityWait.class)).setup().get()
                .findViewById(R.id.btnYes).performClick();
        // The second Depot entry is removed once Yes is pressed in ActivityWait.
        StandInLink.await(() -> groups().startsWith("Depot1 "));
        childMenu(1, 0).getContentView().findViewById(R.id.btnEdit).performClick();
        // The edit screen receives the automation's key as acId.
        assertEquals(adapter().getChild(1, 0).getKey(), started(ActivityNewAutoControl.class).getIntExtra("acId", -1));

        // long press on a group: disable all, enable all, rename
        groupMenu(1).getContentView().findViewById(R.id.btnDisable).performClick();
        // Disabling the group reaches both of its members.
        StandInLink.await(() -> !adapter().getChild(1, 0).isEnabled() && !adapter().getChild(1, 1).isEnabled());
        groupMenu(1).getContentView().findViewById(R.id.btnEnable).performClick();
        StandInLink.await(() -> adapter().getChild(1, 0).isEnabled() && adapter().getChild(1, 1).isEnabled());
        groupMenu(1).getContentView().findViewById(R.id.btnRename).performClick();
        Intent rename = started(ActivityRenameGroup.class);
        assertEquals("Yard", rename.getStringExtra("group"));
        ActivityRenameGroup renamer = Robolectric.buildActivity(ActivityRenameGroup.class, rename).setup().get();
        ((EditText) renamer.findViewById(R.id.editGroup)).setText("Station");
        renamer.findViewById(R.id.btnSave).performClick();
        // Saving the new name moves both Yard entries under Station.
        StandInLink.await(() -> groups().equals("Depot1 Station2 " + unknown + "1"));
        TcsManager.getSwitches().clear();
        TcsManager.getSession().sendAutomationList();
        // After the local list is cleared and refetched from the station, both entries still
        // belong to Station, so the station stored the rename.
        StandInLink.await(() -> TcsManager.getSwitches().size() == 4);
        assertEquals(2, TcsManager.getSwitches().stream().filter(m -> m.getGroup().equals("Station")).count());

        // the demo station duplicates into a copy of its own
        TcsManager.getSelectedDevice().setVersionCheckDisabled(true);
        Macro loose = adapter().getChild(2, 0);
        childMenu(2, 0).getContentView().findViewById(R.id.btnDuplicate).performClick();
        // The demo copy is added at once, with no await: five entries, the copy a new object and
        // the original still present.
        assertEquals(5, TcsManager.getSwitches().size());
        assertNotSame(TcsManager.getSwitches().get(3), TcsManager.getSwitches().get(4));
        assertTrue(TcsManager.getSwitches().contains(loose));
        assertEquals("Depot1 Station2 " + unknown + "2", groups());
    }

    @Test
    public void oldFirmwareOnlyWarns() throws Exception {
        link = new StandInLink();
        // This hardware version counts as old firmware: the tab shows the warning and hides the
        // Add button.
        TcsManager.getSelectedDevice().setHardwareVersion(new byte[]{2, 2, 4});
        tabs = Robolectric.buildActivity(ActivityTabsFragment.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.view_pager)).setCurrentItem(2);
        StandInLink.await(() -> tabs.findViewById(R.id.layoutVersionWarning) != null);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.layoutVersionWarning).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.btnAdd).getVisibility());
    }
}
