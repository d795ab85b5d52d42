/*
 * Runs the network jobs under Robolectric against StandIns, whose answers come from files under
 * StandIns.data. The jobs covered are callsign lookup and search, talkgroup names, the
 * active-talkgroup poll, the master list refresh and the update check. Two tests rewrite those
 * files to change what the jobs receive.
 */
package systems.elrinor.poc

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ovh.adan.dmr.CallsignLookup

@RunWith(RobolectricTestRunner::class)
class HttpsJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun up() = StandIns.start(app)

    @Test fun lookupFillsTheLabelAMissStaysUnknownAndSearchSeedsTheCache() {
        CallsignLookup.init(app)
        val before = Thread.getAllStackTraces().keys
        CallsignLookup.lookup(2141234)
        CallsignLookup.lookup(2149999)
        // lookup answers on threads of its own; every thread started since the snapshot is joined
        // for up to 10 s before the labels are read.
        Thread.getAllStackTraces().keys.filter { it !in before }.forEach { it.join(10_000) }
        assertEquals("EA4XYZ · Luis", CallsignLookup.label(2141234))
        // A miss leaves the label as the bare ID.
        assertEquals("2149999", CallsignLookup.label(2149999))
        // The hit is also written to the callsigns.txt cache file.
        assertTrue(File(app.filesDir, "callsigns.txt").readText().endsWith(";EA4XYZ · Luis\n"))
        val found = CallsignLookup.search("ea1 abc")
        assertEquals(listOf(2140001, 2140002), found.map { it.id })
        assertEquals("Oviedo, Spain", found[0].place)
        // search puts its results into the cache, so cached answers with no lookup.
        assertEquals("EA1ABC · Ana", CallsignLookup.cached(2140002))
    }

    @Test fun tgNamesRefreshGivesNamesAndCountries() {
        assertTrue(TgNames.refresh(app))
        assertEquals("Asturias", TgNames.name(21465))
        assertEquals("USA Nationwide", TgNames.name(3100))
        assertEquals(214, TgNames.mcc(21465))
        assertEquals(0, TgNames.mcc(91))
    }

    @Test fun airWatchPollsTheActiveTgsIntoTheModel() {
        AirWatch.acquire()
        try {
            var rows = emptyList<AirTg>()
            val end = System.currentTimeMillis() + 10_000
            // Polls the model every 100 ms for up to 10 s until the watcher has filled it; release
            // runs in finally.
            while (rows.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(100)
                rows = AirWatch.model.rows(System.currentTimeMillis())
            }
            assertEquals(mapOf(214 to "EA4XYZ", 91 to "Link91"), rows.associate { it.tg to it.call })
        } finally { AirWatch.release() }
    }

    @Test fun mastersRefreshIsLoadedNextTimeAndABadPayloadKeepsTheBundledList() {
        val status = StandIns.data.resolve("status.json")
        val good = Files.readString(status)
        val bundled = Masters.load(app)
        Files.writeString(status, "<html>busy</html>")
        // An HTML body makes refresh return null; the good file is put back in finally so later
        // steps and tests see it.
        try { assertNull(Masters.refresh(app)) } finally { Files.writeString(status, good) }
        // The failed refresh left nothing behind: load still gives the bundled list.
        assertEquals(bundled, Masters.load(app))
        val fresh = Masters.refresh(app)!!
        assertEquals(listOf("2141" to 62040, "3101" to null), fresh.map { it.id to it.odtpPort })
        assertEquals(listOf(bundled[0].name, "ADN US"), fresh.map { it.name })
        // refresh stores its result, so load now returns it instead of the bundled list.
        assertEquals(fresh, Masters.load(app))
    }

    @Test fun updaterFindsTheRunningVersionUpToDate() {
        // The served version is the running one without the -lite suffix, so check finds nothing
        // newer and returns null.
        Files.writeString(StandIns.data.resolve("version.json"), """{"version":"${BuildConfig.VERSION_NAME.removeSuffix("-lite")}"}""")
        assertNull(Updater.check())
    }
}
