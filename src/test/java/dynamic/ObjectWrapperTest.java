/*
 * Checks the three cases of ObjectWrapper.Stub.asInterface. Null gives null. A binder that is
 * itself a Stub in this process gives that same object back. A bare Binder gives a Proxy whose
 * asBinder is that binder.
 */
package dynamic;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectWrapperTest {
    @Test
    public void asInterfaceGivesTheLocalObjectOrAProxy() {
        assertNull(ObjectWrapper.Stub.asInterface(null));

        ObjectWrapper.Stub local = new ObjectWrapper.Stub() { };
        assertSame(local, ObjectWrapper.Stub.asInterface(local));

        Binder remote = new Binder();
        ObjectWrapper wrapped = ObjectWrapper.Stub.asInterface(remote);
        assertTrue(wrapped instanceof Proxy);
        assertSame(remote, wrapped.asBinder());
    }
}
