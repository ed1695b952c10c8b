/*
 * Tests TrackerService under Robolectric against a local HttpServer bound to the port in the
 * campo.test.port property. Its handler logs each /api/ingest/ request as "path?query" in calls
 * and waits on gate. It then answers the schedule path with schedule and any other path with
 * osmand, using the status codes the test has set. paired() seeds the device and permission; run()
 * starts the service and waits for its next alarm, which marks a finished schedule query.
 * restart() and settle() repeat that for a new or the same service. Tests check the notification
 * text, location requests, alarm delays and Store's queue and error.
 */
package ve.fleet.campo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ve.fleet.campo.Host.IMEI;
import static ve.fleet.campo.Host.TOKEN;
import static ve.fleet.campo.Host.gps;
import static ve.fleet.campo.Host.notice;
import static ve.fleet.campo.Host.until;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /** Peticiones recibidas, "ruta?consulta". */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Any non-200 code is answered with an empty body.
     */
    private volatile int scheduleCode = 200, osmandCode = 200;
    /**
     * schedule stays null until a test sets a reply; osmand defaults to tracking:true.
     */
    private volatile String schedule, osmand = "{\"tracking\":true}";
    /** Las respuestas esperan a que se complete. */
    private volatile CompletableFuture<Void> gate = CompletableFuture.completedFuture(null);
    private TrackerService service;

    @Before public void serve() throws IOException {
        // Integer.getInteger returns null when the property is missing, and unboxing it then
        // throws, so campo.test.port must be set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("campo.test.port")), 0);
        server.createContext("/api/ingest/", ex -> {
            // Logged before waiting on gate, so a test can see that the request arrived while its
            // reply is still held.
            calls.add(ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getQuery());
            gate.join();
            boolean sched = ex.getRequestURI().getPath().endsWith("schedule");
            int code = sched ? scheduleCode : osmandCode;
            byte[] b = (code == 200 ? (sched ? schedule : osmand) : "").getBytes(StandardCharsets.UTF_8);
            // Length -1 tells HttpServer there is no body; it applies to any empty reply,
            // including a 200 with an empty string.
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    @After public void stopServer() {
        // Releases handlers blocked on gate.join() before the server is stopped.
        gate.complete(null);
        server.stop(0);
    }

    /**
     * Quoted UTC ISO time with milliseconds; for example 0 becomes "1970-01-01T00:00:00.000Z" with
     * its quotes.
     */
    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "\"" + f.format(new Date(ms)) + "\"";
    }

    private long serverNow;

    private String reply(String state, long until, long nextStart) {
        // Records the reply's serverTime so tests can compute delays measured on the server's
        // clock. A non-positive until or nextStart is sent as null.
        serverNow = System.currentTimeMillis();
        return "{\"state\":\"" + state + "\",\"serverTime\":" + iso(serverNow)
                + ",\"until\":" + (until > 0 ? iso(until) : "null")
                + ",\"nextStart\":" + (nextStart > 0 ? iso(nextStart) : "null") + "}";
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Milisegundos hasta la próxima consulta programada, o -1. */
    private long nextSyncIn() {
        ShadowAlarmManager.ScheduledAlarm a = alarms().peekNextScheduledAlarm();
        // Trigger times are in elapsed-realtime, so subtracting SystemClock.elapsedRealtime()
        // gives the delay.
        return a == null ? -1 : a.triggerAtTime - SystemClock.elapsedRealtime();
    }

    private List<String> osmandCalls() {
        return calls.stream().filter(c -> c.contains("osmand")).collect(Collectors.toList());
    }

    /** Equipo pareado con permiso de ubicación y el servicio corriendo tras su primera consulta. */
    private void tracking(String reply) throws Exception {
        paired(reply);
        run();
    }

    private void paired(String reply) {
        schedule = reply;
        // Pairing plus fine location is the minimum TrackerService.start needs, as
        // startsOnlyWhenPairedAndAllowed shows.
        Store.setDevice(app, IMEI, TOKEN);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void run() throws Exception {
        TrackerService.start(app);
        service = Host.runService(app);
        // An alarm appears only after the service has handled its schedule reply, so this waits
        // for the first query.
        until(() -> nextSyncIn() >= 0);
    }

    /** Un servicio nuevo (sin el límite de 10 s del anterior), como tras un reinicio. */
    private void restart() throws Exception {
        // The pending alarm is consumed next so the wait in run() sees the new service's alarm,
        // not the old one.
        service.onDestroy();
        alarms().getNextScheduledAlarm();
        run();
    }

    /** Una consulta más del mismo servicio: corre tras todo envío pendiente de su hilo de red. */
    private void settle() throws Exception {
        // Without consuming the current alarm, the wait below would return at once on the old one.
        alarms().getNextScheduledAlarm();
        service.onStartCommand(null, 0, 9);
        until(() -> nextSyncIn() >= 0);
    }

    @Test public void startsOnlyWhenPairedAndAllowed() {
        TrackerService.start(app);
        Store.setDevice(app, IMEI, TOKEN);
        TrackerService.start(app);
        // Paired but without fine location, start still launches nothing.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackerService.start(app);
        // Peek leaves the intent queued for Host.runService to take.
        Intent it = shadowOf(app).peekNextStartedService();
        assertEquals(TrackerService.class.getName(), it.getComponent().getClassName());
        Notification n = shadowOf(Host.runService(app)).getLastForegroundNotification();
        assertEquals("Campo", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Esperando turno", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void refusedForegroundStoresTheErrorAndStops() {
        Store.setDevice(app, IMEI, TOKEN);
        ServiceController<TrackerService> c = Robolectric.buildService(TrackerService.class);
        shadowOf(c.get()).setThrowInStartForeground(new IllegalStateException("no"));
        c.create();
        // A refused startForeground stores its message after a fixed prefix, and the service stops
        // itself.
        assertEquals("Android no permitió iniciar el seguimiento: no", Store.error(app));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test public void activeShiftStartsUpdatesUntilItsEnd() throws Exception {
        // The current minute rounded down plus 60.5 minutes; for example 10:00:12 gives 11:00:30,
        // shown as "11:00".
        long end = System.currentTimeMillis() / 60_000 * 60_000 + 3_630_000;
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the network provider enabled, the service registers one request there besides GPS.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        tracking(reply("ACTIVO", end, 0));
        assertEquals("/api/ingest/schedule?id=" + IMEI + "&token=" + TOKEN, calls.get(0));
        assertEquals("Seguimiento activo hasta las " + new SimpleDateFormat("HH:mm").format(new Date(end)), notice(app));
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        // While the shift is ACTIVO, the next query is ten minutes away, not at until.
        assertEquals(10 * 60_000, nextSyncIn());
        PendingIntent alarm = alarms().peekNextScheduledAlarm().operation;
        // The alarm restarts TrackerService as a foreground service.
        assertTrue(shadowOf(alarm).isForegroundService());
        assertEquals(TrackerService.class.getName(), shadowOf(alarm).getSavedIntent().getComponent().getClassName());
    }

    @Test public void idleStatesStopUpdatesShowTheirTextAndWait() throws Exception {
        tracking(reply("ACTIVO", System.currentTimeMillis() + 3_600_000, 0));
        // The current minute rounded down plus 20.5 minutes. The expected delay is nextStart minus
        // serverTime plus one second; for example serverTime 10:00:05 and next 10:20:30 give
        // 1,226,000 ms.
        long next = System.currentTimeMillis() / 60_000 * 60_000 + 20 * 60_000 + 30_000;
        schedule = reply("FUERA_DE_TURNO", 0, next);
        // A null intent is handled like the alarm firing; the start ids used are arbitrary.
        service.onStartCommand(null, 0, 2);
        until(() -> notice(app).startsWith("Fuera"));
        assertEquals("Fuera de turno · próximo: " + new SimpleDateFormat("dd/MM HH:mm").format(new Date(next)), notice(app));
        assertEquals(next - serverNow + 1000, nextSyncIn());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Leaving the shift removes the GPS updates.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        for (String[] c : new String[][]{{"SIN_AUTORIZACION", "Falta autorizar el seguimiento (abra la app)"},
                {"SIN_PERSONA", "Equipo sin persona asignada"}}) {
            schedule = reply(c[0], 0, 0);
            service.onStartCommand(null, 0, 3);
            until(() -> c[1].equals(notice(app)));
            // Both of these states wait 30 minutes before the next query.
            assertEquals(30 * 60_000, nextSyncIn());
        }
    }

    @Test public void refusedOrFailedSyncsRetry() throws Exception {
        scheduleCode = 403;
        tracking(null);
        assertEquals("AUTH", Store.error(app));
        assertEquals("Abra la app para reconectar", notice(app));
        // A 403 on schedule stores AUTH, asks the user to open the app and retries after 15
        // minutes.
        assertEquals(15 * 60_000, nextSyncIn());

        scheduleCode = 200;
        schedule = "<html>";
        restart();
        // A 200 body that is not JSON and an unreachable server both retry after two minutes.
        assertEquals(2 * 60_000, nextSyncIn());
        server.stop(0);
        restart();
        assertEquals(2 * 60_000, nextSyncIn());
        // Brings the server back so stopServer in @After has one to stop.
        serve();
    }

    @Test public void fixesAreSentWithTheirData() throws Exception {
        tracking(reply("ACTIVO", System.currentTimeMillis() + 3_600_000, 0));
        long t = gps(app, 10.5, -66.9, 20);
        until(() -> Store.sentAt(app) > 0);
        // Speed 1.5 m/s and altitude 900 come from Host.gps; timestamp is the fix time in
        // milliseconds.
        assertEquals("/api/ingest/osmand?id=" + IMEI + "&token=" + TOKEN + "&lat=10.5&lon=-66.9&speed=1.5"
                + "&speed_unit=ms&altitude=900.0&timestamp=" + t, osmandCalls().get(0));

        osmand = "{\"tracking\":false}";
        restart();
        gps(app, 10.6, -66.9, 20);
        // tracking:false makes the service query schedule again: the five calls are schedule,
        // osmand, schedule after restart, osmand, schedule.
        until(() -> calls.size() == 5);
        assertTrue(calls.get(4).contains("schedule"));
    }

    @Test public void fixesComeAtMostEvery10sAndWithin200m() throws Exception {
        tracking(reply("ACTIVO", System.currentTimeMillis() + 3_600_000, 0));
        // 250 m exceeds the 200 m bound and is dropped; 150 m is sent; the 10 m fix is not sent by
        // this same service.
        gps(app, 1, 1, 250);
        gps(app, 2, 2, 150);
        gps(app, 3, 3, 10);
        // Settling first lets any send still on the network thread reach the server before the
        // count.
        settle();
        assertEquals(1, osmandCalls().size());
        assertTrue(osmandCalls().get(0).contains("lat=2.0"));
    }

    @Test public void failedFixesWaitAndGoFirstInOrder() throws Exception {
        tracking(reply("ACTIVO", System.currentTimeMillis() + 3_600_000, 0));
        // 503, 429 and an unreachable server each leave their fix in the queue.
        osmandCode = 503;
        gps(app, 1, 1, 10);
        until(() -> Store.queueSize(app) == 1);
        osmandCode = 429;
        restart();
        gps(app, 2, 2, 10);
        until(() -> Store.queueSize(app) == 2);
        restart();
        server.stop(0);
        gps(app, 3, 3, 10);
        until(() -> Store.queueSize(app) == 3);
        serve();
        osmandCode = 503;
        // With 503 again, the restarted service still sends nothing out of the queue.
        restart();
        osmandCode = 200;
        gps(app, 4, 4, 10);
        until(() -> calls.get(calls.size() - 1).contains("lat=4.0"));
        List<String> sent = osmandCalls();
        // The last four osmand calls carry fixes 1 to 4 in order; with ten calls, i from 1 to 4
        // reads indices 6 to 9.
        for (int i = 1; i <= 4; i++) assertTrue(sent.get(sent.size() - 5 + i).contains("lat=" + i + ".0"));
        assertEquals(0, Store.queueSize(app));
    }

    @Test public void refusedFixesAreDropped() throws Exception {
        tracking(reply("ACTIVO", System.currentTimeMillis() + 3_600_000, 0));
        // 400 and 403 fixes are dropped, not queued; 403 also stores AUTH.
        osmandCode = 400;
        gps(app, 1, 1, 10);
        settle();
        osmandCode = 403;
        restart();
        gps(app, 2, 2, 10);
        until(() -> "AUTH".equals(Store.error(app)));
        settle();
        assertEquals(2, osmandCalls().size());
        assertEquals(0, Store.queueSize(app));
    }

    @Test public void queueKeepsTheNewest500AndDropsOlderThan12h() throws Exception {
        long now = System.currentTimeMillis();
        // 501 entries from now to now+500 leave 500, and the oldest, now, is the one dropped.
        for (int i = 0; i <= 500; i++) Store.queueAdd(app, new JSONObject().put("ts", now + i));
        assertEquals(500, Store.queueSize(app));
        assertEquals(now + 1, Store.queuePeek(app).getLong("ts"));
        Store.clear(app);
        // One second older than 12 hours, so only the entry at now remains.
        Store.queueAdd(app, new JSONObject().put("ts", now - 12 * 3_600_000L - 1000));
        Store.queueAdd(app, new JSONObject().put("ts", now));
        assertEquals(now, Store.queuePeek(app).getLong("ts"));
        assertEquals(1, Store.queueSize(app));
    }

    @Test public void stopEndsTheServiceAndItsAlarm() throws Exception {
        tracking(reply("ACTIVO", System.currentTimeMillis() + 3_600_000, 0));
        TrackerService.stop(app);
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Stopping also cancels the pending alarm.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    /** Detiene el servicio mientras una petición espera respuesta; luego llega la respuesta. */
    private void stopBeforeTheReply(Runnable ask) throws Exception {
        // Holds replies so that stop and destroy happen while the request is in flight.
        gate = new CompletableFuture<>();
        ask.run();
        int n = calls.size();
        until(() -> calls.size() > n);
        TrackerService.stop(app);
        service.onDestroy();
        gate.complete(null);
        // Polls up to about 5 s for the late reply to post work on the main looper, then runs it;
        // if nothing is posted it carries on anyway.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void repliesAfterStopStartNothing() throws Exception {
        paired(reply("ACTIVO", System.currentTimeMillis() + 3_600_000, 0));
        TrackerService.start(app);
        stopBeforeTheReply(() -> service = Host.runService(app));
        // The late schedule reply leaves no alarm and no GPS updates behind.
        assertNull(alarms().peekNextScheduledAlarm());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        run();
        osmand = "{\"tracking\":false}";
        stopBeforeTheReply(() -> gps(app, 1, 1, 10));
        // Three calls: two schedule queries, then the osmand whose late tracking:false starts no
        // further schedule query.
        assertEquals(3, calls.size());
    }

    @Test public void bootStartsTrackingWhenPairedAndAllowed() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // An unpaired device ignores the boot broadcast; once paired and granted fine location,
        // boot starts the tracker.
        assertNull(shadowOf(app).getNextStartedService());
        Store.setDevice(app, IMEI, TOKEN);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
