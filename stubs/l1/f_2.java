// Stand-in for the API client type whose listeners phenotype.PhenotypeClient takes: Play services'
// GoogleApiClient callbacks under short names.
package l1;

import com.google.android.gms.common.api.GoogleApiClient;

public interface f_2 {
    interface a_2 extends GoogleApiClient.ConnectionCallbacks {
    }

    interface b_2 extends GoogleApiClient.OnConnectionFailedListener {
    }
}
