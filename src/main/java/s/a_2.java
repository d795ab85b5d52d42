package s;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** The charsets of the talker alias formats. */
public final class a_2 {
    private a_2() {}

    public static final Charset a = Charsets.UTF_8;
    public static final Charset b = Charsets.UTF_16BE;
    public static final Charset c = Charsets.ISO_8859_1;
}
