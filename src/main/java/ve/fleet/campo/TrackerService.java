package ve.fleet.campo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Servicio de seguimiento por turno: consulta el estado del turno al servidor y, mientras
 * está activo, envía las lecturas de ubicación a /api/ingest/osmand.
 */
public class TrackerService extends Service {

    static final String ACTION_SYNC = "ve.fleet.campo.SYNC";
    private static final String CHANNEL = "seguimiento";
    private static final int NOTIF_ID = 1;

    private static final long RESYNC_ACTIVE_MS = 10 * 60_000L;
    private static final long RESYNC_IDLE_MS = 30 * 60_000L;
    private static final long RESYNC_ERROR_MS = 2 * 60_000L;
    private static final long RESYNC_AUTH_MS = 15 * 60_000L;

    private LocationManager lm;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private boolean tracking = false;
    private boolean syncing = false;
    private long trackUntilLocal = 0;
    private long lastFixMs = 0;
    private String text = "Esperando turno";

    static boolean hasLocationPerm(Context c) {
        return c.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    static void start(Context c) {
        if (Store.imei(c) == null) return;
        if (!hasLocationPerm(c)) return; // jamás arranca sin permiso de ubicación

        Intent it = new Intent(c, TrackerService.class).setAction(ACTION_SYNC);
        try {
            // From API 26, startForegroundService requires startForeground soon after, which
            // onCreate does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(it);
            else c.startService(it);
        } catch (Exception e) {
            Store.setError(c, "No se pudo iniciar el servicio: " + e.getMessage());
        }
    }

    static void stop(Context c) {
        c.stopService(new Intent(c, TrackerService.class));
        cancelAlarm(c);
    }

    // ---- despertador de respaldo ----
    private static PendingIntent alarmIntent(Context c) {
        Intent in = new Intent(c, TrackerService.class).setAction(ACTION_SYNC);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The same request code and intent produce the same PendingIntent, which lets cancelAlarm
        // match the scheduled alarm. From API 26, starting a background service requires the
        // foreground variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return PendingIntent.getForegroundService(c, 0, in, flags);
        return PendingIntent.getService(c, 0, in, flags);
    }

    private static void cancelAlarm(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(alarmIntent(c));
    }

    @Override public void onCreate() {
        super.onCreate();
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Seguimiento de turno",
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
        }
        // Servicio en primer plano de tipo ubicación.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29, a foreground service that reads location must declare the location
                // type.
                startForeground(NOTIF_ID, notif(text),
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIF_ID, notif(text));
            }
        } catch (Exception e) {
            // El sistema no permitió el servicio: se registra el error y se cierra.
            Store.setError(this, "Android no permitió iniciar el seguimiento: " + e.getMessage());
            // Without the foreground state the service cannot keep running, so it stops itself.
            stopSelf();
        }
    }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        sync();
        // After a restart the intent may be null; it is never read, because every start just
        // syncs.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        stopLocation();
        // Drops pending sync results and posted callbacks for the service that is closing.
        main.removeCallbacksAndMessages(null);
        // Sin equipo registrado ya no hay a quién despertar.
        if (Store.imei(this) == null) cancelAlarm(this);
        io.shutdown();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    private Notification notif(String txt) {
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return b.setContentTitle("Campo")
                .setContentText(txt)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
    }

    private void setText(String t) {
        text = t;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIF_ID, notif(t));
    }

    // ---- temporizador ----
    // Programa la próxima consulta con una alarma (mínimo 15 s).
    private void scheduleSync(long ms) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Minimum of 15 s; zero or negative delays are raised to this.
        long delay = Math.max(15_000L, ms);
        // Elapsed-realtime alarms ignore wall-clock changes, and setAndAllowWhileIdle still fires
        // in Doze. Reusing the same PendingIntent replaces any earlier alarm.
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delay, alarmIntent(this));
    }

    // ---- API ----
    private static String enc(String s) { try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; } }
    private static String base() { return BuildConfig.SERVER_URL; }

    private static long parseIso(String iso) {
        // optString turns a JSON null into the text "null", so both forms mean no date. Callers
        // treat any value ≤ 0 as missing.
        if (iso == null || iso.equals("null")) return -1;
        String[] pats = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX"};
        for (String p : pats) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = f.parse(iso);
                if (d != null) return d.getTime();
            } catch (Exception ignored) {}
        }
        return -1;
    }

    private static String hhmm(long ms) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ms));
    }

    private static String dhm(long ms) {
        return new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(new Date(ms));
    }

    // ---- consulta estado ----
    private void sync() {
        final String imei = Store.imei(this), tok = Store.token(this);
        // Without credentials the service cannot query the server and shuts down.
        if (imei == null || tok == null) { stopSelf(); return; }
        // syncing is only read and written on the main thread. It is cleared in the main.post
        // below, so overlapping schedule requests cannot happen.
        if (syncing) return;
        // After onDestroy a fix's reply may still ask for a sync; the io thread takes no more work.
        if (io.isShutdown()) return;
        syncing = true;
        io.execute(() -> {
            String body = null;
            int http = 0;
            String error = null;
            try {
                body = Api.get(base() + "/api/ingest/schedule?id=" + enc(imei) + "&token=" + enc(tok));
            } catch (Api.HttpErr e) { http = e.code; error = "HTTP " + e.code; }
            catch (Exception e) { error = e.getMessage() == null ? "sin conexión" : e.getMessage(); }
            // Al recuperar conexión, vaciamos la cola de fixes guardada.
            if (body != null) flushQueue();
            final String b = body; final int h = http; final String er = error;
            // A reply that arrives after onDestroy starts nothing on the closed service.
            main.post(() -> { syncing = false; if (!io.isShutdown()) onSchedule(b, h, er); });
        });
    }

    private void onSchedule(String body, int http, String error) {
        if (body == null) {
            // On a 403 the service stops sending and waits 15 min instead of retrying every 2 min.
            if (http == 403) {
                Store.setError(this, "AUTH");
                stopLocation();
                setText("Abra la app para reconectar");
                scheduleSync(RESYNC_AUTH_MS);
                return;
            }
            // Falló la consulta: si el turno ya venció mientras seguía transmitiendo, cortamos.
            if (tracking && System.currentTimeMillis() > trackUntilLocal) {
                stopLocation();
                setText("Fuera de turno");
            }
            scheduleSync(RESYNC_ERROR_MS);
            return;
        }
        try {
            JSONObject j = new JSONObject(body);
            String state = j.optString("state", "");
            long serverNow = parseIso(j.optString("serverTime", null));
            long nowL = System.currentTimeMillis();
            // Corrección de reloj móvil vs server (servidor adelantado = +).
            long off = serverNow > 0 ? serverNow - nowL : 0;
            long until = j.isNull("until") ? -1 : parseIso(j.optString("until", null));
            long nextStart = j.isNull("nextStart") ? -1 : parseIso(j.optString("nextStart", null));

            // Any parseable reply clears the previous error, including AUTH.
            Store.setError(this, null);
            if ("ACTIVO".equals(state)) {
                // Duración restante del turno medida con la hora del servidor.
                long turnoMs = (until > 0 && serverNow > 0)
                        ? until - serverNow
                        : RESYNC_ACTIVE_MS; // sin fecha de fin confiable: vuelve a consultar enseguida
                // The remaining shift length is measured on the server clock and then added to the
                // local clock, so clock skew cancels out. For example, with until at 18:00 and
                // serverNow at 17:30, the tracker stops 30 min 2 s after the current local time,
                // whatever the phone shows.
                trackUntilLocal = nowL + turnoMs + 2000;
                startLocation();
                // If startLocation failed, it has already set its own error text, which is left in
                // place.
                if (tracking) setText("Seguimiento activo" + (until > 0 ? " hasta las " + hhmm(until - off) : ""));
                // Wakes up right after the shift ends, or after 10 min at most. A shift that has
                // already ended gives a negative value, which becomes the 15 s minimum.
                scheduleSync(Math.min(turnoMs + 2000, RESYNC_ACTIVE_MS));
            } else {
                stopLocation();
                String txt;
                long wake = RESYNC_IDLE_MS;
                if ("SIN_AUTORIZACION".equals(state)) txt = "Falta autorizar el seguimiento (abra la app)";
                else if ("SIN_PERSONA".equals(state)) txt = "Equipo sin persona asignada";
                else if (nextStart > 0 && serverNow > 0) {
                    txt = "Fuera de turno · próximo: " + dhm(nextStart - off);
                    // Despierta justo cuando puede empezar el próximo turno.
                    wake = Math.min(RESYNC_IDLE_MS, (nextStart - serverNow) + 1000L);
                } else txt = "Fuera de turno";
                setText(txt);
                scheduleSync(wake);
            }
        } catch (Exception e) {
            // A malformed reply is retried on the short error interval.
            scheduleSync(RESYNC_ERROR_MS);
        }
    }

    // ---- GPS en tiempo real (solo con permiso) ----
    private void startLocation() {
        // Prevents registering the listener twice.
        if (tracking) return;
        if (!hasLocationPerm(this)) {
            Store.setError(this, "Falta el permiso de ubicación");
            return;
        }
        try {
            boolean any = false;
            // Se piden GPS y red a la vez; basta con que uno esté activo.
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Updates arrive on the main looper, so onFix and lastFixMs stay on the main
                // thread.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15_000, 0, listener, Looper.getMainLooper());
                any = true;
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30_000, 0, listener, Looper.getMainLooper());
                any = true;
            }
            if (!any) {
                Store.setError(this, "La ubicación del teléfono está apagada: actívela en los ajustes");
                setText("Active la ubicación del teléfono");
                return;
            }
            // Only set once at least one provider is registered. Otherwise the next sync tries
            // again.
            tracking = true;
        } catch (SecurityException e) {
            Store.setError(this, "Falta el permiso de ubicación");
        }
    }

    private void stopLocation() {
        if (!tracking) return;
        try { lm.removeUpdates(listener); } catch (Exception ignored) {}
        tracking = false;
    }

    private final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location loc) { onFix(loc); }
        @Override public void onProviderEnabled(String p) {}
        @Override public void onProviderDisabled(String p) {}
        @Override public void onStatusChanged(String p, int s, Bundle e) {}
    };

    private void onFix(Location loc) {
        long now = System.currentTimeMillis();
        // lastFixMs is only updated after the accuracy check, so a rejected reading does not block
        // the next one.
        if (now - lastFixMs < 10_000) return;   // no más de 1 envío cada 10 s
        if (loc.hasAccuracy() && loc.getAccuracy() > 200) return; // descarta lecturas pobres
        lastFixMs = now;
        try {
            JSONObject p = new JSONObject();
            p.put("lat", loc.getLatitude());
            p.put("lon", loc.getLongitude());
            p.put("speed", loc.hasSpeed() ? loc.getSpeed() : 0);
            p.put("alt", loc.hasAltitude() ? loc.getAltitude() : 0);
            // Falls back to the time of receipt when the fix carries no time.
            p.put("ts", loc.getTime() > 0 ? loc.getTime() : now);
            io.execute(() -> sendOrQueue(p));
        } catch (Exception ignored) {}
    }

    // ---- cola offline ----
    // Si no hay conexión, el fix se guarda en la cola y se reenvía después con su hora
    // original. Solo se descarta si el servidor lo rechaza de forma definitiva.
    private void sendOrQueue(JSONObject p) {
        // Vacía primero lo pendiente (conserva el orden) y luego manda este fix.
        if (Store.queueSize(this) > 0) flushQueue();
        // If the flush stopped with items still pending, this fix goes to the back of the queue
        // instead of jumping ahead, which keeps timestamps in order.
        if (Store.queueSize(this) == 0 && post(p)) return;   // se pudo enviar
        Store.queueAdd(this, p);                             // sin conexión: a la cola
    }

    /** Reenvía los fixes guardados, en orden. Para al primer fallo de red. */
    private void flushQueue() {
        // Sends at most 200 fixes per call, so one flush cannot hold the io thread indefinitely.
        // Anything left waits for the next flush.
        for (int n = 0; n < 200; n++) {
            JSONObject p = Store.queuePeek(this);
            if (p == null) return;
            if (!post(p)) return;        // sin conexión: espera al siguiente intento
            Store.queuePop(this);        // enviado (o descartado por rechazo definitivo)
        }
    }

    /**
     * Manda un fix al servidor.
     * @return true si ya no hay que reintentar (se envió O el servidor lo rechazó
     *         definitivamente); false si hubo un error de red y queda para reenviar.
     */
    private boolean post(JSONObject p) {
        String imei = Store.imei(this), tok = Store.token(this);
        // Without credentials the fix is dropped, not queued.
        if (imei == null || tok == null) return true;
        try {
            long ts = p.getLong("ts");
            String url = base() + "/api/ingest/osmand?id=" + enc(imei) + "&token=" + enc(tok)
                    + "&lat=" + p.getDouble("lat") + "&lon=" + p.getDouble("lon")
                    + "&speed=" + p.optDouble("speed", 0) + "&speed_unit=ms"
                    + "&altitude=" + p.optDouble("alt", 0) + "&timestamp=" + ts;
            JSONObject j = new JSONObject(Api.get(url));
            // sync touches main-thread-only state, so it is posted there instead of being called
            // from the io thread.
            if (!j.optBoolean("tracking", false)) main.post(this::sync); // algo cambió: revalida
            else Store.setSentAt(this, System.currentTimeMillis());
            return true;
        } catch (Api.HttpErr e) {
            // A 403 counts as final: the fix is discarded and the AUTH error is recorded for the
            // app.
            if (e.code == 403) { Store.setError(this, "AUTH"); return true; }
            if (e.code >= 500 || e.code == 429) return false; // servidor caído/saturado: reintenta
            return true; // rechazo definitivo: descarta
        } catch (Exception e) {
            return false; // sin red (timeout/DNS): queda en cola
        }
    }
}
