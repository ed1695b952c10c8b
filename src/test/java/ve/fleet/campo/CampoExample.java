package ve.fleet.campo;

import static org.robolectric.Shadows.shadowOf;
import static ve.fleet.campo.Host.until;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * El arranque (ver README): la app bajo Robolectric contra el servidor de -Dcampo.server, con el
 * IMEI y el token de -Dimei y -Dtoken. Hace solo la parte de Android, del usuario y del panel.
 */
@RunWith(RobolectricTestRunner.class)
public class CampoExample {
    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        System.out.println("Panel: " + shadowOf(Host.web(a)).getLastLoadedUrl());

        // El panel entrega las credenciales; el usuario acepta los permisos que la app pide.
        Host.js(a, "setDevice", System.getProperty("imei"), System.getProperty("token"));
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        if (req == null) throw new AssertionError("la app no pidió permisos: IMEI o token no válidos");
        shadowOf(app).grantPermissions(req.requestedPermissions);
        int[] granted = new int[req.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);

        // Android arranca el servicio que la app pidió; este consulta el turno.
        Host.runService(app);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        until(() -> shadowOf(am).peekNextScheduledAlarm() != null);
        // Una lectura del GPS; solo se envía durante el turno.
        Host.gps(app, 10.4806, -66.9036, 12);
        if (String.valueOf(Host.notice(app)).startsWith("Seguimiento activo"))
            until(() -> Store.sentAt(app) > 0 || Store.queueSize(app) > 0 || Store.error(app) != null);
        System.out.println("Notificación: " + Host.notice(app));
        System.out.println("Estado: " + Host.js(a, "status"));
    }
}
