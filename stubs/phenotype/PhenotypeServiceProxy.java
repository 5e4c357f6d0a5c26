// Stand-in for the client side of a remote phenotype service, made by phenotype.PhenotypeClient for a
// binder of another process.
package phenotype;

import android.os.IBinder;

import binder.BinderProxy;

final class PhenotypeServiceProxy extends BinderProxy implements IPhenotypeService {
    PhenotypeServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.phenotype.internal.IPhenotypeService");
    }
}
