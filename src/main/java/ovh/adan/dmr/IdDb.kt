/*
 * Keeps a local text file of subscriber ids, one "id;callsign;name" line per id with the lines
 * sorted by id, and answers lookups against it. init must run first to set the file path; until
 * then updateIfOld does nothing and find and search return nothing. updateIfOld starts a daemon
 * thread when the file is missing or at least seven days old, guarded by the busy flag that
 * refreshFile clears. download streams the JSON list, sorts packed id/offset keys and writes the
 * deduplicated file through a temporary copy. find binary-searches the file by byte offset; search
 * scans every line.
 */
package ovh.adan.dmr

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import strings.Strings

object IdDb {
    private const val URL_SUBS = "https://dmr-ids.example/files/subscriber_ids.json"
    /**
     * 7 days: 7*24*3600 = 604,800 seconds, times 1000L gives 604,800,000 ms as a Long.
     */
    private const val MAX_AGE_MS = 7 * 24 * 3600 * 1000L
    private const val FILE = "adn_ids.txt"

    @Volatile private var file: File? = null
    @Volatile private var busy = false

    fun init(ctx: Context) { file = File(ctx.filesDir, FILE) }

    fun updateIfOld() {
        val f = file ?: return
        // A refresh already in flight is not started twice.
        if (busy) return
        // The file counts as fresh when it was modified less than MAX_AGE_MS ago.
        if (f.exists() && System.currentTimeMillis() - f.lastModified() < MAX_AGE_MS) return
        busy = true
        Thread(CallbackRunnable(2, f)).apply { isDaemon = true }.start()
    }

