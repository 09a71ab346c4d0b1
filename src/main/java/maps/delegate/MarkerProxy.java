package maps.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BaseProxy;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Proxy for the remote IMarkerDelegate. The transaction codes (16, 17, 18, 27, 29, 30) must match
 * the remote numbering exactly.
 */
public final class MarkerProxy extends BaseProxy implements MarkerDelegate {

    @Override
    public final boolean equalsMarker(MarkerDelegate other) throws RemoteException {
        Parcel data = obtainData();

        ParcelCodec.writeBinder(data, other);

        Parcel reply = transactForReply(data, 16);

        boolean value;

        // The remote side returns the boolean as an int, and any nonzero value means equal.
        value = reply.readInt() != 0;

        reply.recycle();

        return value;
    }

    public MarkerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.IMarkerDelegate", 2);
    }

    @Override
    public final void setAlpha(float alpha) throws RemoteException {
        Parcel data = obtainData();
        data.writeFloat(alpha);
        // No reply parcel is read for this call.
        transactOneWay(data, 27);
    }

    @Override
    public final void setTag(ObjectWrapper tag) throws RemoteException {
        Parcel data = obtainData();
        ParcelCodec.writeBinder(data, tag);
        transactOneWay(data, 29);
    }

    @Override
    public final IObjectWrapper getPosition() throws RemoteException {
        // This call sends no arguments, only the interface header from obtainData.
        Parcel reply = transactForReply(obtainData(), 30);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final void setIcon(IObjectWrapper icon) throws RemoteException {
        Parcel data = obtainData();
        ParcelCodec.writeBinder(data, icon);
        transactOneWay(data, 18);
    }

    @Override
    public final int getZIndex() throws RemoteException {
        Parcel reply = transactForReply(obtainData(), 17);
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }
}
