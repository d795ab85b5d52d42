package ovh.adan.dmr

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Resolución de CALLSIGN a partir del ID de operador.
 *
 * Orden de consulta: caché en memoria (persistida en disco) → radioid.net → base local (IdDb).
 * La red da el nombre y la zona; la base local ayuda cuando no hay internet. Las consultas van
 * en hilos aparte.
 */
object CallsignLookup {

    private const val RADIOID = "https://radioid.net/api/dmr/user/"
    private const val RETRY_MS = 60 * 60_000L       // un refresco no se reintenta antes de 1 h
    private const val MAX_AGE_DAYS = 30             // antigüedad máxima antes de refrescar

    private val cache = ConcurrentHashMap<Int, String>()    // "CALLSIGN · Nombre" o "" = no encontrado / en vuelo
    private val day = ConcurrentHashMap<Int, Int>()         // día de la última resolución
    private val tried = ConcurrentHashMap<Int, Long>()      // último intento de refresco (no reintentar sin parar)
    @Volatile private var file: File? = null

    /** Carga la caché persistida y la compacta si hace falta. */
    fun init(ctx: Context) {
        val f = File(ctx.filesDir, "callsigns.txt")
        file = f
        runCatching {
            if (!f.exists()) return@runCatching
            val lines = Ref.IntRef()
            f.forEachLine(action = AudioCallsignSource(lines)::invoke)
            // Compactación: solo si el fichero creció muy por encima de los registros únicos o ya es grande.
            if (lines.element > cache.size * 2 || f.length() > 384 * 1024) synchronized(this) {
                val tmp = File(f.path + ".tmp")
                tmp.bufferedWriter().use { w ->
                    for ((id2, call) in cache) if (call.isNotEmpty())
                        // An entry without a day is written as 0, which stale() always treats as
                        // old.
                        w.write("$id2;${day[id2] ?: 0};$call\n")
                }
                tmp.renameTo(f)
            }
        }
    }

    /** La etiqueta cacheada de [id], o null si no se conoce. No dispara red. */
    fun cached(id: Int): String? = cache[id]?.takeIf { it.isNotEmpty() }

    /**
     * "CALLSIGN · Nombre" si se conoce, o el ID pelado si no. Lee solo la caché (no dispara red);
     * pedir la resolución va aparte vía [lookup].
     */
    fun label(tg: Int): String = cache[tg]?.takeIf { it.isNotEmpty() } ?: tg.toString()

    /**
     * Encola la resolución de [tg] si no está cacheada. Idempotente y barata. No hace nada para
     * IDs no positivos ni para los ya marcados como no encontrados o en vuelo. Las entradas viejas
     * se refrescan, como mucho una vez por hora.
     */
    fun lookup(tg: Int) {
        if (tg <= 0) return
        val hit = cache[tg]
        if (hit != null) {
            // An empty label means either in flight or not found, so neither triggers a request. A
            // not-found ID is not asked again while the process lives.
            if (hit.isEmpty() || !stale(tg)) return
            val now = System.currentTimeMillis()
            // tried defaults to 0, so the first refresh always goes out. A retry 30 min later
            // gives 1_800_000 < 3_600_000 and is skipped.
            if (now - (tried[tg] ?: 0L) < RETRY_MS) return
            tried[tg] = now
        } else cache[tg] = ""   // marca "en vuelo" para no pedirlo dos veces a la vez
        thread(isDaemon = true, block = CallsignLookupTask(tg, hit)::invoke)
    }

    @JvmStatic fun fetchCallsign(tg: Int, hit: String?): Any {
            try {
                // 1) red
                val json = runCatching { httpGet("$RADIOID?id=$tg") }.getOrNull()
                if (json == null) {
                    // 2) fallback local (callsign+nombre); si tampoco está, actualiza la base si es vieja.
                    val diskFail = IdDb.find(tg)
                    // The thrown IOException lands in the catch below, which frees the in-flight
                    // mark.
                    if (diskFail != null) remember(tg, diskFail) else { IdDb.updateIfOld(); throw IOException("sin respuesta") }
                    return Unit
                }
                val result = JSONObject(json).optJSONArray("results")
                if (result == null || result.length() == 0) {
                    // sin coincidencias: queda marcado como no encontrado
                    if (hit == null) cache[tg] = ""
                    return Unit
                }
                val e = result.getJSONObject(0)
                val call = e.optString("callsign", "").trim()
                val name = e.optString("fname", "").trim()
                // With no callsign the label is empty, so remember() caches it as not found and
                // does not persist it.
                val label = if (call.isEmpty()) "" else if (name.isEmpty()) call else "$call · $name"
                remember(tg, label)
            } catch (e: Exception) {
                // On a failed refresh the previous label stays in place.
                if (hit == null) cache.remove(tg)   // fallo: se libera la marca en vuelo
            }
        return Unit
    }

