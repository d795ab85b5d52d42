package ovh.adan.dmr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Aviso del PTT Bridge: mientras él lleva el botón BT, BtPtt.yieldTo(true). */
public final class DmrService$registerBtPtt$rx$1 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        throw new UnsupportedOperationException("pending:service");
    }
}