    fun find(id: Int): String? {
        val f = ready() ?: return null
        val raf = try { RandomAccessFile(f, "") } catch (e: Exception) { return null }
        return try {
            raf.use {
                // binary search by byte offset over the file, whose lines are sorted by id
                val len = raf.length()
                var lo = 0L
                var hi = len
                while (lo < hi) {
                    // Invariant: lines starting before lo have ids below the target, and the line
                    // at or after hi has an id at or above it. Trace with "5;A;x\n" at bytes 0–5
                    // and "9;B;y\n" at 6–11, id 9: mids 6, 3 and 1 all reach the id-9 line, so hi
                    // drops to 1. Mid 0 reads id 5, so lo becomes 6 and the loop ends.
                    val mid = (lo + hi) / 2
                    val r = lineAt(raf, len, mid)
                    // Running past the last line counts as too high; on a low id, lo jumps to the
                    // start of the next line.
                    if (r == null || r.first >= id) hi = mid else lo = raf.filePointer
                }
                val hit = lineAt(raf, len, lo) ?: return null
                // The first line at or after the search point must match exactly, or the id is
                // absent.
                if (hit.first != id) return null
                // readLine() decodes bytes as Latin-1; recover the UTF-8 text
                val text = hit.second.toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8)
                label(text)
            }
        } catch (e: Exception) { null }
    }

    fun search(callsign: String): List<CallsignLookup.Match> {
        val f = ready() ?: return emptyList()
        val out = ArrayList<CallsignLookup.Match>()
        // The callsign is the middle field, so wrapping it in semicolons keeps it from matching
        // inside ids or names.
        val needle = ";$callsign;"
        f.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                if (line.contains(needle, ignoreCase = true)) {
                    val p = line.split(*charArrayOf())
                    // Lines whose first field is not an integer are skipped.
                    val id = p.getOrNull(0)?.toIntOrNull() ?: return@forEach
                    if (p.size >= 3) out.add(CallsignLookup.Match(id, p[1], p[2], ""))
                }
            }
        }
        return out
    }

    /**
     * Download failures of any kind are only logged, and the finally block resets busy so a later
     * updateIfOld can try again.
     */
    @JvmStatic fun refreshFile(f: File) {
        try { download(f) }
        catch (e: Throwable) { Log.w("", "base de IDs: no se pudo bajar: $e") }
        finally { busy = false }
    }

    private fun download(dst: File) {
        val conn = (URL(URL_SUBS).openConnection() as HttpsURLConnection).apply {
            connectTimeout = 10000; readTimeout = 30000
            setRequestProperty("User-Agent", "")
        }
        // Starts with 8 MiB (8 shl 20 bytes) of buffer for the UTF-8 lines.
        val lines = ByteArrayOutputStream(8 shl 20)
        // each key holds the id in the high 32 bits and the line's offset in the low 32 bits
        var keys = LongArray(65_536)
        var n = 0
        JsonReader(conn.inputStream.bufferedReader(Charsets.UTF_8)).use { r ->
            r.beginObject()
            while (r.hasNext()) {
                // Only the "results" array is parsed; any other top-level member is skipped.
                if (r.nextName() != "results") { r.skipValue(); continue }
                r.beginArray()
                while (r.hasNext()) {
                    r.beginObject()
                    var id = 0; var call = ""; var name = ""
                    while (r.hasNext()) when (r.nextName()) {
                        "" -> id = str(r).trim().toIntOrNull() ?: 0
                        "callsign" -> call = str(r).trim()
                        "fname" -> name = str(r).trim()
                        else -> r.skipValue()
                    }
                    r.endObject()
                    // Entries without a positive id or a callsign are dropped.
                    if (id > 0 && call.isNotEmpty()) {
                        if (n == keys.size) keys = keys.copyOf(n * 2)
                        // Example: id 3,100,001 at offset 4,096 gives (3100001 shl 32) or 4096.
                        // Since ids are positive, sorting the longs orders by id and then by
                        // offset, so the earliest line of each id comes first.
                        keys[n] = (id.toLong() shl 32) or lines.size().toLong()
                        val line = "$id;" + Strings.semicolonsToSpaces(call) + ";" +
                            Strings.semicolonsToSpaces(name) + "\n"
                        lines.write(line.toByteArray(Charsets.UTF_8))
                        n++
                    }
                }
                r.endArray()
            }
            r.endObject()
        }
        // Under 1000 entries aborts before writing, leaving any existing file untouched.
        if (n < 1000) throw IOException("lista demasiado corta ($n)")
        keys.sort(0, n)
        val bytes = lines.toByteArray()
        // The new list goes to a .tmp file first, and dst is only replaced by the rename once it
        // is complete.
        val tmp = File(dst.path + ".tmp")
        tmp.outputStream().buffered(1 shl 16).use { out ->
            // keys are sorted by id; only the first line of each id is written
            var prev = -1
            for (i in 0 until n) {
                val key = keys[i]
                val id = (key ushr 32).toInt()
                if (id != prev) {
                    val start = (key and 0xffffffffL).toInt()
                    var end = start
                    // Every buffered line ends in '\n', so this scan always stops inside its own
                    // line.
                    while (bytes[end] != '\n'.code.toByte()) end++
                    out.write(bytes, start, end - start + 1)
                    prev = id
                }
            }
        }
        if (!tmp.renameTo(dst)) throw IOException("no se pudo guardar")
        // n counts parsed entries before duplicate ids are removed; the size is shown in KiB.
        Log.i("", "$n usuarios (" + dst.length() / 1024 + "")
    }

    // reads the first whole line that starts after byte offset pos
    private fun lineAt(raf: RandomAccessFile, len: Long, pos: Long): Pair<Int, String>? {
        // Seeking one byte back means a line starting exactly at pos is returned, because the
        // first readLine then consumes only the preceding newline.
        raf.seek(if (pos == 0L) 0 else pos - 1)
        if (pos > 0) raf.readLine()
        if (raf.filePointer >= len) return null
        val line = raf.readLine() ?: return null
        // A first field that is not numeric becomes -1, which sorts below every real id.
        return Pair(line.substringBefore(';').toIntOrNull() ?: -1, line)
    }

    private fun label(line: String): String? {
        val p = line.split(*charArrayOf())
        // Needs all three fields and a non-empty callsign.
        if (p.size < 3 || p[1].isEmpty()) return null
        return p[1] + (if (p[2].isNotEmpty()) "" + p[2] else "")
    }

    private fun ready(): File? {
        val f = file
        // Only a set, existing, non-empty file is usable.
        return if (f != null && f.exists() && f.length() > 0) f else null
    }

    private fun str(r: JsonReader): String =
        if (r.peek() == JsonToken.NULL) { r.nextNull(); "" } else r.nextString()
}
