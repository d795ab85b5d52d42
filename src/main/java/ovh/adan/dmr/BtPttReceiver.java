package ovh.adan.dmr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Aviso del PTT Bridge: mientras él lleva el botón BT, BtPtt.yieldTo(true). */
public final class BtPttReceiver extends BroadcastReceiver {
    private final BtPtt bt;

    public BtPttReceiver(BtPtt bt) {
        this.bt = bt;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without the extra the bridge is taken as closed, so the app takes the button back.
        bt.yieldTo(intent.getBooleanExtra(DmrService.EXTRA_ACTIVE, false));
    }
}
