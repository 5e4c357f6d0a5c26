package phenotype;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import o1.f_2;

public final class PhenotypeClient extends f_2 {
  public PhenotypeClient(Context context, Looper looper, o1.c_2 clientSettings, l1.f_2.a_2 connectionCallbacks, l1.f_2.b_2 connectionFailedListener) {
    
    super(context, looper, 51, clientSettings, connectionCallbacks, connectionFailedListener);
  }
  
  public final int f() {
   
    return 11925000;
  }
  
  /**
   * Returns null for a null binder. A binder in the same process yields its local
   * IPhenotypeService; otherwise a proxy wraps the binder.
   */
  protected final IInterface s(IBinder binder) {
    
    if (binder == null) {
     
      return null;
    }
    IInterface interface_ = binder.queryLocalInterface("com.google.android.gms.phenotype.internal.IPhenotypeService");
    if (interface_ instanceof IPhenotypeService)
      return (IPhenotypeService)interface_;
    return new PhenotypeServiceProxy(binder);
  }
  
  protected final String D() {
   
    // This is the same descriptor string that s queries, so change both together.
    return "com.google.android.gms.phenotype.internal.IPhenotypeService";
  }
  
  protected final String E() {
   
    return "com.google.android.gms.phenotype.service.START";
  }
}
