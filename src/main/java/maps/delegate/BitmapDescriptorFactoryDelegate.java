package maps.delegate;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

import wrapper.RemoteObject;

/**
 * Turns a Bitmap into a remote descriptor that setIcon accepts.
 */
public interface BitmapDescriptorFactoryDelegate extends IInterface {
    RemoteObject fromBitmap(Bitmap bitmap) throws RemoteException;
}
