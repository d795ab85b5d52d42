package systems.elrinor.poc;

import kotlin.jvm.internal.Ref;

// Runnable that forwards to one of two static callbacks, chosen by kind.
public final class DeferredRunner implements Runnable {
    public final int kind;
    public final Object target;

    /**
     * i picks the callback. 0 needs obj to be an AirGridView, and any other value needs the type
     * clearFlag takes, or run() throws ClassCastException.
     */
    public DeferredRunner(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                AirGridView.runLongPress((AirGridView) this.target);
                return;
            default:
                LiteActivity.clearFlag((Ref.BooleanRef) this.target);
                return;
        }
    }
}
