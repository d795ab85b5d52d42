/*
 * Runs AprsBeacon and Aprs under Robolectric with StandIns started before each test, reading the
 * packets StandIns collects. The first test saves an account with APRS on and a zero-minute
 * interval, gives a GPS fix and marks a transmission start, then expects exactly one position
 * packet. The second expects a send with a wrong passcode to fail and to be logged in AppState.
 */
package systems.elrinor.poc

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ovh.adan.dmr.AppState

@RunWith(RobolectricTestRunner::class)
class AprsBeaconTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun up() = StandIns.start(app)

    @Test fun aTransmissionSendsOnePositionPacket() {
        val store = Store(app)
        store.saveAccount(Master("2141", "ADN", "localhost", 62031, null, emptyList()), "ea1abc", 2140001, "")
        store.aprsOn = true
        store.aprsMinutes = 0
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = LocationManager.GPS_PROVIDER
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(gps, true)
            // 43.5° N and 5.75° W give 4330.00N and 00545.00W in the packet.
            setLastKnownLocation(gps, Location(gps).apply { latitude = 43.5; longitude = -5.75; time = System.currentTimeMillis() })
        }
        // Packets collected before are counted so that only those sent by this beacon are
        // compared.
        val packets = StandIns.aprs.packets()
        val sent = packets.size
        AppState.txStartMs = System.currentTimeMillis()
        val beacon = AprsBeacon(app)
        beacon.start()
        try {
            val end = System.currentTimeMillis() + 15_000
            // Idles the main looper every 50 ms for up to 15 s until a new packet arrives; stop
            // runs in finally so the beacon is stopped even when the wait fails.
            while (packets.size == sent && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        } finally { beacon.stop() }
        assertEquals(listOf("EA1ABC-7>APZADN,TCPIP*:!4330.00N/00545.00W[Demo Radio DMR"), packets.drop(sent))
    }

    @Test fun aWrongPasscodeIsRefused() {
        val aprs = Aprs.INSTANCE
        // Flipping the low bit always gives a passcode different from the right one.
        assertFalse(aprs.send("EA1ABC-7", aprs.passcode("EA1ABC") xor 1, "EA1ABC-7>APZADN,TCPIP*:>test"))
        assertTrue(AppState.snapshot().last().contains("EA1ABC-7 unverified"))
    }
}