    /** Una línea de callsigns.txt: "id;dia;etiqueta" (nuevo) o "id;etiqueta" (viejo). */
    @JvmStatic fun loadLine(lines: Ref.IntRef, line: String): Any {
                lines.element++
                val p = line.split(';', limit = 3)
                val id = p[0].toIntOrNull() ?: return Unit
                if (p.size == 3 && p[1].toIntOrNull() != null) {        // formato nuevo: id;dia;etiqueta
                    cache[id] = p[2]; day[id] = p[1].toInt()
                } else if (p.size >= 2) {                                // formato viejo: id;etiqueta (sin día → se refresca)
                    cache[id] = line.substring(line.indexOf(';') + 1); day.remove(id)
                }
        return Unit
    }

    // ────────────────────────────────  helpers  ────────────────────────────────

    private fun remember(tg: Int, label: String) {
        cache[tg] = label
        if (label.isEmpty()) return          // ninguna fuente lo conoce: no se persiste
        day[tg] = today()
        file?.let { f ->
            runCatching {
                // Appends and compaction lock the same object, so they never interleave on the
                // file.
                synchronized(this) {
                    // Appending stops at 1 MiB; the file only shrinks again when init() compacts
                    // it.
                    if (f.length() < 1024 * 1024) {
                        val line = "$tg;${today()};$label\n"
                        f.appendText(line)
                    }
                }
            }
        }
    }

    /**
     * A missing day counts as 0, so the entry is always stale. For example, 20000 - 19960 = 40 >
     * 30 means refresh.
     */
    private fun stale(tg: Int) = today() - (day[tg] ?: 0) > MAX_AGE_DAYS
    /**
     * Whole days since the epoch, in UTC.
     */
    private fun today() = (System.currentTimeMillis() / 86_400_000L).toInt()

    private fun httpGet(url: String): String {
        val con = (URL(url).openConnection() as HttpsURLConnection).apply {
            connectTimeout = 5_000; readTimeout = 5_000
            setRequestProperty("User-Agent", "ADN-PoC/0.1")
        }
        // On an HTTP error status, inputStream throws IOException. Callers treat that the same as
        // having no network.
        return con.inputStream.bufferedReader().use { it.readText() }
    }

    data class Match(val id: Int, val callsign: String, val name: String, val place: String)

    /**
     * Búsqueda por CALLSIGN (estilo RadioID). Pega a la red y cachea cada acierto para que quede
     * disponible sin internet. Sin red busca en la base local (IdDb) y lanza si tampoco hay nada;
     * devuelve lista vacía si la consulta es corta o no hay coincidencia real.
     */
    fun search(callsign: String): List<Match> {
        /**
         * Spaces and punctuation are dropped, so "ea1 abc" becomes "EA1ABC". Fewer than 3
         * characters returns an empty list without touching the network.
         */
        val q = callsign.trim().uppercase().filter { it.isLetterOrDigit() }
        if (q.length < 3) return emptyList()
        val json = runCatching { httpGet("$RADIOID?callsign=$q") }.getOrNull()
        if (json == null) {
            // Sin red: buscar en la base local (callsign+nombre).
            val local = IdDb.search(q)
            // Siembra la etiqueta en la caché: útil para lo ya visto sin consultar.
            for (m in local) remember(m.id, m.callsign + if (m.name.isEmpty()) "" else " · ${m.name}")
            // Si no hay resultados, actualiza la base si es vieja y busca sobre lo ya conocido.
            val final = if (local.isEmpty()) { IdDb.updateIfOld(); searchKnown(q) } else local
            // This only throws when there was no network and nothing matched locally, so callers
            // can tell "offline" apart from "no match".
            if (final.isEmpty()) throw IOException("sin respuesta")
            return final
        }
        val out = mutableListOf<Match>()
        val arr = JSONObject(json).optJSONArray("results") ?: return emptyList()
        for (i in 0 until arr.length()) {
            val e = arr.getJSONObject(i)
            val id = e.optInt("id")
            val call = e.optString("callsign", "").trim()
            val name = e.optString("fname", "").trim()
            val place = listOf("city", "country").mapNotNull { k -> e.optString(k, "").trim().ifEmpty { null } }
                .joinToString(", ")
            val m = Match(id, call, name, place)
            out.add(m)
            if (m.callsign.isNotEmpty() && m.id > 0)
                remember(m.id, m.callsign + if (m.name.isEmpty()) "" else " · ${m.name}")
        }
        /**
         * Entries without an id come back as 0 from optInt. They are never remembered and are
         * dropped here.
         */
        return out.filter { it.id > 0 }
    }

    /**
     * Búsqueda local (sin red) sobre lo ya conocido en la caché en memoria: devuelve los IDs cuya
     * etiqueta ("CALL · Nombre") tiene exactamente ese callsign, ordenados por ID.
     */
    fun searchKnown(callsign: String): List<Match> {
        val q = callsign.trim().uppercase()
        return cache.entries
            .filter { (_, label) -> label.substringBefore(" · ").equals(q, ignoreCase = true) }
            .map { (tg, label) ->
                val i = label.indexOf(" · ")
                // The name starts after the three-character " · " separator.
                Match(tg, q, if (i > 0) label.substring(i + 3) else "", "")
            }
            .sortedBy { it.id }
    }
}
