package maps.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import javax.annotation.Nullable;

import wrapper.ObjectHolder;
import wrapper.RemoteObject;

/**
 * Binder interface to a map marker held by another process; every call can throw RemoteException.
 */
public interface MarkerDelegate extends IInterface {
    void setAlpha(float alpha) throws RemoteException;

    void setTag(ObjectHolder tag) throws RemoteException;

    RemoteObject getPosition() throws RemoteException;

    boolean equalsMarker(MarkerDelegate other) throws RemoteException;

    void setIcon(@Nullable RemoteObject icon) throws RemoteException;

    int getZIndex() throws RemoteException;
}
