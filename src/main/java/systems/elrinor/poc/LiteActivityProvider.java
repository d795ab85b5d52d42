package systems.elrinor.poc;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// Supplier and function that forward to LiteActivity callbacks, chosen by kind.
public final class LiteActivityProvider implements Function1, Function0 {
    public final int kind;
    public final LiteActivity activity;

    public LiteActivityProvider(LiteActivity liteActivity, int kind) {
        this.kind = kind;
        this.activity = liteActivity;
    }

    /**
     * invoke() reads the volume for 4 and the level for every other value, including 0-3, which only
     * invoke(obj) uses.
     */
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 4:
                return LiteActivity.readRxVolume(this.activity);
            default:
                return LiteActivity.readRxLevel(this.activity);
        }
    }

    /**
     * invoke(obj) casts obj by index. 0-3 need a Boolean, and any other value needs an Integer, which is
     * unboxed, so null throws.
     */
    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return LiteActivity.setRxBeep(this.activity, (Boolean) obj);
            case 1:
                return LiteActivity.setTxBeep(this.activity, (Boolean) obj);
            case 2:
                return LiteActivity.setAutoConnect(this.activity, (Boolean) obj);
            case 3:
                return LiteActivity.setVibrate(this.activity, (Boolean) obj);
            default:
                return LiteActivity.applyRxLevel(this.activity, ((Integer) obj).intValue());
        }
    }
}
