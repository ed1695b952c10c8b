/*
 * Keeps the app's persistent state in the private "campo" SharedPreferences: device credentials,
 * the last send time or error, the last location as JSON text, and a JSON-array queue of pending
 * items. Every non-private method is static synchronized on the class, so within the process each
 * queue read-modify-write finishes before another starts. The queue is oldest-first: queueAdd
 * appends, queuePeek drops expired items and returns the head, and queuePop removes the head once
 * it has been handled.
 */
package ve.fleet.campo;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Estado mínimo del inspector: credenciales del equipo, última ubicación y cola de
    envíos pendientes. */
final class Store {
    private static final int QUEUE_MAX = 500;
    private static final long QUEUE_MAX_AGE_MS = 12L * 3600_000;  // 12 h

    private Store() {}

    private static SharedPreferences sp(Context c) {
        // Going through the application context lets Activity and Service callers share the same
        // preferences.
        return c.getApplicationContext().getSharedPreferences("campo", Context.MODE_PRIVATE);
    }

    // ── Credenciales ──────────────────────────────────────────────────────
    static synchronized String imei(Context c) { return sp(c).getString("imei", null); }
    static synchronized String token(Context c) { return sp(c).getString("token", null); }
    static synchronized void setDevice(Context c, String imei, String token) {
        // New credentials also remove any stored error, so an error from the previous pair is not
        // reported.
        sp(c).edit().putString("imei", imei).putString("token", token).remove("error").apply();
    }
    static synchronized void clear(Context c) { sp(c).edit().clear().apply(); }

    // ── Último resultado de red ───────────────────────────────────────────
    static synchronized void setSentAt(Context c, long t) {
        // A successful send also clears the last error.
        sp(c).edit().putLong("sentAt", t).remove("error").apply();
    }
    static synchronized long sentAt(Context c) { return sp(c).getLong("sentAt", 0); }
    static synchronized void setError(Context c, String e) {
        SharedPreferences.Editor ed = sp(c).edit();
        if (e == null) ed.remove("error"); else ed.putString("error", e);
        ed.apply();
    }
    static synchronized String error(Context c) { return sp(c).getString("error", null); }

    // ── Última ubicación conocida ─────────────────────────────────────────
    static synchronized void setLoc(Context c, double lat, double lon, long ts) {
        // The text is built by hand; Java prints doubles with a dot as the decimal separator, so
        // getLoc can parse it back.
        sp(c).edit().putString("loc", "{\"lat\":" + lat + ",\"lon\":" + lon + ",\"ts\":" + ts + "}").apply();
    }
    static synchronized JSONObject getLoc(Context c) {
        try {
            String s = sp(c).getString("loc", null);
            return s != null ? new JSONObject(s) : null;
        } catch (JSONException e) { return null; }
    }

    // ── Cola de envíos pendientes ─────────────────────────────────────────
    private static JSONArray load(Context c) {
        // A stored string that fails to parse counts as an empty queue, and the next save replaces
        // it.
        try { return new JSONArray(sp(c).getString("queue", "[]")); }
        catch (JSONException e) { return new JSONArray(); }
    }
    private static void save(Context c, JSONArray a) {
        sp(c).edit().putString("queue", a.toString()).apply();
    }

    static synchronized void queueAdd(Context c, JSONObject item) {
        JSONArray a = load(c);
        a.put(item);
        // Only the newest 500 are kept; at 501 items copying starts at index 1, so the oldest is
        // dropped.
        if (a.length() > QUEUE_MAX) {                 // tira lo más viejo
            JSONArray b = new JSONArray();
            for (int i = a.length() - QUEUE_MAX; i < a.length(); i++) b.put(a.opt(i));
            a = b;
        }
        save(c, a);
    }
    static synchronized JSONObject queuePeek(Context c) {
        JSONArray a = load(c);
        // The cutoff is 12 h before now. The scan stops at the first item that is recent or is not
        // an object, so only an old prefix is dropped; an item without ts reads as 0 and counts as
        // expired.
        long cutoff = System.currentTimeMillis() - QUEUE_MAX_AGE_MS;
        int i = 0;                                    // descarta el prefijo viejo, una sola escritura
        while (i < a.length() && a.optJSONObject(i) != null && a.optJSONObject(i).optLong("ts") < cutoff) i++;
        if (i > 0) {
            JSONArray b = new JSONArray();
            for (int j = i; j < a.length(); j++) b.put(a.opt(j));
            save(c, b);
            a = b;
        }
        // The head is returned without being removed; the caller must call queuePop after handling
        // it, or the same item comes back.
        return a.length() > 0 ? a.optJSONObject(0) : null;
    }
    static synchronized void queuePop(Context c) {
        JSONArray a = load(c);
        // An empty queue is left as is, with nothing written.
        if (a.length() == 0) return;
        JSONArray b = new JSONArray();
        for (int i = 1; i < a.length(); i++) b.put(a.opt(i));
        save(c, b);
    }
    static synchronized int queueSize(Context c) { return load(c).length(); }

}
