/*
 * Static wrappers for the location and audio permission checks, and for two permission request
 * batches made from LiteActivity.
 */
package ovh.adan.dmr;

import android.content.Context;

import systems.elrinor.poc.LiteActivity;

public abstract class PermissionHelper {
    /**
     * Returns the raw check result, PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED
     * (-1), not a boolean, so callers must compare it.
     */
    public static int hasFineLocationPermission(Context context) {
        return context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
    }

    /**
     * Request code 2 sets this batch apart from the code-1 batch when results come back to
     * onRequestPermissionsResult.
     */
    public static void requestSecondaryPermissions(LiteActivity lite, String[] perms) {
        lite.requestPermissions(perms, 2);
    }

    public static int hasCoarseLocationPermission(Context context) {
        return context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
    }

    public static void requestPrimaryPermissions(LiteActivity lite, String[] perms) {
        lite.requestPermissions(perms, 1);
    }

    public static int hasRecordAudioPermission(DmrService service) {
        return service.checkSelfPermission("android.permission.RECORD_AUDIO");
    }
}
