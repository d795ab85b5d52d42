/*
 * Checks that TalkerAlias rebuilds a talker alias from a header LC (FLCO 4) and a continuation LC
 * (FLCO 5). feed returns null until the announced length is covered, then returns the decoded
 * text. lc builds a 9-byte LC with the FLCO in byte 0, byte 1 left zero and the payload from byte
 * 2. head packs the format into the top two bits and the length into the next five. One instance
 * keeps blocks between feed calls, so their order does not matter, and reset drops them.
 */
package ovh.adan.dmr;

import static org.junit.Assert.*;

import org.junit.Test;

public class TalkerAliasTest {
    // full LC: FLCO, FID, alias bytes
    private static byte[] lc(int flco, int... data) {
        byte[] b = new byte[9];
        b[0] = (byte) flco;
        for (int i = 0; i < data.length; i++) b[2 + i] = (byte) data[i];
        return b;
    }

    // header byte 2: format (2 bits), length (5 bits), first data bit
    private static int head(int format, int length) { return format << 6 | length << 1; }

    @Test public void sevenBitAliasSpansHeaderAndBlocks() throws Exception {
        String alias = "EA1ABC JUAN";
        StringBuilder bits = new StringBuilder();
        // Each character becomes 7 bits, zero-padded on the left; 11 characters give 77 bits,
        // padded with zeros to 105: 49 for the header and 56 for one continuation.
        for (char c : alias.toCharArray()) bits.append(String.format("%7s", Integer.toBinaryString(c)).replace(' ', '0'));
        while (bits.length() < 49 + 56) bits.append('0');
        byte[] h = lc(0x84, head(0, alias.length()) | bits.charAt(0) - '0');    // PF bit set: still a header
        byte[] c = lc(0x05);
        // Bit 0 sits in the low bit of byte 2 and bits 1 to 48 fill bytes 3 to 8, so the header
        // carries 49 bits, seven 7-bit characters.
        for (int i = 0; i < 6; i++) h[3 + i] = (byte) Integer.parseInt(bits.substring(1 + 8 * i, 9 + 8 * i), 2);
        // The continuation's 7 payload bytes carry bits 49 to 104.
        for (int i = 0; i < 7; i++) c[2 + i] = (byte) Integer.parseInt(bits.substring(49 + 8 * i, 57 + 8 * i), 2);
        TalkerAlias ta = new TalkerAlias();
        assertNull(ta.feed(h));                  // 7 of 11 characters
        assertEquals(alias, ta.feed(c));
    }

    @Test public void eightBitFormatsDecodeTheirCharset() throws Exception {
        assertEquals("Peñas", new TalkerAlias().feed(lc(4, head(1, 6), 'P', 'e', 0xF1, 'a', 's', ' ')));   // ISO-8859-1, trimmed
        assertEquals("Ñoño", new TalkerAlias().feed(lc(4, head(2, 4), 0xC3, 0x91, 'o', 0xC3, 0xB1, 'o')));  // UTF-8
        TalkerAlias ta = new TalkerAlias();
        // Length counts characters: six UTF-16 characters need 12 bytes, the header carries 6 and
        // the continuation the rest, with its last byte past the length.
        assertNull(ta.feed(lc(4, head(3, 6), 0, 'J', 0, 'o', 0, 's')));                                     // UTF-16BE, 3 of 6
        assertEquals("José M", ta.feed(lc(5, 0, 0xE9, 0, ' ', 0, 'M', 0)));
    }

    @Test public void nothingWithoutAUsableHeaderAndResetForgetsBlocks() throws Exception {
        TalkerAlias ta = new TalkerAlias();
        byte[] h = lc(4, head(1, 8), 'A', 'B', 'C', 'D', 'E', 'F');
        byte[] c = lc(5, 'G', 'H', ' ', ' ', ' ', ' ', ' ');
        // An 8-byte array is not a full 9-byte LC.
        assertNull(ta.feed(new byte[8]));
        assertNull(ta.feed(c));                  // continuation before any header
        assertNull(ta.feed(lc(0, 0, 0)));        // another FLCO
        assertEquals("ABCDEFGH", ta.feed(h));    // blocks may come in any order
        ta.reset();
        assertNull(ta.feed(h));                  // the old continuation is gone
        assertEquals("ABCDEFGH", ta.feed(c));
        assertNull(new TalkerAlias().feed(lc(4, head(1, 0), 'A')));    // announced length 0
    }
}
