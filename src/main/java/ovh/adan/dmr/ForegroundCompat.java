/*
 * Promotes a DmrService to the foreground, using notification id 1 and the given foreground
 * service type.
 */
package ovh.adan.dmr;

import android.app.Notification;

public abstract class ForegroundCompat {
    public static void startForegroundNotification(DmrService service, Notification notification, int type) {
        service.startForeground(1, notification, type);
    }
}
