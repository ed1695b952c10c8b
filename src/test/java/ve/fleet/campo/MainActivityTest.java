/*
 * Drives MainActivity under Robolectric through the WebView it puts in the content view. open()
 * builds and resumes the activity and keeps both the controller and the instance in fields, so
 * tests can later pause, resume or recreate it and then read the WebView, shadows, dialogs and
 * launched intents. State is seeded before or after opening through Store and application-level
 * permission grants. The "CampoNative" bridge is then called the way the page's JavaScript would
 * call it, with Host.js, and its JSON answers are checked. choose() plays an input type=file and
 * records in picked what the page callback receives.
 */
package ve.fleet.campo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ve.fleet.campo.Host.IMEI;
import static ve.fleet.campo.Host.TOKEN;
import static ve.fleet.campo.Host.js;
import static ve.fleet.campo.Host.until;
import static ve.fleet.campo.Host.web;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The PickedFiles shadow makes FileChooserParams.parseResult return a one-element array when a
 * RESULT_OK result carries a data URI, and null otherwise; the activity's chooser results pass
 * through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PickedFiles.class)
public class MainActivityTest {
    /**
     * Expected start URL of the panel; other tests also use it as the same-host prefix, the
     * offline page's base URL and its retry link.
     */
    static final String HOME = BuildConfig.SERVER_URL + "/campo/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can call pause/resume/recreate on the same activity; after recreate(),
     * ctl.get() is the new instance while a still points to the old one.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity a;
    /** Lo que la página recibió del selector de archivos; "sin respuesta" si nada. */
    private Object picked = "sin respuesta";
    /**
     * The callback overwrites picked even with null, so the string sentinel tells "called with
     * null" apart from "never called".
     */
    private final ValueCallback<Uri[]> page = v -> picked = v;

    /** FileProvider guarda sus raíces en un caché estático, y cada test tiene otra carpeta de caché. */
    @Before public void forgetFileRoots() throws Exception {
        // Without clearing it, roots computed for an earlier test's cache folder would be reused
        // when mapping this test's files.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private MainActivity open() {
        // setup() runs the activity up to resumed and visible, so the WebView and its clients
        // already exist when the method returns a.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        return a = ctl.get();
    }

    /**
     * Grants go to the application, so a grant made after open() is seen by the next resume or
     * bridge call, not retroactively.
     */
    private void grant(String... perms) { shadowOf(app).grantPermissions(perms); }

