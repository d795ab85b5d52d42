package systems.elrinor.poc

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Masters {
    private const val BUNDLED = "masters.json"       // lista curada (assets)
    private const val CACHE = "adn_status.json"      // último status descargado (filesDir)
    private const val STATUS_URL = "https://elrinor.systems/api/status"

    private fun bundled(context: Context): List<Master> {
        val text = context.assets.open(BUNDLED).bufferedReader().use { it.readText() }
        // Malformed bundled JSON gives an empty list instead of an exception.
        return parse(text) ?: emptyList()
    }

    /**
     * One entry missing a required field makes the whole result null, not just that entry.
     */
    private fun parse(text: String): List<Master>? = try {
        val arr = JSONObject(text).getJSONArray("masters")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val tgs = o.optJSONArray("talkgroups")
            Master(
                id = o.getString("id"),
                name = o.getString("name"),
                host = o.getString("host"),
                hbpPort = o.getInt("hbp_port"),
                odtpPort = if (o.has("odtp_port") && !o.isNull("odtp_port")) o.getInt("odtp_port") else null,
                talkgroups = if (tgs == null) emptyList() else (0 until tgs.length()).map { j ->
                    val t = tgs.getJSONObject(j)
                    Talkgroup(t.getInt("tg"), t.optString("name", ""))
                },
            )
        }
    } catch (e: Exception) { null }

    /** Servidores del status de ADN: host/puerto del payload, nombre/talkgroups de la lista
     * conocida. null si el JSON no trae nada usable. */
    private fun parseStatus(text: String, known: List<Master>): List<Master>? = try {
        val arr = JSONObject(text).getJSONArray("rows")
        val byId = known.associateBy { it.id }
        val out = mutableListOf<Master>()
        for (i in 0 until arr.length()) {
            val row = arr.getJSONObject(i)
            val server = row.optJSONObject("server") ?: continue
            // Rows without a positive net_id or a non-blank hostname are skipped.
            val id = server.optInt("net_id").takeIf { it > 0 }?.toString() ?: continue
            val host = server.optString("hostname").trim().takeIf { it.isNotEmpty() } ?: continue
            val prev = byId[id]
            out += Master(
                id = id,
                name = prev?.name ?: server.optString("country").trim().let { c -> if (c.isNotEmpty()) "ADN $c" else "ADN $id" },
                host = host,
                hbpPort = server.optInt("port", 62031),
                odtpPort = if (server.has("odtp_port") && !server.isNull("odtp_port")) server.getInt("odtp_port") else prev?.odtpPort,
                talkgroups = prev?.talkgroups ?: listOf(id.toInt() / 10, id.toInt(), 9990).distinct().map { Talkgroup(it, "") },
            )
        }
        // Los servidores con ODTP primero.
        out.sortedByDescending { it.odtpPort != null }.ifEmpty { null }
    } catch (e: Exception) { null }

    /** Masters: última descarga en caché → lista curada del APK. */
    fun load(ctx: Context): List<Master> {
        val known = bundled(ctx)
        val cache = File(ctx.filesDir, CACHE)
        // An unreadable or unusable cache falls back to the bundled list.
        if (cache.exists()) runCatching { parseStatus(cache.readText(), known) }.getOrNull()?.let { return it }
        return known
    }

    /** Actualiza desde adn.systems si el caché tiene más de 12 h; si no, null. */
    fun refreshIfOld(ctx: Context): List<Master>? {
        val cache = File(ctx.filesDir, CACHE)
        // 12 h is 43_200_000 ms. Only a successful refresh rewrites the file, so after a failure
        // the next call tries again.
        if (cache.exists() && System.currentTimeMillis() - cache.lastModified() < 12 * 3600_000L) return null
        return refresh(ctx)
    }

    /** Descarga el status de adn.systems y lo guarda para load(); la lista resultante.
     * Fallo/sin red → null (se queda lo vigente). Red bloqueante: llamar desde un hilo de fondo. */
    fun refresh(ctx: Context): List<Master>? {
        try {
            val conn = URL(STATUS_URL).openConnection() as HttpURLConnection
            conn.connectTimeout = 6000; conn.readTimeout = 10000
            conn.setRequestProperty("User-Agent", "ADN-PoC/0.8.62-lite")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val list = parseStatus(text, bundled(ctx)) ?: return null
            // The cache is written only after parsing succeeds, so an unusable payload never
            // replaces a good cache.
            File(ctx.filesDir, CACHE).writeText(text)
            Log.i("ADNPOC", "masters: ${list.size} de adn.systems")
            return list
        } catch (e: Exception) {
            Log.w("ADNPOC", "masters: no se pudo descargar: $e")
            return null
        }
    }
}
