package systems.elrinor.poc;

// Runnable that forwards to one of two static callbacks, chosen by kind.
public final class WatchRunnable implements Runnable {
    public final int kind;

    /**
     * Only 0 runs the watch loop, and every other value calls killProcess.
     */
    public WatchRunnable(int kind) {
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                AirWatch.runWatchLoop();
                return;
            default:
                LiteActivity.killProcess();
                return;
        }
    }
}
