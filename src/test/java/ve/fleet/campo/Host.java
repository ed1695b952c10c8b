package ve.fleet.campo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Lo que hacen Android y el panel web alrededor de la app, en los tests y en el ejemplo. */
final class Host {
    private Host() {}

    /** Credenciales válidas de un teléfono de prueba. */
    static final String IMEI = "356938035643809", TOKEN = "Kq7Wd2Lm9Pz4Xr8T";

    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Llama al puente como lo hace el JavaScript del panel. */
    static Object js(Activity a, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web(a)).getJavascriptInterface("CampoNative");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Procesa el hilo principal hasta que se cumpla la condición (5 s como máximo). */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timeout");
    }

    /** Arranca, como Android, el servicio que la app pidió iniciar. */
    static TrackerService runService(Context c) {
        Intent it = shadowOf((Application) c.getApplicationContext()).getNextStartedService();
        return Robolectric.buildService(TrackerService.class, it).create().startCommand(0, 1).get();
    }

    /** Texto de la notificación del servicio. */
    static String notice(Context c) {
        Notification n = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    private static long nanos;

    /** Entrega una lectura del GPS, un minuto después de la anterior; devuelve su hora. */
    static long gps(Context c, double lat, double lon, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setSpeed(1.5f);
        l.setAltitude(900);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(nanos += 60_000_000_000L);
        shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        return l.getTime();
    }

    /** La parte del WebView que Robolectric no trae: la uri que eligió el usuario. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class PickedFiles {
        @Implementation
        protected static Uri[] parseResult(int result, Intent data) {
            return result == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }
}
