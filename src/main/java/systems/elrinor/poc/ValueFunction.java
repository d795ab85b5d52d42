package systems.elrinor.poc;

import android.widget.TextView;

import java.util.Collection;

import kotlin.jvm.functions.Function1;

// Function that forwards to one of two static callbacks, chosen by kind.
public final class ValueFunction implements Function1 {
    public final int kind;
    public final int number;
    public final Object subject;
    public final Object target;

    /**
     * This is the favorite-matching form, and invoke(obj) expects an Integer argument.
     */
    public ValueFunction(int i, String str, Collection collection) {
        this.kind = 0;
        this.number = i;
        this.subject = str;
        this.target = collection;
    }

    /**
     * This is the talkgroup-check form. The activity is kept in subject and the TextView in
     * target, and invoke(obj) expects a Boolean.
     */
    public ValueFunction(TextView textView, LiteActivity liteActivity, int i) {
        this.kind = 1;
        this.subject = liteActivity;
        this.number = i;
        this.target = textView;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return AirWatch.matchesFavorite(this.number, (String) this.subject, (Collection) this.target, ((Integer) obj).intValue());
            default:
                return LiteActivity.onTalkgroupChecked((LiteActivity) this.subject, this.number, (TextView) this.target, (Boolean) obj);
        }
    }
}
