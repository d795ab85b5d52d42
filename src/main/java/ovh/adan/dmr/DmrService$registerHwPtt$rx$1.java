package ovh.adan.dmr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** PTT por broadcast: las acciones que eligió el usuario (escaneo de teclas PTT) pulsan y sueltan. */
public final class DmrService$registerHwPtt$rx$1 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        throw new UnsupportedOperationException("pending:service");
    }

    public static Object formatExtra(DmrService$registerHwPtt$rx$1 receiver, Intent intent, String key) {
        throw new UnsupportedOperationException("pending:service");
    }
}
