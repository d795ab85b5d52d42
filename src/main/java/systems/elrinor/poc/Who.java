/*
 * Builds display text for a radio id and an optional talker alias. Either a label from the
 * callsign lookup leads, or the alias leads and that label becomes a "vía" note. Each of labels,
 * line, parts and short_ asks wins() which applies, so one rule decides for all of them. The class
 * keeps no mutable state and is used through INSTANCE.
 */
package systems.elrinor.poc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ovh.adan.dmr.CallsignLookup;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class Who {

    public static final Who INSTANCE = new Who();

    // A callsign standing on its own somewhere in the text.
    private static final Regex CALL = new Regex("(^|[^A-Z0-9])([A-Z]{1,2}[0-9]?|[0-9][A-Z])[0-9][A-Z]{1,4}([^A-Z0-9]|$)");

    private Who() {}

    private String base(int id) {
        return Flags.INSTANCE.label(id, CallsignLookup.INSTANCE.label(id));
    }

    // The alias takes the lead when the id maps to no country and the alias carries a callsign.
    private boolean wins(int id, String alias) {
        return alias.length() > 0 && generic(id) && hasCall(alias);
    }

    public boolean generic(int id) {
        return Flags.INSTANCE.iso(id).length() == 0;
    }

    /**
     * Upper-cases with Locale.ROOT first because CALL only matches capitals, so "ea4abc" still
     * counts. The match must be bounded by a non-alphanumeric character or by an end of the
     * string.
     */
    public boolean hasCall(String alias) {
        Regex callsignRegex = CALL;
        String upperCase = alias.toUpperCase(Locale.ROOT);
        return callsignRegex.containsMatchIn(upperCase);
    }

    public Pair labels(int id, String alias) {
        if (alias.length() == 0) {
            String base = base(id);
            return new Pair(base, "");
        }
        if (wins(id, alias)) {
            String via = "vía " + base(id);
            return new Pair(alias, via);
        }
        String base = base(id);
        return new Pair(base, alias);
    }

    public String line(int id, String alias) {
        return wins(id, alias) ? alias : base(id);
    }

    public Triple parts(int id, String alias) {
        if (wins(id, alias)) {
            return new Triple("", alias, "vía " + base(id));
        }
        String label = CallsignLookup.INSTANCE.label(id);
        // A lookup label "X1 · Y" splits into primary "X1" and detail "Y". Without the separator,
        // primary is the whole label and detail is empty.
        String detail = StringsKt.substringAfter(label, " · ", "");
        String primary = StringsKt.substringBefore(label, " · ", label);
        Locale locale = Locale.ROOT;
        String labelUpper = (primary + " " + detail).toUpperCase(locale);
        Set<String> labelWords = new LinkedHashSet<>(Arrays.asList(labelUpper.split("[^A-Z0-9]+", -1)));
        String trimmed = StringsKt.trim((CharSequence) alias).toString();
        String aliasUpper = trimmed.toUpperCase(locale);
        List<String> words = Arrays.asList(aliasUpper.split("[^A-Z0-9]+", -1));
        // The alias is only shown when it adds a word the label doesn't already have.
        String shown = null;
        // Example: with label "X1 · Y", the alias "x1" only gives "X1", which the label already
        // has, so shown ends up empty. The alias "x1 z" adds "Z", so the whole trimmed alias is
        // shown in its original case.
        for (String name : words) {
            if (name.length() > 0 && !labelWords.contains(name)) {
                shown = trimmed;
                break;
            }
        }
        if (shown == null) {
            shown = "";
        }
        List<String> extras = new ArrayList<>();
        // Empty parts are dropped so the join never leaves a dangling separator, and when both are
        // empty the third part is "".
        for (String part : Arrays.asList(detail, shown)) {
            if (part.length() > 0) {
                extras.add(part);
            }
        }
        return new Triple(Flags.INSTANCE.of(id), primary, String.join(" · ", extras));
    }

    /**
     * Works like line(), except that when the alias does not lead it returns only the lookup label
     * before " · " and skips Flags.
     */
    public String short_(int id, String alias) {
        String label = CallsignLookup.INSTANCE.label(id);
        return wins(id, alias) ? alias : StringsKt.substringBefore(label, " · ", label);
    }
}
