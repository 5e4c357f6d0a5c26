// Stand-in for the client settings that phenotype.PhenotypeClient passes on: it carries the Play services
// ClientSettings that the client hands to GmsClient.
package o1;

import com.google.android.gms.common.internal.ClientSettings;

public class c_2 {
    final ClientSettings settings;

    public c_2(ClientSettings settings) {
        this.settings = settings;
    }
}
