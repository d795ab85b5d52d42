/*
 * On invoke(), returns the result of one of two LiteActivity calls. Each call takes the shared
 * ObjectRef holder, the activity and the list, and kind chooses which one runs.
 */
package systems.elrinor.poc;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

// Supplier that forwards to one of two LiteActivity callbacks, chosen by kind.
public final class ListSupplier implements Function0 {
    public final int kind;
    public final LiteActivity activity;
    public final List list;
    public final Ref.ObjectRef holder;

    public ListSupplier(LiteActivity liteActivity, List list, Ref.ObjectRef objectHolder, int kind) {
        this.kind = kind;
        this.activity = liteActivity;
        this.list = list;
        this.holder = objectHolder;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return LiteActivity.showListPicker(this.holder, this.activity, this.list);
            // Every kind but 0 takes this branch.
            default:
                return LiteActivity.showListSummary(this.holder, this.activity, this.list);
        }
    }
}
