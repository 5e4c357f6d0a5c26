// Stand-in for the service client base behind phenotype.PhenotypeClient: Play services' GmsClient, with
// the members that the client overrides under their short names.
package o1;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.internal.GmsClient;

public abstract class f_2 extends GmsClient<IInterface> {
    protected f_2(Context context, Looper looper, int serviceId, c_2 clientSettings,
                  l1.f_2.a_2 connectionCallbacks, l1.f_2.b_2 connectionFailedListener) {
        super(context, looper, serviceId, clientSettings.settings, connectionCallbacks, connectionFailedListener);
    }

    /** The lowest Play services version the service needs. */
    public abstract int f();

    /** The service interface for a binder. */
    protected abstract IInterface s(IBinder binder);

    /** The service's descriptor. */
    protected abstract String D();

    /** The action that starts the service. */
    protected abstract String E();

    @Override
    public int getMinApkVersion() {
        return f();
    }

    @Override
    protected IInterface createServiceInterface(IBinder binder) {
        return s(binder);
    }

    @Override
    protected String getServiceDescriptor() {
        return D();
    }

    @Override
    protected String getStartServiceAction() {
        return E();
    }
}