    private static WebResourceRequest req(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the other fields are fixed and only the first
        // two are varied in any test.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Abre el selector como un input type=file con esos tipos; devuelve el intent lanzado. */
    private Intent choose(ValueCallback<Uri[]> cb, String... accept) {
        // A true return means the activity has taken the callback. createIntent uses accept[0], so
        // at least one accept type must be given.
        assertTrue(shadowOf(web(a)).getWebChromeClient().onShowFileChooser(web(a), cb, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept[0]); }
        }));
        // Consumes the launched intent. It is handed back to receiveResult so that the result is
        // routed to the pending chooser.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /**
     * Consumes the next started activity; if nothing was started, getAction on null throws.
     */
    private String nextAction() { return shadowOf(a).getNextStartedActivity().getAction(); }

    private void click(int button) {
        // Idling the main looper afterwards lets work the button posted, such as starting a
        // settings activity, run before the test asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null once ShadowAlertDialog.reset() was called and no new dialog appeared, which is how
        // tests prove a step was not shown again.
        return d == null ? null : shadowOf(d).getTitle().toString();
    }

    @Test public void opensThePanelWithTheBridge() throws Exception {
        WebView w = web(open());
        assertEquals(HOME, shadowOf(w).getLastLoadedUrl());
        assertTrue(shadowOf(w).getJavascriptInterface("CampoNative") != null);
        assertTrue(w.getSettings().getJavaScriptEnabled() && w.getSettings().getDomStorageEnabled());
        // The user agent keeps the WebView default and appends the app marker, hence endsWith
        // rather than equals.
        assertTrue(w.getSettings().getUserAgentString().endsWith(" CampoApp/1.0.1"));
        // El proveedor de archivos entrega la foto de la cámara desde la caché.
        File f = File.createTempFile("foto", ".jpg", a.getCacheDir());
        // A file in the cache folder maps under the "fotos" path of the ve.fleet.campo.files
        // authority, which is where the camera photo is written.
        assertEquals("content://ve.fleet.campo.files/fotos/" + f.getName(),
                FileProvider.getUriForFile(a, "ve.fleet.campo.files", f).toString());
    }

    @Test public void ownHostStaysInsideAndOtherLinksOpenOutside() {
        WebViewClient c = shadowOf(web(open())).getWebViewClient();
        // false means the WebView loads the same-host URL itself, and no external activity is
        // started.
        assertFalse(c.shouldOverrideUrlLoading(web(a), req(HOME + "mapa", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
        // Any other host or scheme, mailto included, is refused (true) and handed to an
        // ACTION_VIEW intent carrying the unchanged URL.
        for (String url : new String[]{"https://otro.example/x", "mailto:jefe@otro.example"}) {
            assertTrue(c.shouldOverrideUrlLoading(web(a), req(url, true)));
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(url, i.getDataString());
        }
    }

    @Test public void onlyAFailedPageShowsTheOfflinePage() {
        WebView w = web(open());
        WebViewClient c = shadowOf(w).getWebViewClient();
        // A failed subresource (main frame false) loads nothing, so a missing stylesheet does not
        // replace the panel.
        c.onReceivedError(w, req(HOME + "app.css", false), null);
        assertNull(shadowOf(w).getLastLoadDataWithBaseURL());
        c.onReceivedError(w, req(HOME, true), null);
        // The offline HTML is loaded with HOME as base URL, and its retry link points back to
        // HOME.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(w).getLastLoadDataWithBaseURL();
        assertEquals(HOME, page.baseUrl);
        assertTrue(page.data.contains("Sin conexión") && page.data.contains("<a href='" + HOME + "'"));
        assertTrue(page.data.contains(">Reintentar</a>"));
    }

    @Test public void imageInputOffersTheCameraAndReturnsItsPhoto() throws Exception {
        open();
        Intent chooser = choose(page, "image/*");
        // The chooser wraps the page's GET_CONTENT intent as EXTRA_INTENT and offers the camera as
        // the first initial intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent cam = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri photo = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("ve.fleet.campo.files", photo.getAuthority());
        // The URI's last segment is the file name under the cache folder; writing three bytes
        // plays a camera that saved a photo, which is what lets a RESULT_OK with null data return
        // the photo URI.
        Files.write(new File(a.getCacheDir(), photo.getLastPathSegment()).toPath(), new byte[]{1, 2, 3});
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, (Uri[]) picked);
    }

    @Test public void fileInputAnswersEveryChooserOnce() {
        open();
        // A ".pdf" accept type gets no camera offer, so EXTRA_INITIAL_INTENTS is absent.
        Intent chooser = choose(page, ".pdf");
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        Uri doc = Uri.parse("content://docs/1");
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(doc));
        assertArrayEquals(new Uri[]{doc}, (Uri[]) picked);
        // Foto vacía, cancelación y un segundo selector: la página recibe null.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            // Reset before each case, so assertNull proves the callback was called with null
            // rather than skipped. The RESULT_OK case writes no photo.
            picked = "sin respuesta";
            shadowOf(a).receiveResult(choose(page, "image/*"), result, null);
            assertNull(picked);
        }
        picked = "sin respuesta";
        choose(page, "image/*");
        // Opening a second chooser while the first is pending answers the first callback with
        // null, so each callback gets exactly one answer.
        choose(v -> {}, "image/*");
        assertNull(picked);
    }

    @Test public void backGoesBackInThePanelOrLeavesAtItsRoot() {
        open();
        // While the WebView can go back, back navigates it once and leaves the task in place.
        shadowOf(web(a)).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        shadowOf(web(a)).setCanGoBack(false);
        a.onBackPressed();
        // At the panel's root, back moves the task to the background without finishing the
        // activity.
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }

    @Test public void recreationRestoresThePanelInsteadOfReloading() {
        open();
        ctl.recreate();
        // The recreated instance's WebView loads no URL, so its content is not fetched again from
        // HOME.
        assertNull(shadowOf(web(ctl.get())).getLastLoadedUrl());
    }

    @Test public void permissionsAreAskedOnlyOncePaired() {
        open();
        // Unpaired, the activity asks for nothing; the request only comes on the resume after
        // Store.setDevice.
        assertNull(shadowOf(a).getLastRequestedPermission());
        Store.setDevice(app, IMEI, TOKEN);
        ctl.pause().resume();
        // The order is fine location, coarse location, then notifications, all in one request.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                "android.permission.POST_NOTIFICATIONS"), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
    }

    @Test public void backgroundThenBatteryStepsRespectAhoraNo() {
        Store.setDevice(app, IMEI, TOKEN);
        // With foreground location and notifications already granted, opening goes straight to the
        // background-location step.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, "android.permission.POST_NOTIFICATIONS");
        open();
        assertEquals("Seguimiento con la pantalla apagada", dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextAction());
        // Clears the latest dialog so that a later null title proves nothing new was shown.
        ShadowAlertDialog.reset();

        ctl.pause().resume();
        // After the positive choice, the background step is not shown again on resume while the
        // permission is still missing.
        assertNull(dialogTitle());
        grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ctl.pause().resume();
        assertEquals("Batería", dialogTitle());
        click(AlertDialog.BUTTON_NEGATIVE);
        ShadowAlertDialog.reset();
        ctl.pause().resume();
        // "Ahora no" (negative) keeps the battery step hidden on later resumes of the same
        // instance.
        assertNull(dialogTitle());
        ctl.recreate();
        // A recreated activity shows the battery step again, so the dismissal does not outlive the
        // instance.
        assertEquals("Batería", dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(ctl.get()).getNextStartedActivity().getAction());
    }

    @Test public void setDevicePairsOnlyValidCredentialsAndStartsTracking() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        open();
        // A short IMEI and a token with a disallowed character are both rejected, and so is an
        // IMEI containing a letter; nothing is stored and no service starts.
        js(a, "setDevice", "35693803", "Kq7Wd2Lm9Pz4Xr8!");
        js(a, "setDevice", "3569380a", TOKEN);
        assertNull(Store.imei(app));
        assertNull(shadowOf(app).getNextStartedService());
        js(a, "setDevice", IMEI, TOKEN);
        assertEquals(IMEI, Store.imei(app));
        assertEquals(TOKEN, Store.token(app));
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With fine location already granted, pairing asks only for notifications.
        assertEquals(List.of("android.permission.POST_NOTIFICATIONS"), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
    }

    @Test public void statusReportsSentAtQueueErrorAndTheMissingStep() throws Exception {
        open();
        JSONObject s = new JSONObject((String) js(a, "status"));
        // Fresh state reports only the queue size and the first missing step; sentAt and error are
        // left out while unset.
        assertEquals("{\"queued\":0,\"perm\":\"Falta el permiso de ubicación.\"}", s.toString());
        Store.queueAdd(app, new JSONObject().put("ts", System.currentTimeMillis()));
        Store.setError(app, "AUTH");
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        s = new JSONObject((String) js(a, "status"));
        assertEquals(1, s.getInt("queued"));
        assertEquals("AUTH", s.getString("error"));
        assertTrue(s.getString("perm").startsWith("Falta permitir la ubicación «todo el tiempo»"));
        Store.setSentAt(app, 1234);
        grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(new JSONObject((String) js(a, "status")).getString("perm").startsWith("Falta quitar la restricción de batería"));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Exact string: with every step done, perm disappears, and after setSentAt the reply
        // carries no error key.
        assertEquals("{\"sentAt\":1234,\"queued\":1}", js(a, "status"));
    }

    @Test public void clearUnpairsAndStopsTracking() throws Exception {
        Store.setDevice(app, IMEI, TOKEN);
        Store.queueAdd(app, new JSONObject().put("ts", 1));
        Store.setLoc(app, 10.5, -66.9, 1);
        // One bridge call unpairs, empties the queue, drops the stored location and stops the
        // tracker service.
        js(open(), "clear");
        assertNull(Store.imei(app));
        assertEquals(0, Store.queueSize(app));
        assertNull(Store.getLoc(app));
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Sets only latitude and time on the GPS last-known fix; time is what lastLocation compares
     * against the stored one.
     */
    private Location known(double lat, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setTime(time);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        return l;
    }

    @Test public void requestLocationStoresAFreshFix() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // A known fix with time 1000 is stale, so requestLocation must ask GPS for updates instead
        // of reusing it.
        known(1, 1000);
        js(open(), "requestLocation");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        until(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        long t = Host.gps(app, 10.5, -66.9, 10);
        until(() -> Store.getLoc(app) != null);
        // The stored JSON keeps lat, lon and ts, where ts is the fix time that Host.gps returned.
        assertEquals("{\"lat\":10.5,\"lon\":-66.9,\"ts\":" + t + "}", Store.getLoc(app).toString());
    }

    @Test public void lastLocationIsTheNewerOfStoredAndKnown() throws Exception {
        open();
        // Without location permission and with nothing stored, the bridge returns an empty string,
        // not JSON.
        assertEquals("", js(a, "lastLocation"));
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Store.setLoc(app, 1, 1, 1000);
        known(2, 2000);
        // Stored ts 1000 against known 2000 returns the known fix (lat 2); stored ts 3000 then
        // wins (lat 3).
        assertEquals(2, new JSONObject((String) js(a, "lastLocation")).getDouble("lat"), 0);
        Store.setLoc(app, 3, 3, 3000);
        assertEquals(3, new JSONObject((String) js(a, "lastLocation")).getDouble("lat"), 0);
    }

    @Test public void openSettingsShowsBatteryOnlyWithFullLocation() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        js(open(), "openSettings");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        // The app-details screen is opened for this package through a package: URI.
        assertEquals("package:ve.fleet.campo", i.getDataString());
        grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        js(a, "openSettings");
        // Once background location is also granted, the same call opens the battery-optimization
        // request instead.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextAction());
    }
}
