package binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Local side of a Binder interface: the object is its own Binder. With a descriptor, a local
 * queryLocalInterface finds it.
 */
public abstract class BaseStub extends Binder implements IInterface {
    /**
     * flags are those of the stub's interface; the stubs here have none, and nothing reads them.
     */
    protected BaseStub(final int flags, final String descriptor) {
        if (descriptor != null) {
            attachInterface(this, descriptor);
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
