package binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Caller's side of a Binder interface. Each call starts with the interface token and is sent as
 * its transaction code; an exception that the remote side writes into the reply is thrown here.
 */
public abstract class BaseProxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;

    /**
     * version names the remote numbering that the subclass's transaction codes follow; it is not
     * sent.
     */
    protected BaseProxy(final IBinder remote, final String descriptor, final int version) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    protected final Parcel obtainData() {
        final Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Returns the reply positioned after its exception header; the caller reads and recycles it.
     */
    protected final Parcel transactForReply(final Parcel data, final int code) throws RemoteException {
        final Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    /**
     * For calls that return nothing: only the remote side's exception is read from the reply.
     */
    protected final void transactOneWay(final Parcel data, final int code) throws RemoteException {
        transactForReply(data, code).recycle();
    }
}
