/*
 * Builds a PhenotypeClient on the main looper with default client settings, empty connection
 * callbacks and an empty failure listener. It then checks the descriptor the client reports and
 * how createServiceInterface turns a binder into the service. Null gives null. A binder that
 * carries a local IPhenotypeService under the descriptor gives that very object. Any other binder
 * gives a PhenotypeServiceProxy wrapping it.
 */
package phenotype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhenotypeClientTest {
    private static final String DESCRIPTOR = "com.google.android.gms.phenotype.internal.IPhenotypeService";

    @Test
    public void serviceInterfaceComesFromTheBinder() {
        Context context = RuntimeEnvironment.getApplication();
        PhenotypeClient client = new PhenotypeClient(context, Looper.getMainLooper(),
                ClientSettings.createDefault(context),
                new GoogleApiClient.ConnectionCallbacks() {
                    public void onConnected(Bundle hint) { }
                    public void onConnectionSuspended(int cause) { }
                }, result -> { });
        assertEquals(DESCRIPTOR, client.getServiceDescriptor());
        assertNull(client.createServiceInterface(null));

        Binder local = new Binder();
        // IPhenotypeService declares nothing beyond IInterface's asBinder, so a lambda can
        // implement it, here returning the local binder.
        IPhenotypeService service = () -> local;
        // attachInterface stores the service under the descriptor, which is what
        // Binder.queryLocalInterface matches against.
        local.attachInterface(service, DESCRIPTOR);
        assertSame(service, client.createServiceInterface(local));

        IBinder remote = new Binder();
        assertTrue(client.createServiceInterface(remote) instanceof PhenotypeServiceProxy);
        assertSame(remote, client.createServiceInterface(remote).asBinder());
    }
}
