package com.tcs.app;

import app.core.Macro;

import android.view.View;
import android.widget.PopupWindow;

/**
 * Handles a menu's remove button by asking for confirmation. Only Yes passes the macro to
 * notifyDeleted; both answers reset the wait dialog.
 */
class AutoControlDeleteListener implements View.OnClickListener {

    final AutoControlFragment fragment;

    final Macro macro;

    final PopupWindow window;
    
    
    AutoControlDeleteListener(final AutoControlFragment fragment, final Macro macro, final PopupWindow window) {
        this.fragment = fragment;
        this.macro = macro;
        this.window = window;
    }
    
    
    private static void btnYesAction(final Macro macro, final View btnYes) {
        macro.notifyDeleted();
        ActivityWait.reset();
    }
    
    private static void btnNoAction(final View btnNo) {
        ActivityWait.reset();
    }
    
    @Override
    public void onClick(final View btnRemove) {
        // Ask for confirmation before deleting:
        ActivityWait.showWaitYesNo(
            fragment.getString(R.string.warning), fragment.getString(R.string.deleteItem),
            (btnYes) -> btnYesAction(macro, btnYes), fragment.getString(R.string.btnYes),  
            (btnNo) -> btnNoAction(btnNo), fragment.getString(R.string.btnNo), null);

        // The popup menu closes right away, whatever answer is given later.
        window.dismiss();
    }
    
}
