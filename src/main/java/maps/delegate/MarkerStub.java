package maps.delegate;

import binder.BaseStub;

/**
 * Local side of MarkerDelegate; subclasses implement the marker calls.
 */
public abstract class MarkerStub extends BaseStub implements MarkerDelegate {
    public static final int NO_FLAGS = 0;

    protected MarkerStub() {
        super(NO_FLAGS, null);
    }
}
