package ovh.adan.dmr;

import android.content.Intent;

import java.io.File;
import java.util.HashMap;

import systems.elrinor.poc.LiteActivity;
import systems.elrinor.poc.PttScan;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.Regex;

/**
 * The field types depend on kind and interface. invoke() kind 1 takes a Regex and input,
 * other kinds a holder and activity. invoke(obj) kind 0 takes a receiver and intent, other kinds a file
 * and map.
 */
public final class RegexOrLiteSource implements Function1, Function0 {
    public final int kind;
    public final Object first;
    public final Object second;

    public RegexOrLiteSource(Object obj, Object obj2, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 1:
                Regex regex = (Regex) this.first;
                CharSequence input = (CharSequence) this.second;
                // Searches from index 0 and returns null when nothing matches, so callers test for
                // null.
                return regex.find(input, 0);
            default:
                return LiteActivity.applyHolderValue((Ref.ObjectRef) this.first, (LiteActivity) this.second);
        }
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                HwPttReceiver receiver = (HwPttReceiver) this.first;
                Intent intent = (Intent) this.second;
                return HwPttReceiver.formatExtra(receiver, intent, str);
            default:
                File file = (File) this.first;
                return PttScan.recordFileSource(file, (HashMap) this.second, (String) obj);
        }
    }
}
