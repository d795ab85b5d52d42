package systems.elrinor.poc

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Names and country codes of the talk groups, from the online catalogue.
 * Cached in files/ for offline use and to avoid re-downloading at every launch.
 * If it has never been fetched, it simply stays empty.
 */
object TgNames {
    private const val URL_TGIDS = "https://tg-catalog.example/api/talkgroups"
    private const val CACHE = "adn_talkgroups.json"

    // Refresh if the cache is older than 12h.
    private const val MAX_AGE_MS = 12L * 60L * 60L * 1000L

    /**
     * Volatile so maps published by refresh are seen by readers on other threads; each map is
     * swapped whole and never changed in place.
     */
    @Volatile
    private var names: Map<Int, String> = emptyMap()

    @Volatile
    private var mccs: Map<Int, Int> = emptyMap()

    /** Entry list of the catalogue, either a bare list ([...]) or wrapped
     *  in "results" ({"results":[...]}). */
    private fun array(raw: String): JSONArray {
        val start = raw.trimStart()
        return if (start.startsWith("[")) {
            JSONArray(start)
        } else {
            JSONObject(start).getJSONArray("results")
        }
    }

    private fun parse(raw: String): Map<Int, String>? {
        return try {
            val results = array(raw)
            // Sized at twice the entry count so the map need not grow while filling.
            val map = HashMap<Int, String>(results.length() * 2)
            for (i in 0 until results.length()) {
                val entry = results.getJSONObject(i)
                // Read as a string and then parsed, so both numeric and quoted ids work; entries
                // without an integer id are skipped.
                val tgNum = entry.optString("tgid").trim().toIntOrNull() ?: continue
                // Falls back to "callsign" when "name" is absent; blank labels are dropped.
                val label = entry.optString("name", entry.optString("callsign", "")).trim()
                if (label.isNotEmpty()) {
                    map[tgNum] = label
                }
            }
            // Null rather than empty, so callers keep the names they already have.
            if (map.isEmpty()) null else map
        } catch (_: Exception) {
            null
        }
    }

    /** MCC (country code) per TG.
     *  Only keeps entries with valid MCC (> 0). */
    private fun parseMcc(raw: String): Map<Int, Int> {
        return try {
            val results = array(raw)
            val map = HashMap<Int, Int>(results.length() * 2)
            for (i in 0 until results.length()) {
                val entry = results.getJSONObject(i)
                val tgNum = entry.optString("tgid").trim().toIntOrNull() ?: continue
                val mccVal = entry.optString("mcc").trim().toIntOrNull() ?: continue
                if (mccVal > 0) map[tgNum] = mccVal // mcc=0 → no info, ignored
            }
            map
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /** Loads names and MCCs from the disk cache, without network. */
    fun init(ctx: Context) {
        val cache = File(ctx.filesDir, CACHE)
        if (!cache.exists()) return
        runCatching { cache.readText() }.getOrNull()?.let { raw ->
            parse(raw)?.let { names = it }
            mccs = parseMcc(raw)
        }
    }

    /** MCC (country code) of a TG, or 0 if unknown. */
    fun mcc(tg: Int): Int {
        return mccs[tg] ?: 0 // 0 = no info
    }

    /** Distinct set of MCCs present in the catalogue.
     *  Empty if no catalogue has been loaded yet. */
    fun mccs(): Set<Int> {
        return mccs.values.toSet()
    }

    /** Name of a TG, or "" if unknown. */
    fun name(tg: Int): String {
        return names[tg].orEmpty()
    }

    /** Downloads the catalogue. It re-downloads if the cache is missing, too old (>MAX_AGE_MS) or empty.
     *  Returns true if it managed to download and updated (so the list can be redrawn). */
    fun refresh(ctx: Context): Boolean {
        val cache = File(ctx.filesDir, CACHE)
        return try {
            // Fresh means modified less than 43,200,000 ms ago.
            val fresh = cache.exists() && System.currentTimeMillis() - cache.lastModified() < MAX_AGE_MS
            // Also fetches when names is empty, e.g. init found no usable cache.
            if (!fresh || names.isEmpty()) {
                val url = URL(URL_TGIDS)
                val c = url.openConnection() as HttpsURLConnection
                c.connectTimeout = 8000
                c.readTimeout = 15000
                c.setRequestProperty("User-Agent", "ADN-PoC/0.8.62-lite")
                val raw = c.inputStream.bufferedReader().use { it.readText() }
                val parsed = parse(raw)
                if (parsed != null) {
                    // The cache is overwritten only after parsing succeeds, so a bad response
                    // never replaces a good cache.
                    cache.writeText(raw)
                    names = parsed
                    mccs = parseMcc(raw) // also refresh the countries
                    Log.i("ADNPOC", "nombres de TG: ${parsed.size}")
                    true
                } else {
                    false
                }
            } else {
                false // cache fresh and loaded: nothing to redraw
            }
        } catch (e: Exception) {
            Log.w("ADNPOC", "nombres de TG: no se pudo descargar: $e") // keeps cache/previous names if any
            false
        }
    }
}
