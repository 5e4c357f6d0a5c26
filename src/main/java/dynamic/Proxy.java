/*
 * Wraps an IBinder as an ObjectWrapper under the same descriptor string that Stub uses.
 */
package dynamic;

import android.os.IBinder;

import binder.BinderProxy;

public final class Proxy extends BinderProxy implements ObjectWrapper {
    Proxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
