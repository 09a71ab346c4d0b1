package maps.delegate;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BaseProxy;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Proxy for the remote IBitmapDescriptorFactoryDelegate. Each transaction code must match the
 * remote side's numbering, so codes cannot be renumbered.
 */
public final class BitmapDescriptorFactoryProxy extends BaseProxy implements BitmapDescriptorFactoryDelegate {
    public BitmapDescriptorFactoryProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate", 2);
    }

    @Override
    public final IObjectWrapper fromBitmap(Bitmap bitmap) throws RemoteException {
        Parcel data = obtainData();
        ParcelCodec.writeParcelable(data, bitmap);
        Parcel reply = transactForReply(data, 6);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        // The reply is recycled only after its binder has been read into the result.
        reply.recycle();
        return result;
    }
}
