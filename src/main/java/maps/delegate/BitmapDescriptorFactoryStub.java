package maps.delegate;

import binder.BaseStub;

/**
 * Local side of BitmapDescriptorFactoryDelegate; subclasses implement fromBitmap.
 */
public abstract class BitmapDescriptorFactoryStub extends BaseStub implements BitmapDescriptorFactoryDelegate {
    public static final int NO_FLAGS = 0;

    protected BitmapDescriptorFactoryStub() {
        super(NO_FLAGS, null);
    }
}
