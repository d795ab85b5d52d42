package ovh.adan.dmr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** PTT por broadcast: las acciones que eligió el usuario (escaneo de teclas PTT) pulsan y sueltan. */
public final class HwPttReceiver extends BroadcastReceiver {
    private final DmrService service;
    private final String down;
    private final String up;

    public HwPttReceiver(DmrService service, String down, String up) {
        this.service = service;
        this.down = down;
        this.up = up;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = String.valueOf(intent.getAction());
        // The log line carries the extras as key=value, so a device's own PTT broadcast can be
        // told apart in the logs.
        StringBuilder line = new StringBuilder("PTT HW: ").append(action);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            RegexOrLiteSource format = new RegexOrLiteSource(this, intent, 0);
            for (String key : extras.keySet()) line.append(' ').append(format.invoke(key));
        }
        DmrService.postStartMessage(line.toString());
        if (action.equals(down)) service.control(new DmrServiceSource(service, 0));
        else if (action.equals(up)) service.control(new DmrServiceSource(service, 2));
    }

    public static Object formatExtra(HwPttReceiver receiver, Intent intent, String key) {
        Bundle extras = intent.getExtras();
        return key + "=" + (extras == null ? null : extras.get(key));
    }
}
