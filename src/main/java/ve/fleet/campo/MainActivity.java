/*
 * Hosts the server's web panel in a WebView and links it to native features. The page hands over
 * device credentials through the CampoNative bridge, which stores them and starts tracking; once
 * an imei is stored, onResume does the same on every return. Permission setup is a chain:
 * ensurePermissions requests the runtime permissions, then nextStep offers the background-location
 * screen and then the battery screen, each at most once per activity instance. The file chooser
 * keeps the page's callback in fileCallback from chooseFile until onActivityResult answers it, and
 * may add a camera capture that writes to a cache file.
 */
package ve.fleet.campo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Aloja el panel web y gestiona permisos, archivos y el servicio de seguimiento. */
public class MainActivity extends Activity {

    /**
     * REQ_FILE is used by the file chooser and by the background-location request before Android
     * 11; onActivityResult handles only chooser results, and onRequestPermissionsResult reacts
     * only to REQ_PERMS.
     */
    private static final int REQ_PERMS = 10, REQ_FILE = 11;
    private WebView web;
    /**
     * The WebView's pending chooser callback; it gets one value, with null meaning cancelled, and
     * is then cleared.
     */
    private ValueCallback<Uri[]> fileCallback;
    private Uri cameraUri;
    private File cameraFile;
    /**
     * These flags are not saved in onSaveInstanceState, so each explanation dialog can appear
     * again after the activity is recreated.
     */
    private boolean askedBg = false, askedBattery = false;

