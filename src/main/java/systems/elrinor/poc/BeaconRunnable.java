package systems.elrinor.poc;

// Runnable that forwards to one of two AprsBeacon callbacks, chosen by kind.
public final class BeaconRunnable implements Runnable {
    public final int kind;
    public final AprsBeacon beacon;

    /**
     * 0 runs the start task, and any other value runs the scheduled task on the same beacon.
     */
    public BeaconRunnable(AprsBeacon aprsBeacon, int kind) {
        this.kind = kind;
        this.beacon = aprsBeacon;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                AprsBeacon.onStartTask(this.beacon);
                return;
            default:
                AprsBeacon.onScheduledTask(this.beacon);
                return;
        }
    }
}
