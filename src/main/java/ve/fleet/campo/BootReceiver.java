package ve.fleet.campo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Reinicia el servicio de seguimiento tras reiniciar el equipo. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Runs for every broadcast delivered here; the intent action is not checked.
        TrackerService.start(ctx);
    }
}
