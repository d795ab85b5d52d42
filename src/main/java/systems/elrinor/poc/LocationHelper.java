/*
 * Asks LocationManager for one current location from the named provider, with no cancellation
 * signal, and delivers it to the consumer on the executor.
 */
package systems.elrinor.poc;

import android.location.LocationManager;

import java.util.concurrent.Executor;

public abstract class LocationHelper {
    public static void getCurrentLocation(LocationManager locationManager, String provider, Executor executor, LocationConsumer consumer) {
        locationManager.getCurrentLocation(provider, null, executor, consumer);
    }
}
