/*
 * Forwards a radio-group selection to ActivityNewAutoControl.dispatchControlType, together with
 * the popup, anchor, command and index captured when the listener was built. This lets one static
 * handler serve many option groups.
 */
package app.ui;

import app.core.Macro;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.tcs.app.ActivityNewAutoControl;

public final class ShowOptionListener implements RadioGroup.OnCheckedChangeListener {
	public final ActivityNewAutoControl activity;
	public final PopupWindow popup;
	public final View anchor;
	public final int index;
	public final Macro.Command command;

	public ShowOptionListener(ActivityNewAutoControl activity, PopupWindow popup,
					   View anchor, Macro.Command cmd, int index) {
		this.activity = activity;
		this.popup = popup;
		this.anchor = anchor;
		this.command = cmd;
		this.index = index;
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		ActivityNewAutoControl.dispatchControlType(activity, popup, anchor,
				command, index, group, checkedId);
	}

}
