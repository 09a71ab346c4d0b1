package util;

import android.os.Build;

/**
 * Names the phone for the login server: its maker and model.
 */
public final class DeviceHelper {
    public static String getDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // Many models already start with the maker's name.
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
