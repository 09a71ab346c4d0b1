package maps.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import javax.annotation.Nullable;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Binder interface to a map marker held by another process; every call can throw RemoteException.
 */
public interface MarkerDelegate extends IInterface {
    void setAlpha(float alpha) throws RemoteException;

    void setTag(ObjectWrapper tag) throws RemoteException;

    IObjectWrapper getPosition() throws RemoteException;

    boolean equalsMarker(MarkerDelegate other) throws RemoteException;

    void setIcon(@Nullable IObjectWrapper icon) throws RemoteException;

    int getZIndex() throws RemoteException;
}
