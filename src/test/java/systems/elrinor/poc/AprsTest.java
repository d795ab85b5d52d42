/*
 * Checks the helpers of Aprs: the uncompressed position frame, the passcode from a callsign, the
 * station name with its SSID and the regional server picked from a time zone name.
 */
package systems.elrinor.poc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AprsTest {
    private final Aprs aprs = Aprs.INSTANCE;

    @Test public void frameIsAnUncompressedPositionWithoutTimestamp() {
        // 40.5° is 40 degrees 30.00 minutes and 3.7° W is 003 degrees 42.00 minutes; the symbol's
        // two characters are table and code, and the newline in the comment becomes a space.
        assertEquals("EA1ABC-7>APZADN,TCPIP*:!4030.00N/00342.00W[hola mundo",
                aprs.frame("EA1ABC-7", 40.5, -3.7, "/[", "hola\nmundo"));
        // one-character symbol: its table with '['; the comment stops at 40 characters
        String c = "x".repeat(45);
        // 151.21° E is 151 degrees 12.60 minutes.
        assertEquals("VK2ABC>APZADN,TCPIP*:!0515.00S\\15112.60E[" + c.substring(0, 40),
                aprs.frame("VK2ABC", -5.25, 151.21, "\\", c));
        // minutes stay below 60 just under a whole degree
        assertEquals("X>APZADN,TCPIP*:!4100.00N/00400.00W[", aprs.frame("X", 40.999999, -3.9999999, "/[", ""));
    }

    @Test public void passcodeIgnoresSsidAndCase() {
        assertEquals(13023, aprs.passcode("N0CALL"));
        assertEquals(13023, aprs.passcode("n0call-9"));
        // Spaces around the callsign are ignored as well.
        assertEquals(14993, aprs.passcode(" k1abc "));     // odd length
    }

    @Test public void stationAddsSsidOneToFifteen() {
        assertEquals("EA1ABC-7", aprs.station("ea1abc ", 7));
        assertEquals("EA1ABC", aprs.station("EA1ABC", 0));
        // An SSID of 0 or 16 adds no suffix.
        assertEquals("EA1ABC", aprs.station("EA1ABC", 16));
    }

    @Test public void regionalHostFollowsTheTimeZone() {
        String[][] cases = {
            {"Europe/Madrid", "euro.aprs2.net"}, {"Atlantic/Canary", "euro.aprs2.net"},
            {"America/New_York", "noam.aprs2.net"}, {"America/Argentina/Buenos_Aires", "soam.aprs2.net"},
            {"America/Sao_Paulo", "soam.aprs2.net"}, {"Pacific/Honolulu", "noam.aprs2.net"},
            {"Pacific/Auckland", "aunz.aprs2.net"},
            {"Asia/Tokyo", "asia.aprs2.net"}, {"UTC", "rotate.aprs2.net"},
        };
        // The zone name is the assertion message, so a failure shows which zone broke.
        for (String[] c : cases) assertEquals(c[0], c[1], aprs.regionalHost(c[0]));
    }
}
