package com.tcs.app;

import app.core.Macro;
import app.core.TcsManager;

import android.view.View;
import android.widget.PopupWindow;

/** Allows the listener to store/retain fragment reference, macro, and pop-up window. */
class AutoControlToggleListener implements View.OnClickListener {

    /** Pointer to fragment. */
    final AutoControlFragment fragment;

    /** Macro reference. */
    final Macro macro;

    /** Pop-up window. */
    final PopupWindow window;

    /**
     * Creates a listener that toggles the enabled state of a macro.
     *
     * @param fragment fragment pointer
     * @param macro macro reference
     * @param window pop-up window
     */
    AutoControlToggleListener(final AutoControlFragment fragment, final Macro macro, final PopupWindow window) {
        this.fragment = fragment;
        this.macro = macro;
        this.window = window;
    }

    @Override
    public void onClick(final View btnEnable) {
        // Order matters: the device is sent the inverted value before the local flag flips,
        // because both steps read isEnabled.
        macro.notifyRunChanged(!macro.isEnabled());
        // Also update the local state on the demo station:
        if (TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
            macro.setEnabled(!macro.isEnabled());
            fragment.refreshList();
        }
        window.dismiss();
    }

}
