/*
 * Shows automation macros in an expandable list, with one group per macro group name and one child
 * row per macro. rebuildGroups sorts the macro list passed to the constructor in place. It then
 * splits that list into two parallel lists, group names and per-group macros, which every getter
 * reads by position. refresh repeats that split and notifies observers, so callers must call it
 * after changing the list. Child rows turn a macro's conditions and commands into HTML summaries,
 * looking up trains, accessories and other macros through TcsManager, and their run button hands
 * the macro to the current session.
 */
package app.ui;

import app.core.Accessory;
import app.core.Locomotive;
import app.core.Macro;
import app.core.Sensor;
import app.core.TcsManager;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tcs.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AutoControlAdapter extends BaseExpandableListAdapter {

    /**
     * Caches a row's subviews in the row's tag so a recycled row skips the lookups; group rows use
     * the same holder but fill every field except mainLayout.
     */
    private static class ChildViewHolder {

        LinearLayout sensorsLayout;
        Button runButton;
        RelativeLayout mainLayout;
        TextView nameText, sensorIconsText, sensorsText, controlIconsText, controlsText;
    }

    private final Context context;
    /**
     * The caller's list, kept by reference and sorted in place by rebuildGroups; when it is null
     * no groups are built.
     */
    private final List<Macro> autoControls;
    /**
     * Parallel to groupItems: entry i is the display name of the group whose macros are in
     * groupItems entry i.
     */
    private List<String> groupNames = new ArrayList<>();
    /**
     * One list of macros per group, each in the sorted order of autoControls.
     */
    private List<List<Macro>> groupItems = new ArrayList<>();

    public AutoControlAdapter(Context context, List<Macro> autoControls) {

        this.context = context;
        this.autoControls = autoControls;

        // Groups are built once here, so later changes to the list show only after refresh.
        rebuildGroups();
    }

    private void rebuildGroups() {

        // Index of the next new group; it equals groupNames.size() whenever a group is added, so
        // it addresses the list just appended.
        int groupIndex = 0;

        // A null list returns before anything is built, leaving both group lists empty, so the
        // adapter shows no groups.
        if (autoControls == null) return;

        // Sorting first fixes both the group order, by first appearance, and the macro order
        // within each group, using the macros' natural order.
        Collections.sort(autoControls);

        // Both lists are cleared together so their indexes stay aligned.
        groupItems.clear();
        groupNames.clear();

        // A new name opens a group. A name already seen adds the macro to that name's group.
        for (int index = 0; index < autoControls.size(); index++) {

            Macro macro = autoControls.get(index);
            String groupName = macro.getGroup();

            // Macros with an empty group name share one group under the localized unknown-category
            // label.
            if (groupName.isEmpty())
                groupName = context.getString(R.string.autocontrol_unknown_category);

            // Example: sorted macros with groups Yard, empty, Yard give names [Yard, unknown
            // label] and items [[first, third], [second]].
            if (!groupNames.contains(groupName)) {

                groupNames.add(groupName);
                groupItems.add(new ArrayList<>());

                groupItems.get(groupIndex).add(macro);
                groupIndex++;
            } else {

                // indexOf finds the group opened earlier by a linear search over the names.
                groupItems.get(groupNames.indexOf(groupName)).add(macro);
            }
        }
    }

    /**
     * When there is no session the tap is dropped and nothing is sent.
     */
    private static void onRunClicked(Macro mc, View v) {

        if (TcsManager.getSession() != null)
            TcsManager.getSession().sendAutomationRun(mc);
    }

    @Override
    public boolean areAllItemsEnabled() {

        // Returns true only when every macro in every group is enabled, and also when there are no
        // groups.
        for (int groupIndex = 0; groupIndex < groupItems.size(); groupIndex++) {

            List<Macro> items = groupItems.get(groupIndex);

            for (int childIndex = 0; childIndex < items.size(); childIndex++) {

                Macro mc = items.get(childIndex);
                if (!mc.isEnabled()) return false;
            }
        }
        return true;
    }

    @Override
    public Macro getChild(int groupPosition, int childPosition) {

        // Out-of-range positions return null instead of throwing.
        if (groupPosition < groupItems.size()) {

            List<Macro> items = groupItems.get(groupPosition);
            if (childPosition < items.size())
                return items.get(childPosition);
        }
        return null;
    }

    @Override
    public String getGroup(int groupPosition) {

        if (groupPosition < groupNames.size())
            return groupNames.get(groupPosition);

        return null;
    }

    /**
     * Call after the macro list changes: it rebuilds the groups, then invalidates and notifies
     * observers so the list redraws from the new groups. It is the only synchronized method here,
     * so it orders refreshes against each other but not against the getters.
     */
    public synchronized void refresh() {

        rebuildGroups();

        this.notifyDataSetInvalidated();
        this.notifyDataSetChanged();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        if (groupPosition < groupItems.size()) {

            List<Macro> items = groupItems.get(groupPosition);
            if (childPosition < items.size())
                return items.get(childPosition).getKey();
        }
        return 0;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ChildViewHolder viewHolder;
        View rowView;

        // Positions past the current groups or items return no view.
        if (groupPosition >= groupNames.size()) return null;
        if (groupPosition >= groupItems.size()) return null;

        List<Macro> items = groupItems.get(groupPosition);
        if (childPosition >= items.size()) return null;

        if (convertView == null) {

            // Inflating this way requires context to be an Activity.
            rowView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_auto_control, parent, false);

            viewHolder = new ChildViewHolder();

            viewHolder.mainLayout = rowView.findViewById(R.id.mainLayout);
            viewHolder.nameText = rowView.findViewById(R.id.name);
            viewHolder.sensorIconsText = rowView.findViewById(R.id.txtSensorsIcons);
            viewHolder.sensorsText = rowView.findViewById(R.id.txtSensors);
            viewHolder.sensorsLayout = rowView.findViewById(R.id.layoutSensors);

            viewHolder.controlIconsText = rowView.findViewById(R.id.txtControlsIcons);
            viewHolder.controlsText = rowView.findViewById(R.id.txtControls);
            viewHolder.runButton = rowView.findViewById(R.id.btnRun);

            rowView.setTag(viewHolder);
        } else {

            rowView = convertView;
            viewHolder = (ChildViewHolder) rowView.getTag();
        }

        // Sizes are dp values converted to pixels: 40 dp icons, a 20 dp left indent and a 5 dp top
        // offset for the play icon.
        AppSettings cfg = new AppSettings(context);
        int iconSize = (int) cfg.dpToPx(40);
        int iconDist = (int) cfg.dpToPx(20);
        int marginTop = (int) cfg.dpToPx(5);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.mainLayout.getLayoutParams();
        params.leftMargin = iconDist;

        viewHolder.mainLayout.setLayoutParams(params);
        // Made visible on every bind because a row with no conditions hides it further down, and
        // the row may be reused.
        viewHolder.sensorsLayout.setVisibility(View.VISIBLE);

        Macro mc = items.get(childPosition);

        viewHolder.nameText.setText(mc.getShortName());
        // A disabled macro gets no run button and a disabled row.
        viewHolder.runButton.setVisibility(mc.isEnabled() ? View.VISIBLE : View.GONE);

        rowView.setEnabled(mc.isEnabled());
        viewHolder.mainLayout.setEnabled(mc.isEnabled());

        Drawable image = ContextCompat.getDrawable(context, R.drawable.play_icon);
        // The bounds shift the icon down, so it spans marginTop to marginTop + iconSize pixels.
        image.setBounds(0, marginTop, iconSize, marginTop + iconSize);
        viewHolder.runButton.setCompoundDrawables(null, image, null, null);

        int delay = mc.getInterval();
        String sensorsToLook = "[";
        String controlsToDo = "[";

        // Priority 1 joins the conditions with the localized AND label, and any other value uses
        // OR; both labels are silver.
        String groupDiv = mc.getPriority() == 1 ? "<font color='silver'>" + context.getString(R.string.autoControlTypeAnd) + "</font>" : "<font color='silver'>" + context.getString(R.string.autoControlTypeOr) + "</font>";

        // Each condition adds its sensor type label, sensor id and "== 1" or "== 0". A condition
        // without a sensor adds nothing but is still followed by a joining label. Example: two
        // conditions on sensors 3 (state true) and 4 (state false) with priority 1 give "[ label 3
        // == 1 AND label 4 == 0 ]", with AND in bold silver.
        for (int i = 0; i < mc.getItems().size(); i++) {

            Macro.Item item;

            Sensor sensor;
            boolean sstate;

            item = mc.getItems().get(i);
            sensor = item.getAddress();
            sstate = item.getState();
            sensorsToLook += sensor == null ? "" : " " + sensor.getType().getLabel() + " " + sensor.getSensorId() + " == " + (sstate ? "1" : "0");

            if (i < mc.getItems().size() - 1)
                sensorsToLook += " <strong>" + groupDiv + "</strong>";
        }

        // With no conditions the text becomes "[ ----- ]".
        sensorsToLook = mc.getItems().size() == 0 ? sensorsToLook + " -----" : sensorsToLook;
        sensorsToLook += " ]";

        int rId = 0;
        String sIcon = "";
        String cIcon = "";

        // The summary is chosen in this order. A positive interval replaces the conditions with "[
        // Ns ]" and an icon glyph, so interval 30 gives "[  30s ]". Otherwise a positive repeat
        // count is looked up as a macro and its name is shown, keeping the condition text if no
        // macro is found. Otherwise a macro with no conditions hides the sensor line.
        if (delay > 0) {

            sensorsToLook = "[  " + delay + "s ]";
            sIcon = "\uf2f1 ";
        } else {

            if (mc.getRepeatCount() > 0) {

                Macro srcMc = TcsManager.getSwitch(mc.getRepeatCount());
                if (srcMc != null)
                    sensorsToLook = "[ " + srcMc.getName() + " ]";
            } else if (mc.getItems().size() == 0) {
                viewHolder.sensorsLayout.setVisibility(View.GONE);
            }
        }

        viewHolder.sensorIconsText.setText(sIcon);
        // fromHtml renders the bold and font tags built above.
        viewHolder.sensorsText.setText(AppSettings.fromHtml(sensorsToLook));

        // Active macros get a glyph before the command summary; otherwise cIcon stays empty, which
        // clears the glyph on a reused row.
        if (mc.isActive()) cIcon = "\uf074 ";

        // Each command appends its own text, and " |" goes between commands even when a lookup
        // fails and a command adds nothing. Example: a type 2 train command with amount 2 and
        // inverted set on a train named Loco, then a slot command whose slot 0 has address 3 and
        // state true on an accessory named Gate, give "[ Loco F2=1 | Gate sw3=1 ]".
        for (int i = 0; i < mc.getCommands().size(); i++) {

            Macro.Command cmd = mc.getCommands().get(i);

            // The command address is narrowed to int for the train and accessory lookups.
            rId = (int) cmd.getAddress();
            Locomotive loco;
            Accessory acc;
            Macro msc;

            Accessory.OutputSlot slot0;
            Accessory.OutputSlot slot1;

            if (cmd.isTrainCommand()) {

                loco = TcsManager.getTrainByAddress(rId);
                if (loco != null) {

                    controlsToDo += " " + loco.getName();

                    // Type 2 shows a function number and 1 or 0 from amount and inverted, type 1
                    // shows "=value", and any other type shows only the name.
                    if (cmd.type == 2) {

                        controlsToDo += " F" + cmd.amount + "=" + (cmd.inverted ? "1" : "0");
                    } else if (cmd.type == 1) {

                        controlsToDo += "=" + cmd.value;
                    }
                }
            } else if (cmd.isSlotCommand()) {

                acc = TcsManager.getAccessory(rId);
                slot0 = cmd.getSlot(0);
                slot1 = cmd.getSlot(1);

                if (acc != null) {
                    controlsToDo += " " + acc.getName();

                    // A slot whose address is 255 or negative is left out of the text.
                    if ((slot0.getAddress() != 255) && (slot0.getAddress() >= 0))
                        controlsToDo += " sw" + slot0.getAddress() + "=" + (slot0.getState() ? "1" : "0");

                    if ((slot1.getAddress() != 255) && (slot1.getAddress() >= 0))
                        controlsToDo += " sw" + slot1.getAddress() + "=" + (slot1.getState() ? "1" : "0");
                }
            } else if (cmd.isMacroCommand()) {

                // Macro commands look up the target macro by the full address and show its held
                // flag as 1 or 0.
                msc = TcsManager.getSwitch(cmd.getAddress());
                if (msc != null) {
                    controlsToDo += " " + msc.getName() + ":" + (cmd.held ? "1" : "0");
                }
            } else if (cmd.isWaitCommand()) {

                // A wait command shows the localized delay label and its index followed by "s".
                controlsToDo += " " + context.getString(R.string.autocontrol_type_delay) + " " + cmd.getIndex() + "s";
            }

            if (i < mc.getCommands().size() - 1)
                controlsToDo += " |";
        }

        controlsToDo += " ]";

        viewHolder.controlIconsText.setText(cIcon);
        viewHolder.controlsText.setText(AppSettings.fromHtml(controlsToDo));

        // The listener is replaced on every bind so a reused button runs the macro now shown.
        viewHolder.runButton.setOnClickListener((View v) -> onRunClicked(mc, v));
        return rowView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        if (groupPosition < groupItems.size())
            return groupItems.get(groupPosition).size();

        return 0;
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // Sets the top bit, puts the group id's low 31 bits in bits 32 to 62 and ORs in the child
        // id. Example: group 2 and child 7 give 0x8000000200000007.
        return 0x8000000000000000L | ((groupId & 0x7FFFFFFF) << 32) | (childId & 0xFFFFFFFF);
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        // Leaves the top bit clear, so these ids differ from the combined child ids above, which
        // always have it set; group 2 gives 0x0000000200000000.
        return (groupId & 0x7FFFFFFF) << 32;
    }

    @Override
    public int getGroupCount() {
        return groupNames.size();
    }

    @Override
    public long getGroupId(int groupPosition) {

        // Group ids are simply positions.
        if (groupPosition < groupNames.size())
            return groupPosition;

        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        ChildViewHolder viewHolder;
        View rowView;

        // Group rows reuse the macro row layout, show only the name line, and put an arrow before
        // the group name: ▼ when expanded and ▶ when collapsed.
        if (groupPosition >= groupNames.size()) return null;

        if (convertView == null) {

            rowView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_auto_control, parent, false);

            viewHolder = new ChildViewHolder();
            viewHolder.nameText = rowView.findViewById(R.id.name);
            viewHolder.sensorIconsText = rowView.findViewById(R.id.txtSensorsIcons);
            viewHolder.sensorsText = rowView.findViewById(R.id.txtSensors);
            viewHolder.sensorsLayout = rowView.findViewById(R.id.layoutSensors);

            viewHolder.controlIconsText = rowView.findViewById(R.id.txtControlsIcons);
            viewHolder.controlsText = rowView.findViewById(R.id.txtControls);
            viewHolder.runButton = rowView.findViewById(R.id.btnRun);

            rowView.setTag(viewHolder);
        } else {

            rowView = convertView;
            viewHolder = (ChildViewHolder) rowView.getTag();
        }

        // These are hidden on every bind so a group row shows only its name line.
        viewHolder.sensorsLayout.setVisibility(View.GONE);
        viewHolder.runButton.setVisibility(View.GONE);
        viewHolder.controlIconsText.setVisibility(View.GONE);
        viewHolder.controlsText.setVisibility(View.GONE);

        String txt = (isExpanded ? "▼" : "▶");
        viewHolder.nameText.setText(txt + "  " + groupNames.get(groupPosition));

        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are reported as unstable, since positions and group contents change on each refresh.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty in all cases, even with no groups.
        return false;
    }

    /**
     * Expanding and collapsing keep no state here; getGroupView reads isExpanded for the arrow.
     */
    @Override
    public void onGroupCollapsed(int groupPosition) {
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Plain pass-through to the base class, which holds the observers that refresh notifies.
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }
}
