package systems.elrinor.poc;

// Runnable that forwards to one of two static callbacks, chosen by switching_field.
public final class WatchRunnable implements Runnable {
    public final int switching_field;

    /**
     * Only 0 runs the watch loop, and every other value calls killProcess.
     */
    public WatchRunnable(int i) {
        this.switching_field = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.switching_field) {
            case 0:
                AirWatch.runWatchLoop();
                return;
            default:
                LiteActivity.killProcess();
                return;
        }
    }
}
