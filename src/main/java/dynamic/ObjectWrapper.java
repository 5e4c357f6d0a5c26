/*
 * Declares a Binder interface with no methods of its own, tied to one descriptor string that Stub
 * and Proxy share.
 */
package dynamic;

import android.os.IBinder;
import android.os.IInterface;

import binder.BinderStub;

public interface ObjectWrapper extends IInterface {

    public static abstract class Stub extends BinderStub implements ObjectWrapper {
        public Stub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        /**
         * Returns null for a null binder, the local object itself when the binder lives in this
         * process and implements the interface, and otherwise a Proxy around it.
         */
        public static ObjectWrapper asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (queryLocalInterface instanceof ObjectWrapper) {
                return (ObjectWrapper) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }
    }
}
