/*
 * Wraps a BtPtt and a kind as a Runnable, so one class serves two posted reclaim tasks. Kind 0
 * runs reclaimFromYield, and any other kind runs reclaimFromDelay.
 */
package ovh.adan.dmr;

public final class BtPttRunnable implements Runnable {
    public final int kind;
    public final BtPtt ptt;

    public BtPttRunnable(BtPtt btPtt, int i) {
        this.kind = i;
        this.ptt = btPtt;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                BtPtt.reclaimFromYield(this.ptt);
                return;
            default:
                BtPtt.reclaimFromDelay(this.ptt);
                return;
        }
    }
}