    /** URL del panel en el servidor. */
    private static String home() {
        return BuildConfig.SERVER_URL + "/campo/";
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        // Appends the version, e.g. "... CampoApp/1.0.1", so each request carries the app version
        // in its user agent.
        s.setUserAgentString(s.getUserAgentString() + " CampoApp/" + BuildConfig.VERSION_NAME);

        // Each method of Bridge marked with JavascriptInterface can be called from page script as
        // CampoNative.name(...).
        web.addJavascriptInterface(new Bridge(), "CampoNative");

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                Uri h = Uri.parse(home());
                // Solo el servidor configurado se carga dentro de la app;
                // cualquier otro host se abre fuera de ella.
                if (u.getHost() == null || !u.getHost().equals(h.getHost())) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                    // Returning true cancels the load inside the WebView; if no app can open the
                    // link, the tap does nothing.
                    return true;
                }
                return false;
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Failed subresources such as images are ignored; only a failed page load replaces
                // the content.
                if (!r.isForMainFrame()) return;
                String html = "<html><body style='font-family:sans-serif;text-align:center;padding:40px'>"
                        + "<h2>Sin conexión</h2><p>No se pudo abrir el servidor. Revise su internet.</p>"
                        + "<p><a href='" + home() + "' style='font-size:20px'>Reintentar</a></p></body></html>";
                // Using home as the base URL keeps the retry link on the configured host, so it
                // loads inside the WebView.
                v.loadDataWithBaseURL(home(), html, "text/html", "utf-8", null);
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                return chooseFile(cb, p);
            }
        });

        // On recreation the saved history and page are restored instead of loading home again.
        if (b != null) {
            web.restoreState(b);
        } else {
            web.loadUrl(home());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        web.saveState(out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Solo tras parear el equipo.
        if (Store.imei(this) != null) {
            ensurePermissions();
            TrackerService.start(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the web history; at its start the task moves to the background and the
        // activity is not finished.
        if (web.canGoBack()) web.goBack(); else moveTaskToBack(true);
    }

    // ── Permisos ──────────────────────────────────────────────────────────

    private boolean bgGranted() {
        // Before Android 10 there is no separate background permission, so it counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    private boolean batteryOk() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Without a PowerManager the check passes, so that step never blocks setup.
        return pm == null || pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Returns the first missing requirement in setup order, or null when nothing is missing;
     * status() passes it to the page as "perm".
     */
    private String missing() {
        if (!TrackerService.hasLocationPerm(this)) return "Falta el permiso de ubicación.";
        if (!bgGranted()) return "Falta permitir la ubicación «todo el tiempo»: sin eso Android corta el seguimiento al salir de la app.";
        if (!batteryOk()) return "Falta quitar la restricción de batería: sin eso el teléfono puede cerrar el seguimiento.";
        return null;
    }

    private void openAppSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    private void openBatterySettings() {
        try {
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) { openAppSettings(); }
    }

    /** Pide los permisos que faltan; si no falta ninguno, sigue con el paso siguiente. */
    private void ensurePermissions() {
        // Coarse is requested together with fine whenever fine is missing.
        List<String> need = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.ACCESS_FINE_LOCATION);
            need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // POST_NOTIFICATIONS exists only from Android 13, so older versions never ask for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            need.add("android.permission.POST_NOTIFICATIONS");
        }
        if (!need.isEmpty()) {
            requestPermissions(need.toArray(new String[0]), REQ_PERMS);
        } else {
            nextStep();
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code == REQ_PERMS) {
            // Tracking starts whatever the user answered; nextStep then returns early if location
            // was denied.
            TrackerService.start(this);
            nextStep();
        }
    }

    private void nextStep() {
        // Every later step depends on foreground location, so the chain stops here without it.
        if (!TrackerService.hasLocationPerm(this)) return;
        // Paso 2: ubicación en segundo plano (no se puede en el diálogo del sistema en Android 11+).
        if (!bgGranted() && !askedBg) {
            askedBg = true;
            new AlertDialog.Builder(this)
                    .setTitle("Seguimiento con la pantalla apagada")
                    .setMessage("Para que su ubicación se envíe durante el turno aunque use "
                            + "otras apps o apague la pantalla, en la siguiente pantalla elija "
                            + "«Permisos» → «Ubicación» → «Permitir todo el tiempo».\n\n"
                            + "Fuera de su turno la app no usa su ubicación.")
                    .setPositiveButton("Continuar", (d, w) -> {
                        // The older request's result comes back under REQ_FILE, which
                        // onRequestPermissionsResult ignores, so the chain continues on the next
                        // onResume.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) openAppSettings();
                        else requestPermissions(new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, REQ_FILE);
                    })
                    .setNegativeButton("Ahora no", null)
                    .show();
            // Returning keeps the battery dialog from opening over this one; because askedBg is
            // now set, a later pass such as the next onResume reaches the battery step.
            return;
        }
        // Paso 3: optimización de batería.
        if (bgGranted() && !batteryOk() && !askedBattery) {
            askedBattery = true;
            new AlertDialog.Builder(this)
                    .setTitle("Batería")
                    .setMessage("Para que el teléfono no cierre el seguimiento durante el turno, "
                            + "en la siguiente pantalla elija «Permitir» (sin restricciones de batería).")
                    .setPositiveButton("Continuar", (d, w) -> openBatterySettings())
                    .setNegativeButton("Ahora no", null)
                    .show();
        }
    }

    // ── Selector de archivo (input type=file) ─────────────────────────────

    private boolean chooseFile(ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams p) {
        // An earlier request still open is answered with null before it is replaced, so no
        // callback is left unanswered.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = cb;

        Intent content = p.createIntent();                 // respeta accept="" y multiple
        List<Intent> extras = new ArrayList<>();

        String[] accept = p.getAcceptTypes();
        boolean wantsImage = false;
        for (String t : accept) if (t != null && t.startsWith("image")) wantsImage = true;

        cameraUri = null; cameraFile = null;
        if (wantsImage) {
            // If the temp file or its URI can't be made, the chooser opens without the camera
            // option.
            try {
                // Each capture gets a new temp file in the cache dir, shared through the
                // FileProvider authority package name + ".files".
                cameraFile = File.createTempFile("foto", ".jpg", getCacheDir());
                cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".files", cameraFile);
                Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cam.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                extras.add(cam);
            } catch (Exception e) { cameraUri = null; cameraFile = null; }
        }

        Intent chooser = Intent.createChooser(content, "Elegir archivo o foto");
        // The camera intent appears as an extra choice next to the picker built from the page's
        // accept and multiple attributes.
        if (!extras.isEmpty()) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toArray(new Intent[0]));

        try {
            startActivityForResult(chooser, REQ_FILE);
            return true;
        } catch (Exception e) {
            // When no activity can show the chooser, the page is answered with null and false
            // tells the WebView the chooser did not open.
            fileCallback.onReceiveValue(null);
            fileCallback = null;
            return false;
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Other request codes, or a result with no callback waiting, are ignored.
        if (code != REQ_FILE || fileCallback == null) return;
        Uri[] res = null;
        if (result == RESULT_OK) {
            // A returned URI or clip data means the picker was used, for one or several files, and
            // takes priority over the camera file.
            if (data != null && (data.getData() != null || data.getClipData() != null)) {
                res = WebChromeClient.FileChooserParams.parseResult(result, data);
            } else if (cameraUri != null && cameraFile != null && cameraFile.length() > 0) {
                // Foto tomada con la cámara: solo vale si se escribió algo.
                res = new Uri[]{cameraUri};
            }
        }
        // A cancel, or a capture that wrote nothing, reports null.
        fileCallback.onReceiveValue(res);
        fileCallback = null;
    }

    // ── Bridge JS: la web entrega las credenciales ────────────────────────

    private final class Bridge {

        @JavascriptInterface
        public void setDevice(String imei, String token) {
            // Bad input is ignored without a reply: imei must be 8 to 17 digits and token 16 to 64
            // ASCII letters or digits, so "12345678" passes and "1234-5678" fails.
            if (imei == null || token == null || !imei.matches("\\d{8,17}") || !token.matches("[A-Za-z0-9]{16,64}"))
                return;
            // Store.setDevice also clears the stored error, so writing only on change keeps a
            // recorded error when the page sends the same pair again.
            boolean changed = !(imei.equals(Store.imei(MainActivity.this))
                    && token.equals(Store.token(MainActivity.this)));
            if (changed) Store.setDevice(MainActivity.this, imei, token);
            // Bridge calls arrive on a WebView background thread, so the dialogs and the service
            // start are posted to the UI thread.
            runOnUiThread(() -> {
                ensurePermissions();
                TrackerService.start(MainActivity.this);
            });
        }

        @JavascriptInterface
        public void clear() {
            // Store.clear removes everything, including credentials, last result, location and the
            // queue; after that onResume no longer restarts tracking.
            Store.clear(MainActivity.this);
            TrackerService.stop(MainActivity.this);
        }

        @JavascriptInterface
        public String status() {
            // Only keys that have values are included, e.g. {"queued":0} before anything was sent;
            // if building fails, the keys already added are still returned.
            JSONObject o = new JSONObject();
            try {
                long s = Store.sentAt(MainActivity.this);
                if (s > 0) o.put("sentAt", s);
                o.put("queued", Store.queueSize(MainActivity.this));
                String err = Store.error(MainActivity.this);
                if (err != null) o.put("error", err);
                String m = missing();
                if (m != null) o.put("perm", m);
            } catch (Exception ignored) {}
            return o.toString();
        }

        @JavascriptInterface
        public void requestLocation() {
            new Thread(() -> {
                // Runs on its own thread because fresh blocks for up to 8 s; the fix is only
                // stored, so the page reads it later through lastLocation.
                Location l = Loc.fresh(MainActivity.this, 8000);
                if (l != null) {
                    // A fix whose time is 0 or less is stored with the current time.
                    Store.setLoc(MainActivity.this, l.getLatitude(), l.getLongitude(),
                            l.getTime() > 0 ? l.getTime() : System.currentTimeMillis());
                }
            }).start();
        }

        @JavascriptInterface
        public String lastLocation() {
            try {
                JSONObject cached = Store.getLoc(MainActivity.this);
                Location best = Loc.best(MainActivity.this);
                // Returns whichever is newer, the stored location or the system's cached fix, e.g.
                // stored ts 5000 against a fix at 7000 gives the fix; an empty string means
                // neither exists or an error occurred.
                if (best != null && (cached == null || best.getTime() > cached.optLong("ts"))) {
                    cached = new JSONObject().put("lat", best.getLatitude())
                            .put("lon", best.getLongitude()).put("ts", best.getTime());
                }
                return cached != null ? cached.toString() : "";
            } catch (Exception e) { return ""; }
        }

        @JavascriptInterface
        public void openSettings() {
            runOnUiThread(() -> {
                try {
                    // Once foreground and background location are granted, only the battery
                    // setting is left; otherwise the app details screen opens.
                    if (TrackerService.hasLocationPerm(MainActivity.this) && bgGranted()) openBatterySettings();
                    else openAppSettings();
                } catch (Exception ignored) {}
            });
        }
    }
}
