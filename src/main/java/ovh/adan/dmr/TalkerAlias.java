/*
 * Reassembles a talker alias from link-control payloads. feed() stores the header block (low six
 * bits of lc[0] equal to 0x04) and up to three continuation blocks (0x05 to 0x07). decode() then
 * joins the stored blocks in order and reads them as 7-bit packed text, ISO-8859-1, UTF-8 or
 * UTF-16BE. format, length and blocks persist across calls, so the alias comes back only once
 * enough characters are present. reset() is needed between aliases, or blocks from the previous
 * alias stay in place.
 */
package ovh.adan.dmr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class TalkerAlias {

    /**
     * Index 0 holds the header data, and 1 to 3 hold blocks 0x05 to 0x07. A null entry stops
     * decoding, so one missing block hides all later ones.
     */
    private final byte[][] blocks = new byte[4][];
    /**
     * Stays -1 until a header block arrives, and feed returns null while it is negative, so
     * continuation blocks alone never yield text.
     */
    private int format = -1;
    private int length;

    public final String feed(byte[] lc) throws IOException {
        Intrinsics.checkNotNullParameter(lc, "lc");
        // Bytes up to index 8 are read, so shorter payloads are ignored.
        if (lc.length < 9) return null;
        byte header = (byte) (lc[0] & 0x3F);
        int idx;
        switch (header) {
            case 0x04:
                // Header block: 2-bit format, 5-bit alias length, then the first data bits
                format = (lc[2] & 0xFF) >> 6;
                // Five bits give 0 to 31 characters; a length of 0 makes feed return null.
                length = (lc[2] >> 1) & 0x1F;
                if (format == 0) {
                    // In 7-bit format the header's lowest bit is the first data bit. It is kept as
                    // a 0 or 1 byte ahead of the six data bytes.
                    blocks[0] = ArraysKt.plus(new byte[]{(byte) (lc[2] & 1)},
                            ArraysKt.copyOfRange(lc, 3, 9));
                } else {
                    blocks[0] = ArraysKt.copyOfRange(lc, 3, 9);
                }
                break;
            case 0x05:
            case 0x06:
            case 0x07:
                idx = header - 0x04;
                blocks[idx] = ArraysKt.copyOfRange(lc, 2, 9);
                break;
            default:
                return null;
        }
        if (format < 0 || length == 0) return null;
        String text = decode();
        // Example for 7-bit format: the header gives 1+48 = 49 bits, which is 7 characters, and
        // each further block adds 56 bits, which is 8 characters. All four blocks give 31
        // characters, so a length of 10 needs blocks 0 and 1.
        if (text == null || text.length() < length) return null;
        // take drops characters past length, then trim removes padding spaces at either end.
        return StringsKt.trim((CharSequence) StringsKt.take(text, length)).toString();
    }

    public final void reset() {
        format = -1;
        length = 0;
        ArraysKt.fill(blocks, null, 0, blocks.length);
    }

    private String decode() throws IOException {
        if (format == 0) {
            // 7-bit format: concatenate all bits and cut them into 7-bit characters
            StringBuilder builder = new StringBuilder();
            byte[] first = blocks[0];
            if (first == null) return null;
            builder.append(first[0] & 1);
            for (int i = 1; i < first.length; i += (int) (long) (1)) {
                builder.append(bin(first[i]));
            }
            for (int i = 1; i < 4; i += (int) (long) (1)) {
                byte[] block = blocks[i];
                if (block == null) break;
                for (byte b : block) builder.append(bin(b));
            }
            // Trailing bits fewer than 7 are dropped.
            int total = builder.length() / 7;
            char[] out = new char[total];
            for (int i = 0; i < total; i += (int) (long) (1)) {
                int from = i * 7;
                String seven = builder.substring(from, from + 7);
                Intrinsics.checkNotNullExpressionValue(seven, "substring(...)");
                CharsKt.checkRadix(2);
                out[i] = (char) Integer.parseInt(seven, 2);
            }
            return new String(out);
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (int i = 0; i < 4; i += (int) (long) (1)) {
            byte[] block = blocks[i];
            if (block == null) break;
            os.write(block);
        }
        byte[] data = os.toByteArray();
        switch (format) {
            case 1:
                Intrinsics.checkNotNull(data);
                return new String(data, Charsets.ISO_8859_1);
            case 2:
                Intrinsics.checkNotNull(data);
                return new String(data, Charsets.UTF_8);
            // Only format 3 lands here: format comes from two bits, and 0 is handled above.
            default:
                Intrinsics.checkNotNull(data);
                // drop a trailing odd byte so only whole 16-bit units remain
                byte[] utf16 = Arrays.copyOf(data, data.length & ~1);
                Intrinsics.checkNotNullExpressionValue(utf16, "copyOf(...)");
                return new String(utf16, Charsets.UTF_16BE);
        }
    }

    private String bin(byte g) {
        // 8-digit binary with leading zeros
        String raw = Integer.toBinaryString(256 | (g & 0xFF));
        Intrinsics.checkNotNullExpressionValue(raw, "toBinaryString(...)");

        // Example: g = 5 gives 261, which is "100000101", and dropping the leading 1 leaves
        // "00000101". The 256 bit forces nine digits even for small values.
        String s2 = raw.substring(1);
        Intrinsics.checkNotNullExpressionValue(s2, "substring(...)");
        return s2;
    }

}
