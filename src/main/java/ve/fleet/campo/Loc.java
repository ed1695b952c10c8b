/*
 * Supplies a device location in two ways. best picks the newest cached fix among the GPS, network
 * and passive providers without starting any of them. fresh listens briefly to whichever of GPS
 * and network are enabled for one new fix, and falls back to best when none arrives. Both return
 * null when TrackerService.hasLocationPerm reports the permission missing. fresh blocks its caller
 * while its callbacks arrive on the main looper, so a call from the main thread would stall that
 * looper until the timeout.
 */
package ve.fleet.campo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Ubicación. Fix fresco con fallback a última válida. */
final class Loc {
    private Loc() {}

    /** Mejor ubicación conocida (sin pedir fix activo). */
    static Location best(Context ctx) {
        if (!TrackerService.hasLocationPerm(ctx)) return null;
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        Location best = null;
        try {
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                Location l = lm.getLastKnownLocation(p);
                // The newest timestamp wins, e.g. a GPS fix at time 1000 loses to a network fix at
                // 2000; providers with no cached fix are skipped.
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException ignored) {}
        return best;
    }

    /** Hace un fix activo de una corrida y devuelve, si no hubo, la última conocida. */
    static Location fresh(Context ctx, long timeoutMs) {
        if (!TrackerService.hasLocationPerm(ctx)) return null;
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return best(ctx);
        final Location[] got = new Location[1];
        // A count of one means the first fix from either provider ends the wait, and a later fix
        // only overwrites got[0].
        final CountDownLatch latch = new CountDownLatch(1);
        LocationListener l = new LocationListener() {
            @Override public void onLocationChanged(Location location) { got[0] = location; latch.countDown(); }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        try {
            boolean requested = false;
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, l, Looper.getMainLooper());
                requested = true;
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, l, Looper.getMainLooper());
                requested = true;
            }
            // With neither provider enabled there is no wait, and the method goes straight to the
            // cached fallback.
            if (requested) latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (SecurityException ignored) {
        } catch (InterruptedException e) {
            // Keeps the interrupt so the calling thread still sees it was asked to stop.
            Thread.currentThread().interrupt();
        } finally {
            // Runs in every outcome, timeout included, so the listener never stays registered
            // after the method returns.
            try { lm.removeUpdates(l); } catch (Exception ignored) {}
        }
        if (got[0] != null) return got[0];
        return best(ctx);
    }
}
