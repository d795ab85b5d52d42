package systems.elrinor.poc

import android.content.Context
import java.io.Closeable
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import standin.AprsIsStub
import standin.HttpsStub

/** The HTTPS (443) and APRS-IS (14580) stand-ins over a temp copy of stubs/data, started once per
 *  JVM (again only when a new Robolectric sandbox loads this class) and stopped at its end. */
object StandIns {
    lateinit var data: Path
    lateinit var aprs: AprsIsStub

    @Synchronized fun start(ctx: Context) {
        if (!::data.isInitialized) {
            val props = System.getProperties()
            val old = props["standins"] as Closeable?
            if (old != null) old.close() else Runtime.getRuntime().addShutdownHook(Thread { (props["standins"] as Closeable).close() })
            val dir = Files.createTempDirectory("standin")
            data = dir
            Files.list(Paths.get("stubs/data")).use { it.forEach { f -> Files.copy(f, data.resolve(f.fileName)) } }
            val https = HttpsStub(443, data, Paths.get(System.getProperty("javax.net.ssl.trustStore")), "changeit").apply { start() }
            aprs = AprsIsStub(14580, null).apply { start() }
            props["standins"] = Closeable { https.close(); aprs.close(); dir.toFile().deleteRecursively() }
        }
        // As the app does before its first download; it throws while the YE/YR roots are missing.
        runCatching { Tls.install(ctx) }
    }
}
