/*
 * Stand-in for the map renderer (Google Play services), which is absent here: Robolectric shadows
 * of the Maps SDK's public classes that DataViewActivity calls, registered on the shadows= line of
 * robolectric.properties. getMapAsync hands the callback a map on the main thread; the map keeps
 * its markers (tag, z-index, icon, position), the camera target and the click listeners, and a
 * run taps a marker or the map through tapMarker and tapMap. Nothing is drawn.
 */
package stubs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

public final class MapShadows {
    /** The map that the last getMapAsync handed out. */
    public static GoogleMap lastMap;

    /** An instance of a class made through its public constructor that takes a delegate interface. */
    static <T> T withInertDelegate(Class<T> type) {
        try {
            for (Constructor<?> constructor : type.getConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length == 1 && parameters[0].isInterface()) {
                    Class<?> delegate = parameters[0];
                    Object proxy = Proxy.newProxyInstance(delegate.getClassLoader(), new Class<?>[]{delegate},
                            (p, method, args) -> null);
                    return type.cast(constructor.newInstance(proxy));
                }
            }
            throw new IllegalStateException("no delegate constructor in " + type);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The object inside a descriptor or camera update (its one IObjectWrapper field). */
    static Object unwrap(Object holder) {
        try {
            for (Field field : holder.getClass().getDeclaredFields()) {
                if (field.getType() == IObjectWrapper.class) {
                    field.setAccessible(true);
                    return ObjectWrapper.unwrap((IObjectWrapper) field.get(holder));
                }
            }
            return null;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ShadowGoogleMap shadowOf(GoogleMap map) {
        return Shadow.extract(map);
    }

    public static ShadowMarker shadowOf(Marker marker) {
        return Shadow.extract(marker);
    }

    @Implements(SupportMapFragment.class)
    public static class ShadowSupportMapFragment {
        @Implementation
        protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            new Handler(Looper.getMainLooper()).post(() -> {
                lastMap = withInertDelegate(GoogleMap.class);
                callback.onMapReady(lastMap);
            });
        }
    }

    @Implements(GoogleMap.class)
    public static class ShadowGoogleMap {
        public final List<Marker> markers = new ArrayList<>();
        public LatLng cameraTarget;
        public GoogleMap.OnMarkerClickListener markerClickListener;
        public GoogleMap.OnMapClickListener mapClickListener;

        @Implementation
        protected Marker addMarker(MarkerOptions options) {
            Marker marker = withInertDelegate(Marker.class);
            marker.setPosition(options.getPosition());
            markers.add(marker);
            return marker;
        }

        @Implementation
        protected void moveCamera(CameraUpdate update) {
            cameraTarget = (LatLng) unwrap(update);
        }

        @Implementation
        protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            markerClickListener = listener;
        }

        @Implementation
        protected void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
            mapClickListener = listener;
        }

        /** The marker tagged with tag, or null. */
        public Marker markerTagged(Object tag) {
            for (Marker marker : markers) {
                if (tag.equals(marker.getTag())) {
                    return marker;
                }
            }
            return null;
        }

        public boolean tapMarker(Marker marker) {
            return markerClickListener != null && markerClickListener.onMarkerClick(marker);
        }

        public void tapMap(LatLng point) {
            if (mapClickListener != null) {
                mapClickListener.onMapClick(point);
            }
        }
    }

    @Implements(Marker.class)
    public static class ShadowMarker {
        @RealObject
        private Marker realMarker;
        public Object tag;
        public float zIndex;
        public Bitmap icon;
        public LatLng position;

        @Implementation
        protected void setTag(Object tag) {
            this.tag = tag;
        }

        @Implementation
        protected Object getTag() {
            return tag;
        }

        @Implementation
        protected void setZIndex(float zIndex) {
            this.zIndex = zIndex;
        }

        @Implementation
        protected void setIcon(BitmapDescriptor icon) {
            this.icon = (Bitmap) unwrap(icon);
        }

        @Implementation
        protected void setPosition(LatLng position) {
            this.position = position;
        }

        @Implementation
        protected LatLng getPosition() {
            return position;
        }

        @Implementation
        @Override
        public boolean equals(Object other) {
            return realMarker == other;
        }

        @Implementation
        @Override
        public int hashCode() {
            return System.identityHashCode(realMarker);
        }
    }

    @Implements(BitmapDescriptorFactory.class)
    public static class ShadowBitmapDescriptorFactory {
        @Implementation
        protected static BitmapDescriptor fromBitmap(Bitmap image) {
            return new BitmapDescriptor(ObjectWrapper.wrap(image));
        }
    }

    @Implements(CameraUpdateFactory.class)
    public static class ShadowCameraUpdateFactory {
        @Implementation
        protected static CameraUpdate newLatLng(LatLng latLng) {
            try {
                Constructor<CameraUpdate> constructor = CameraUpdate.class.getDeclaredConstructor(IObjectWrapper.class);
                constructor.setAccessible(true);
                return constructor.newInstance(ObjectWrapper.wrap(latLng));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
