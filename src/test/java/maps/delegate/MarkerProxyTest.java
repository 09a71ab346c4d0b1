package maps.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkerProxyTest {
    private static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IMarkerDelegate";

    /** The remote side: records each call's code and float argument, answers a z-index of 7. */
    static final class RemoteMarker extends Binder {
        int lastCode;
        float lastFloat;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(DESCRIPTOR);
            lastCode = code;
            if (code == 27) lastFloat = data.readFloat();
            reply.writeNoException();
            if (code == 17) reply.writeInt(7);
            if (code == 16) reply.writeInt(data.readStrongBinder() == this ? 1 : 0);
            return true;
        }
    }

    @Test
    public void callsGoAsTheirTransactionCodesWithTheInterfaceToken() throws Exception {
        RemoteMarker remote = new RemoteMarker();
        MarkerProxy proxy = new MarkerProxy(remote);
        proxy.setAlpha(3f);
        assertEquals(27, remote.lastCode);
        assertEquals(3f, remote.lastFloat, 0f);
        assertEquals(7, proxy.getZIndex());
        assertEquals(17, remote.lastCode);
        assertTrue(proxy.equalsMarker(proxy));
        assertEquals(16, remote.lastCode);
    }
}
