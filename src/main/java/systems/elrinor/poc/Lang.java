/*
 * Keeps the user's chosen UI language under key "adn_lang" in the "dmr" shared preferences and
 * turns it into a Locale, with an empty value meaning the system default. wrap applies that locale
 * to a context's configuration, so a code saved with set only affects contexts wrapped afterwards.
 */
package systems.elrinor.poc;

import android.content.Context;
import android.content.res.Configuration;

import kotlin.Pair;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class Lang {
    public static final Lang INSTANCE = new Lang();
    private static final List<Pair<String, String>> OPTIONS = Arrays.asList(
            new Pair<>("es", "Espa\u00f1ol"), new Pair<>("en", "English"),
            new Pair<>("pt", "Portugu\u00eas"), new Pair<>("it", "Italiano"),
            new Pair<>("fr", "Fran\u00e7ais"), new Pair<>("de", "Deutsch"));

    private Lang() {}

    // code = "idioma" | "idioma_REGION" | "idioma-REGION".
    private Locale tag(String code) {
        // The -1 limit keeps trailing empty parts, so "pt-BR" gives language pt and region BR,
        // while "en_" gives an empty region; any part after the second is ignored.
        List<String> p = Arrays.asList(code.split("[-_]", -1));
        return p.size() > 1 ? new Locale(p.get(0), p.get(1)) : new Locale(p.get(0));
    }

    /** Código de idioma elegido; "" = el del sistema. */
    public final String code(Context ctx) {
        String code = ctx.getSharedPreferences("dmr", 0).getString("adn_lang", "");
        // Turns a null result into "" so callers can test the length directly.
        return code == null ? "" : code;
    }

    public final List<Pair<String, String>> getOPTIONS() {
        return OPTIONS;
    }

    public final Locale locale(Context ctx) {
        String code = code(ctx);
        return code.length() == 0 ? Locale.getDefault() : INSTANCE.tag(code);
    }

    public final void set(Context ctx, String code) {
        ctx.getSharedPreferences("dmr", 0).edit().putString("adn_lang", code).apply();
    }

    public final Context wrap(Context base) {
        String code = code(base);
        if (code.length() == 0) {
            return base;
        }
        // Works on a copy so only the locale changes in the new context.
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.setLocale(INSTANCE.tag(code));
        Context context = base.createConfigurationContext(cfg);
        return context;
    }

}
