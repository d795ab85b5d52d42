/*
 * A Runnable that holds a DmrService and a kind. When run, it calls one of three service tasks:
 * pending transmit, list refresh or Bluetooth PTT reset.
 */
package ovh.adan.dmr;

public final class DmrServiceRunnable implements Runnable {
    public final int kind;
    public final DmrService service;

    public DmrServiceRunnable(DmrService dmrService, int i) {
        this.kind = i;
        this.service = dmrService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Every kind other than 0 and 1 reaches resetBtPtt.
        switch (this.kind) {
            case 0:
                DmrService.runPendingTx(this.service);
                return;
            case 1:
                DmrService.runListsRefresh(this.service);
                return;
            default:
                DmrService.resetBtPtt(this.service);
                return;
        }
    }
}
