package systems.elrinor.poc;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

// Supplier that forwards to one of two LiteActivity callbacks, chosen by switching_field.
public final class ListSupplier implements Function0 {
    public final int switching_field;
    public final LiteActivity activity;
    public final List list;
    public final Ref.ObjectRef holder;

    /**
     * 0 shows the list picker, and any other value shows the summary. Both get the same holder,
     * activity and list.
     */
    public ListSupplier(LiteActivity liteActivity, List list, Ref.ObjectRef objectHolder, int i) {
        this.switching_field = i;
        this.activity = liteActivity;
        this.list = list;
        this.holder = objectHolder;
    }

    @Override
    public final Object invoke() {
        switch (this.switching_field) {
            case 0:
                return LiteActivity.showListPicker(this.holder, this.activity, this.list);
            default:
                return LiteActivity.showListSummary(this.holder, this.activity, this.list);
        }
    }
}
