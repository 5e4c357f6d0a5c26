/*
 * Play services client that binds to the phenotype service and turns the returned binder into an
 * IInterface for calls to it.
 */
package phenotype;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class PhenotypeClient extends GmsClient<IInterface> {
  public PhenotypeClient(Context context, Looper looper, ClientSettings clientSettings, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
    
    super(context, looper, 51, clientSettings, connectionCallbacks, connectionFailedListener);
  }
  
  public final int getMinApkVersion() {
   
    return 11925000;
  }
  
  protected final IInterface createServiceInterface(IBinder binder) {
    
    // A null binder yields null rather than a proxy around nothing.
    if (binder == null) {
     
      return null;
    }
    // queryLocalInterface returns an object only when the service lives in this process. An
    // IPhenotypeService found there is used directly; otherwise the binder is wrapped in
    // PhenotypeServiceProxy.
    IInterface interface_ = binder.queryLocalInterface("com.google.android.gms.phenotype.internal.IPhenotypeService");
    if (interface_ instanceof IPhenotypeService)
      return (IPhenotypeService)interface_;
    return new PhenotypeServiceProxy(binder);
  }
  
  protected final String getServiceDescriptor() {
   
    // This is the same descriptor string that createServiceInterface queries, so change both together.
    return "com.google.android.gms.phenotype.internal.IPhenotypeService";
  }
  
  protected final String getStartServiceAction() {
   
    return "com.google.android.gms.phenotype.service.START";
  }
}
