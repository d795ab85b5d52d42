package systems.elrinor.poc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Al arrancar el dispositivo, si la app está configurada y tiene activado el autoarranque,
 * conecta la radio y, en APIs &lt; 29, abre además la activity principal.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        Store st = new Store(ctx);
        // Both autostart and a finished configuration are required, otherwise boot does nothing.
        if (!st.getAutostart() || !st.getConfigured()) {
            return;
        }
        Radio.INSTANCE.connectOnBoot(ctx);
        // Desde Android 10 no se puede lanzar una activity desde segundo plano.
        if (Build.VERSION.SDK_INT < 29) {
            // Failures are ignored. The radio connection above has already been started.
            try {
                Intent li = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                if (li != null) {
                    // NEW_TASK is needed to start an activity from a receiver's context.
                    ctx.startActivity(li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } catch (Throwable t) {
                // best-effort
            }
        }
    }
}
