/*
 * Runs one of nine no-argument LiteActivity callbacks on the stored activity when run() is called.
 * This lets one class stand in for several Runnable objects, and the kind passed to the
 * constructor is the only thing that differs between them.
 */
package systems.elrinor.poc;

// Runnable that forwards to one of several LiteActivity callbacks, chosen by kind.
public final class LiteActivityRunnable implements Runnable {
    public final int kind;
    public final LiteActivity activity;

    public LiteActivityRunnable(LiteActivity liteActivity, int kind) {
        this.kind = kind;
        this.activity = liteActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                LiteActivity.runAccessibilityPrompt(this.activity);
                return;
            case 1:
                LiteActivity.runReconnect(this.activity);
                return;
            case 2:
                LiteActivity.runConnect(this.activity);
                return;
            case 3:
                LiteActivity.runConnectAfterSetup(this.activity);
                return;
            case 4:
                LiteActivity.runSetupIfConfigured(this.activity);
                return;
            case 5:
                LiteActivity.runLoadMasters(this.activity);
                return;
            case 6:
                LiteActivity.runRefreshRadio(this.activity);
                return;
            case 7:
                LiteActivity.runPendingRefresh(this.activity);
                return;
            // Kind 8 is served here, and so is any value above 8 or below 0, so an out-of-range
            // kind loads talkgroup names instead of failing.
            default:
                LiteActivity.runLoadTalkgroupNames(this.activity);
                return;
        }
    }
}
