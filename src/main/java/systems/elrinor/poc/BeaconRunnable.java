package systems.elrinor.poc;

// Runnable that forwards to one of two AprsBeacon callbacks, chosen by switching_field.
public final class BeaconRunnable implements Runnable {
    public final int switching_field;
    public final AprsBeacon beacon;

    /**
     * 0 runs the start task, and any other value runs the scheduled task on the same beacon.
     */
    public BeaconRunnable(AprsBeacon aprsBeacon, int i) {
        this.switching_field = i;
        this.beacon = aprsBeacon;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.switching_field) {
            case 0:
                AprsBeacon.onStartTask(this.beacon);
                return;
            default:
                AprsBeacon.onScheduledTask(this.beacon);
                return;
        }
    }
}
