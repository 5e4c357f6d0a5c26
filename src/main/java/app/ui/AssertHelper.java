package app.ui;

import app.core.TcsManager;

import android.util.Log;

public class AssertHelper {

    public AssertHelper(boolean expr) {
        assertTrue(expr);
    }

    /**
     * On failure, every stack frame is logged. The call then returns, so the caller goes on and
     * handles the failed case.
     */
    public void assertTrue(boolean expr){
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        if (!expr) {
            for (int i=0; i < st.length; i++) {
                int line = st[i].getLineNumber();
                String file = st[i].getFileName();
                String cl = st[i].getClassName();
                Log.e("ASSERT","Assert " + i + " in file: " + file + "; function: " + st[i].getMethodName()+ "; class: "+cl+"; line: "+line);
            }
            if (TcsManager.isAutoConnect()) {
                return;
            }
        }
    }

}
