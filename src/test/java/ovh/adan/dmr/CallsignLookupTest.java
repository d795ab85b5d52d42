/*
 * Checks that CallsignLookup.init reloads callsigns.txt from the app's files directory. The file
 * mixes three-field id;tg;label lines with two-field id;label lines. A ';' inside a label
 * survives, a line whose first field is not a number is dropped, and a later line for the same id
 * replaces an earlier one. searchKnown matches the callsign regardless of case and splits the
 * label at ' · ' into callsign and name.
 */
package ovh.adan.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallsignLookupTest {
    @Test public void initReloadsTheLinesRememberWrites() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Files.writeString(new File(ctx.getFilesDir(), "callsigns.txt").toPath(),
                "3107001;20100;EA1ABC · Juan\n"
                + "3107002;20100;EA2XYZ · Ana;Luis\n"       // ';' inside the label
                + "3107003;EA3QQ · Pepe\n"                  // old format: id;label
                + "3107004;EA4ZZ;x\n"                       // old format, ';' inside the label
                + "x;20100;EA5AA\n"                          // no numeric id: skipped
                + "3107001;20101;EA1ABC · Juan Carlos\n");  // the later line wins
        CallsignLookup l = CallsignLookup.INSTANCE;
        l.init(ctx);
        assertEquals("EA1ABC · Juan Carlos", l.cached(3107001));
        assertEquals("EA2XYZ · Ana;Luis", l.cached(3107002));
        assertEquals("EA3QQ · Pepe", l.cached(3107003));
        assertEquals("EA4ZZ;x", l.cached(3107004));
        // The dropped line leaves no entry behind, so searching for its callsign finds nothing.
        assertTrue(l.searchKnown("EA5AA").isEmpty());
        assertEquals(List.of(new CallsignLookup.Match(3107002, "EA2XYZ", "Ana;Luis", "")), l.searchKnown("ea2xyz"));
    }
}
