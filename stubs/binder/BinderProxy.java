// Stand-in for the binder base of a service's remote side (behind dynamic.Proxy): it keeps the remote
// binder and its descriptor, and answers asBinder() with that binder.
package binder;

import android.os.IBinder;
import android.os.IInterface;

public class BinderProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected BinderProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public String getInterfaceDescriptor() {
        return descriptor;
    }
}
