/*
 * Static wrappers that start a foreground service and register broadcast receivers on a
 * DmrService, each with an explicit export flag.
 */
package ovh.adan.dmr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class ReceiverCompat {
    /**
     * A service started this way must call startForeground within the system's time limit, or the
     * system stops it.
     */
    public static void startForegroundCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void registerNotExportedReceiver(DmrService service, BroadcastReceiver receiver, IntentFilter filter) {
        // Flag 4 is Context.RECEIVER_NOT_EXPORTED, so other apps cannot deliver broadcasts to this
        // receiver.
        service.registerReceiver(receiver, filter, 4);
    }

    /**
     * Flag 2 is Context.RECEIVER_EXPORTED, which lets other apps deliver to the receiver. This
     * method and the two below it all pass it.
     */
    public static void registerBtPttReceiver(DmrService service, BtPttReceiver receiver, IntentFilter filter) {
        service.registerReceiver(receiver, filter, 2);
    }

    public static void registerHwPttReceiver(DmrService service, HwPttReceiver receiver, IntentFilter filter) {
        service.registerReceiver(receiver, filter, 2);
    }

    public static void registerExportedReceiver(DmrService service, BroadcastReceiver receiver, IntentFilter filter) {
        service.registerReceiver(receiver, filter, 2);
    }
}
