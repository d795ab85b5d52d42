/*
 * Adapts AprsBeacon.onLocation to a Consumer, casting each accepted object to Location before
 * passing it on.
 */
package systems.elrinor.poc;

import android.location.Location;

import java.util.function.Consumer;

public final class LocationConsumer implements Consumer {
    public final AprsBeacon beacon;

    public LocationConsumer(AprsBeacon aprsBeacon) {
        this.beacon = aprsBeacon;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // A non-Location argument throws ClassCastException here.
        AprsBeacon.onLocation(this.beacon, (Location) obj);
    }
}
