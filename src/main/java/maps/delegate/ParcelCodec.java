package maps.delegate;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes call arguments the way the remote side reads them.
 */
public final class ParcelCodec {
    /** An interface travels as its Binder; null as a null Binder. */
    public static void writeBinder(final Parcel data, final IInterface value) {
        data.writeStrongBinder(value == null ? null : value.asBinder());
    }

    /** A Parcelable is preceded by 1, or is only 0 when null. */
    public static void writeParcelable(final Parcel data, final Parcelable value) {
        if (value == null) {
            data.writeInt(0);
        } else {
            data.writeInt(1);
            value.writeToParcel(data, 0);
        }
    }
}
