package systems.elrinor.poc

import android.util.Log
import org.json.JSONObject
import java.net.URL
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

// Polea la lista de TGs en el aire y la vuelca en el modelo.
object AirWatch {
    private const val URL_TGS = "https://listen.tg-monitor.example/api/tgs"
    val model: AirModel = AirModel()


    // Solo se polea con la pantalla visible; al volver a verse, se despierta el hilo.
    @Volatile var visible = true
        set(value) {
            field = value
            if (value) wake()
        }
    // Intervalo entre poleos mientras haya usuarios y la pantalla esté visible.
    @Volatile var intervalMs: Long = 3_000L

    // Si está puesta, la conexión HTTPS la usa.
    @Volatile var socketFactory: SSLSocketFactory? = null

    // Cuántos usan el poleo (acquire/release).
    @Volatile private var users = 0
    private val lock = Object()
    private var thread: Thread? = null

    /**
     * Every acquire also wakes the thread, starting it if none is alive.
     */
    fun acquire() = synchronized(this) { users++; wake() }
    /**
     * Clamped at zero, so an extra release does not leave a debt that later acquires must pay off.
     */
    fun release() = synchronized(this) { users = (users - 1).coerceAtLeast(0) }

    @Synchronized private fun wake() {
        // Cuts the current wait short, so a poll runs right after an acquire or after the screen
        // becomes visible.
        synchronized(lock) { lock.notifyAll() }
        // A new thread starts only when none is alive. As a daemon it does not keep the process
        // running.
        if (thread?.isAlive != true) {
            // Hilo de fondo: polea mientras haya usuarios y la pantalla esté visible; si no, espera un minuto.
            thread = Thread(WatchRunnable(0), "air-watch").apply { isDaemon = true; start() }
        }
    }

    @JvmStatic fun runWatchLoop() {
                while (true) {
                    if (users > 0 && visible) poll()
                    synchronized(lock) {
                        try {
                            // The condition is checked again after each wait. Wake-ups and
                            // interruptions just end the wait early, and the loop never exits.
                            lock.wait(if (users > 0 && visible) intervalMs else 60_000L)
                        } catch (_: Throwable) {
                        }
                    }
                }
    }

    private fun poll() {
        try {
            val c = (URL(URL_TGS).openConnection() as HttpsURLConnection).apply {
                // 5 s para conectar y para leer.
                connectTimeout = 5_000; readTimeout = 5_000
                setRequestProperty("User-Agent", "TG-PoC/0.8.62-lite")
                socketFactory?.let { sslSocketFactory = it }
            }
            // use closes the reader even when reading fails.
            val body = c.inputStream.bufferedReader().use { it.readText() }
            val tgs = JSONObject(body).getJSONArray("tgs")
            // Solo entran las TGs activas (sin el campo, se toman como activas).
            val entries = ArrayList<AirModel.Entry>(tgs.length())
            for (i in 0 until tgs.length()) {
                val o = tgs.getJSONObject(i)
                if (!o.optBoolean("active", true)) continue
                // El "talker" trae nombre e indicativo.
                var call = o.optJSONObject("talker")?.optString("call", "")?.trim().orEmpty()
                if (call.equals("Bridge", ignoreCase = true)) {
                    // Si habla un "Bridge", se muestra su nombre.
                    val nm = o.optJSONObject("talker")?.optString("name", "").orEmpty().substringBefore(" ")
                    if (nm.isNotEmpty()) call = nm
                }
                // optInt gives 0 for a missing or non-numeric tg, and those entries are dropped.
                val tg = o.optInt("tg")
                if (tg > 0) entries += AirModel.Entry(tg, o.optString("name", "").trim(), call)
            }
            model.onPoll(entries, System.currentTimeMillis())
        } catch (e: Exception) {
            Log.w("TGPOC", "en el aire: $e")
        }
    }

    // Filtro de una TG: con país 0 entran todas; si no, las de ese país o, sin MCC conocido, las favoritas.
    @JvmStatic fun matchesFavorite(selectedMcc: Int, iso: String, favorites: Collection<Int>, tg: Int): Boolean =
        if (selectedMcc == 0) true
        else {
            val m = mcc(tg)
            (m > 0 && Flags.INSTANCE.isoOfMcc(m) == iso) || (m == 0 && (tg in favorites))
        }

    // MCCs con país conocido, uno por país, ordenados por el nombre del país.
    fun countries(): List<Int> = TgNames.mccs()
        .filter { Flags.INSTANCE.isoOfMcc(it).isNotEmpty() }
        .distinctBy { Flags.INSTANCE.isoOfMcc(it) }
        .sortedBy { countryName(it) }

    fun countryName(mcc: Int): String {
        val iso = Flags.INSTANCE.isoOfMcc(mcc)
        // Without a known country, the MCC number itself is the name.
        if (iso.isEmpty()) return mcc.toString()
        val n = Locale("", iso).displayCountry
        // displayCountry is empty for a region Locale does not know, so the ISO code is used
        // instead.
        return n.ifEmpty { iso }
    }

    // MCC de una TG: el conocido o, si no, sus tres primeras cifras cuando son un MCC con país.
    fun mcc(tg: Int): Int {
        val m = TgNames.mcc(tg)
        if (m.toInt() > 0) return m.toInt()
        val s = tg.toString()
        // TGs below 100 have fewer than three digits and get no MCC.
        if (s.length < 3) return 0
        // For example, tg 21465 gives 214 when isoOfMcc(214) is non-empty.
        val c = s.substring(0, 3).toInt()
        return if (Flags.INSTANCE.isoOfMcc(c).isNotEmpty()) c else 0
    }

    // Filtro de TGs para un MCC; con 0 acepta todas.
    fun keep(mcc: Int, favorites: Collection<Int>): (Any?) -> Any? = ValueFunction(mcc, Flags.INSTANCE.isoOfMcc(mcc), favorites)

    // MCC de un id por sus tres primeras cifras.
    fun mccOfId(id: Int): Int {
        val s = id.toString()
        if (s.length != 7 && s.length != 9) return 0  // solo ids de 7 o 9 cifras
        // For example, id 2140001 has seven digits and gives 214.
        val c = s.substring(0, 3).toInt()
        return if (Flags.INSTANCE.isoOfMcc(c).isNotEmpty()) c else 0
    }
}
