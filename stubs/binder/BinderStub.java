// Stand-in for the binder base of a service's local side (behind dynamic.ObjectWrapper.Stub): a Binder
// that holds its own interface under the descriptor, so queryLocalInterface finds it in this process.
package binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class BinderStub extends Binder implements IInterface {
    protected BinderStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
