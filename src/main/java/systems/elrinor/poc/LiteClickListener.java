package systems.elrinor.poc;

import android.view.View;

import kotlin.jvm.functions.Function0;

// Click listener that forwards to one of several static callbacks, chosen by kind.
public final class LiteClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    /**
     * 0-3 need obj to be a LiteActivity. Any other value needs a Function0, which is handed to
     * runAction with the clicked view.
     */
    public LiteClickListener(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                LiteActivity.onHeaderMenuClick((LiteActivity) this.target, view);
                return;
            case 1:
                LiteActivity.onHeaderTitleClick((LiteActivity) this.target, view);
                return;
            case 2:
                LiteActivity.onAirClearClick((LiteActivity) this.target, view);
                return;
            case 3:
                LiteActivity.onPttClick((LiteActivity) this.target, view);
                return;
            default:
                LiteActivity.runAction((Function0) this.target, view);
                return;
        }
    }
}
