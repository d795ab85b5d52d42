/*
 * Checks how Store turns setters and saveAccount into SharedPreferences values and AppState
 * settings. It covers how a seven-digit DMR id becomes a nine-digit login with the ESSID, when an
 * old login is migrated, how the scan list is parsed, and how audio, APRS and timeout values are
 * curved or clamped. The raw preferences are read through getP, so each check sees what is
 * actually stored.
 */
package systems.elrinor.poc;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ovh.adan.dmr.AppState;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Store s = new Store(RuntimeEnvironment.getApplication());
    private final SharedPreferences p = s.getP();

    @Test public void loginIsTheSevenDigitIdWithTheEssid() {
        Master m = new Master("es", "ES", "master.example", 62031, null,
                List.of(new Talkgroup(214, "España"), new Talkgroup(2141, "Galicia")));
        // The callsign is trimmed and upper-cased, and a blank password becomes DEFAULT_PASS. The
        // first talkgroup becomes the TG, and all of them become favorites.
        s.saveAccount(m, " ea1abc ", 1234567, " ");
        assertEquals(123456798, p.getInt("id", 0));          // default ESSID 98
        assertEquals("EA1ABC", s.getCallsign());
        assertEquals(Store.DEFAULT_PASS, s.getPassword());
        assertEquals(214, s.getTg());
        assertEquals(List.of(214, 2141), s.getFavorites());
        s.setEssid(5);
        // The ESSID is appended as two digits: 1234567 × 100 + 5 = 123456705.
        assertEquals(123456705, p.getInt("id", 0));
        s.saveAccount(m, "EA1ABC", 123456789, "x");           // nine digits: already a login
        assertEquals(123456789, p.getInt("id", 0));
    }

    @Test public void migrateLoginRedoesAnOldSevenDigitLogin() {
        p.edit().putInt("radio", 1234567).putInt("id", 1234567).putInt("adn_essid", 7).commit();
        s.migrateLogin();
        // Without adn_setup the login is not migrated. With it set, 1234567 × 100 + 7 = 123456707.
        assertEquals(1234567, p.getInt("id", 0));            // not configured: left alone
        p.edit().putBoolean("adn_setup", true).commit();
        s.migrateLogin();
        assertEquals(123456707, p.getInt("id", 0));
    }

    @Test public void scanListFallsBackToTheScanSetOnlyWhenAbsent() {
        s.setScan(Set.of(3, 1, 2));
        assertEquals(List.of(1, 2, 3), new ArrayList<>(s.getScanList()));
        // setScan also turns the scanner on, and the list comes back sorted.
        assertTrue(s.getScannerOn());
        s.setScanList(Set.of());
        // An explicitly empty list stays empty rather than falling back to the scan set.
        assertTrue(s.getScanList().isEmpty());
        p.edit().putString("adn_scanlist", "7, x,5,7").commit();
        // Entries are trimmed, non-numbers are dropped and duplicates are dropped, keeping
        // first-seen order: "7, x,5,7" gives [7, 5].
        assertEquals(List.of(7, 5), new ArrayList<>(s.getScanList()));
    }

    @Test public void volumesFollowASquareCurveMicGainIsLinear() {
        AppState st = AppState.INSTANCE;
        p.edit().putInt("adn_rx_vol", 50).putInt("adn_voice_vol", 150).putInt("adn_micgain", 50).commit();
        s.applyAudio();
        // 50 % gives 0.5² = 0.25. Voice at 150 comes out as 1, and mic 50 stays linear at 0.5.
        assertEquals(0.25f, st.getRxVolume(), 1e-6f);
        assertEquals(1f, st.getVoiceVolume(), 1e-6f);
        assertEquals(0.5f, st.getMicGain(), 1e-6f);
        s.setRxVolume(-5);
        assertEquals(0f, st.getRxVolume(), 1e-6f);
    }

    @Test public void settingsAreClamped() {
        // 0 minutes is kept, 1 is raised to 2, and negatives become 0.
        for (int[] m : new int[][]{{-3, 0}, {1, 2}, {5, 5}}) {
            s.setAprsMinutes(m[0]);
            assertEquals(m[1], s.getAprsMinutes());
        }
        s.setAprsSsid(20);
        assertEquals(15, s.getAprsSsid());
        p.edit().putInt("adn_float_alpha", 5).putInt("adn_tot", 999).commit();
        // Float alpha 5 is raised to 20, and a timeout of 999 s is capped at 180 s, which is 180
        // 000 ms.
        assertEquals(20, s.getFloatAlpha());
        s.applyTot();
        assertEquals(180_000L, AppState.INSTANCE.getTotMs());
        p.edit().putInt("adn_tot", 10).commit();
        // A timeout of 10 s is raised to 30 s.
        assertEquals(30, s.getTotSec());
    }
}
