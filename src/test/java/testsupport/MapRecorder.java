package testsupport;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the Google map that Play services would hand to a map screen (no machine here has
 * Play services, so MapView.getMapAsync never calls back). It draws nothing: it records what the
 * screen adds. Use:
 *
 * <pre>
 * MapRecorder recorder = new MapRecorder();
 * mapScreen.onMapReady(recorder.map);                       // as Play services would
 * List&lt;MarkerOptions&gt; markers = recorder.added(MarkerOptions.class);
 * </pre>
 *
 * The map's delegate and the marker, line, polygon and circle handles are interface proxies that
 * answer 0, false or null (or another such proxy); CameraUpdateFactory and BitmapDescriptorFactory
 * get proxy delegates too, so camera updates and marker icons can be built.
 */
public final class MapRecorder {

    /** The map to hand to onMapReady. */
    public final GoogleMap map;

    private final List<Object> added = new ArrayList<>();

    public MapRecorder() {
        try {
            Class<?> cameraUpdates = Class.forName("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
            CameraUpdateFactory.class.getMethod("zza", cameraUpdates).invoke(null, answering(cameraUpdates));
            Class<?> icons = Class.forName("com.google.android.gms.internal.maps.zzi");
            BitmapDescriptorFactory.class.getMethod("zza", icons).invoke(null, answering(icons));
            Class<?> delegate = Class.forName("com.google.android.gms.maps.internal.IGoogleMapDelegate");
            map = GoogleMap.class.getConstructor(delegate).newInstance(proxy(delegate, true));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the maps library has changed", e);
        }
    }

    /** The options of this type (MarkerOptions, PolylineOptions, PolygonOptions, CircleOptions) added so far, in order. */
    public <T> List<T> added(Class<T> type) {
        List<T> result = new ArrayList<>();
        synchronized (added) {
            for (Object options : added) {
                if (type.isInstance(options)) {
                    result.add(type.cast(options));
                }
            }
        }
        return result;
    }

    private Object answering(Class<?> type) {
        return proxy(type, false);
    }

    private Object proxy(Class<?> type, boolean records) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return "recorded " + type.getSimpleName();
                case "asBinder":
                    return null;
                default:
                    break;
            }
            if (records && method.getName().startsWith("add") && args != null && args.length == 1) {
                synchronized (added) {
                    added.add(args[0]);
                }
            }
            Class<?> result = method.getReturnType();
            if (result == boolean.class) {
                return false;
            } else if (result == int.class) {
                return 0;
            } else if (result == long.class) {
                return 0L;
            } else if (result == float.class) {
                return 0f;
            } else if (result == double.class) {
                return 0d;
            }
            return result.isInterface() ? answering(result) : null;
        });
    }
}
