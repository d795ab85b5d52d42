package systems.elrinor.poc

import android.content.Context
import android.content.Intent
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.Collections
import java.util.Locale
import java.util.zip.ZipFile
import ovh.adan.dmr.RegexOrLiteSource

object PttScan {

    // ========== Motor del escaneo de corpus binario ==========
    private val ACTION = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+){2,}")
    // "ptt", "PTT" o "Ptt" que no va precedida de una minúscula (descarta p. ej. "queptt").
    private val PTT_WORD = Regex("(?<![a-z])(ptt|PTT|Ptt)")
    // Palabras de knob/selector rotatorio de canal.
    private val KNOB_WORD = Regex("(?i)knob|rotary|rotate|encoder|channel|chsel|ch_sel|selector")
    // Ruido conocido que descarta las coincidencias de knob: notificaciones, TV, bluetooth, wifi, telefonía,
    // audio/media, extras, firebase, json…
    private val KNOB_NOISE = Regex("(?i)notification|\\.tv\\.|bluetooth|wifi|telephony|sms|mms|audio|media|cell|\\.extra\\.|firebase|json")

    // Palabras que hacen interesante una cadena (ver `interesting`).
    private val WORDS = listOf("ptt", "knob", "rotar", "rotat", "encoder", "channel", "chsel", "ch_sel", "selector")

    private const val MAX_ENTRY = 48L * 1024 * 1024

    /** Recorre la tabla string_ids del dex que empieza en [base] y vuelca a [sink] las cadenas interesantes con punto. */
    private fun dexStrings(b: ByteBuffer, base: Int, sink: (String) -> Unit) {
        val d = b.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        // Dex header fields at 56 and 60 are string_ids_size and string_ids_off. The 2,000,000 cap
        // keeps a corrupt or false header from driving a huge loop.
        val n = d.getInt(base + 56); val off = d.getInt(base + 60)
        if (n <= 0 || n > 2_000_000 || off <= 0) return
        val sb = StringBuilder()
        for (i in 0 until n) {
            // string_ids entries are offsets from the dex start, so adding base turns them into
            // positions in a mapped file that holds several dex images.
            var p = d.getInt(base + off + i * 4) + base
            if (p <= 0 || p >= d.limit()) continue
            // uleb128 del tamaño (en UTF-16, no en bytes)
            while (d.get(p).toInt() and 0x80 != 0) p++
            p++
            sb.setLength(0); var dot = false
            while (p < d.limit()) {
                val c = d.get(p).toInt() and 0xFF
                // Strings are cut at about 201 chars. Each non-ASCII MUTF-8 byte becomes one '?',
                // so a two-byte character adds "??".
                if (c == 0 || sb.length > 200) break
                if (c < 128) { sb.append(c.toChar()); if (c == '.'.code) dot = true } else sb.append('?')
                p++
            }
            if (dot && sb.length >= 8 && interesting(sb)) sink(sb.toString())
        }
    }

    /** Vuelca a [sink] las secuencias ASCII de caracteres de token de longitud >= 8 que sean interesantes. */
    private fun asciiRuns(bytes: ByteArray, sink: (String) -> Unit) {
        var s = -1
        // The loop runs one past the end with a sentinel 0 so a run that reaches the last byte is
        // still flushed.
        for (i in 0..bytes.size) {
            val c = if (i < bytes.size) (bytes[i].toInt() and 0xFF) else 0
            val ok = ((c in 'a'.code..'z'.code) || (c in 'A'.code..'Z'.code) || (c in '0'.code..'9'.code) || c == '_'.code || c == '.'.code)
            if (ok && s < 0) s = i
            if (!ok && s >= 0) { if (i - s >= 8) reportIfInteresting(String(bytes, s, i - s), sink); s = -1 }
        }
    }

    private fun isTok(i: Int) = (i in 97..122) || (i in 65..90) || (i in 48..57) || i == 95 || i == 46  // [a-zA-Z0-9_.]

    private fun reportIfInteresting(s: String, sink: (String) -> Unit) { if (interesting(s)) sink(s) }

    // True si la cadena contiene alguna de las palabras de WORDS, sin distinguir mayúsculas.
    private fun interesting(s: CharSequence): Boolean {
        for (w in WORDS) if (s.contains(w, ignoreCase = true)) return true
        return false
    }

    /** True si la acción no contiene la palabra PTT, es decir, es de knob. */
    fun isKnob(a: String): Boolean {
        // Only the absence of the PTT word is checked. Any action without it counts as knob.
        return !PTT_WORD.containsMatchIn(a)
    }

    /** Dirección de una acción PTT según su sufijo: 1 pulsar, -1 soltar, 0 desconocida o no PTT. */
    fun kind(a: String): Int {
        if (!PTT_WORD.containsMatchIn(a)) return 0
        val a2 = a.lowercase()
        if (a2.contains(Regex("(down|press|pressed|keydown|start|_on)$"))) return 1
        if (a2.contains(Regex("(up|release|released|keyup|stop|_off)$"))) return -1
        return 0
    }

    // ========== Corpus ==========
    internal fun scanFile(f: File): Map<String, Set<String>> { val m = HashMap<String, MutableSet<String>>(); scanZip(f, RegexOrLiteSource(f, m, 1)::invoke); return m }
    private fun scanZip(file: File, sink: (String) -> Unit) {
        ZipFile(file).use { z ->
            for (e in Collections.list(z.entries())) {
                val n = e.name;
                if (!(n.endsWith(".dex") || n == "AndroidManifest.xml" || n.endsWith(".dll") || n.endsWith(".blob") || n.endsWith(".so"))) continue
                if (e.size > MAX_ENTRY) continue
                val bytes = z.getInputStream(e).use { readAll(it, e.size) } ?: continue
                if (n.endsWith(".dex")) dexStrings(ByteBuffer.wrap(bytes), 0, sink) else { asciiRuns(bytes, sink); utf16Runs(bytes, sink) }
            }
        }
    }
    private const val BUF = 65536
    private fun readAll(stream: InputStream, size: Long): ByteArray? {
        // ZipEntry size is -1 when unknown, so the default buffer is used then. 48 MiB (50,331,648
        // bytes) fits in Int.
        val out = ByteArrayOutputStream(if (size in 1..MAX_ENTRY) size.toInt() else BUF); val buf = ByteArray(BUF); var total = 0L
        // The cap is checked against bytes actually read, so an entry larger than its declared
        // size gives null and is skipped.
        while (true) { val n = stream.read(buf); if (n < 0) break; total += n; if (total > MAX_ENTRY) return null; out.write(buf, 0, n) }
        return out.toByteArray()
    }

    private fun utf16Runs(bytes: ByteArray, sink: (String) -> Unit) {
        // Only UTF-16LE units whose high byte is 0 are kept, at both alignments, because strings
        // may start on an odd offset.
        for (off in 0..1) { // cadenas UTF-16LE con base en par (0) e impar (1)
            val sb = StringBuilder(); var i = off
            while (i + 1 < bytes.size) {
                val c = bytes[i].toInt() and 0xFF
                if (bytes[i + 1].toInt() == 0 && isTok(c)) sb.append(c.toChar())
                else { if (sb.length >= 8) reportIfInteresting(sb.toString(), sink); sb.setLength(0) }
                i += 2
            }
            if (sb.length >= 8) reportIfInteresting(sb.toString(), sink)
        }
    }

    internal fun collect(s: String, src: String, found: MutableMap<String, MutableSet<String>>) {
        for (m in ACTION.findAll(s)) {
            val a = m.value.trim('.')
            if (a.length !in (8..96)) continue
            // PTT, o knob que no sea ruido conocido
            if (!(PTT_WORD.containsMatchIn(a) || (KNOB_WORD.containsMatchIn(a) && !KNOB_NOISE.containsMatchIn(a)))) continue
            val key = a
            if (key.startsWith("ovh.adan.") || key.startsWith("systems.elrinor.")) continue  // acciones propias de la app
            val k = a.substringAfterLast('.')
            // último segmento en mayúsculas (constante), verbo de tecla, o acción/intent explícito
            val looksCode = k.any { it.isUpperCase() } && k.uppercase(Locale.ROOT) == k
            // "up", "on" and "off" only match at the end of the segment, while the other verbs
            // match anywhere.
            val isKey = looksCode || Regex("(?i)down|up$|press|release|key|start|stop|long|short|on$|off$").containsMatchIn(k) || a.contains(".action.", ignoreCase = true) || a.contains(".intent.", ignoreCase = true)
            if (!isKey) continue
            found.getOrPut(key) { HashSet() }.add(src)
        }
    }

    data class Hit(val action: String, val sources: Set<String>)

    // ========== Escaneo: apps con lanzador + ficheros de /system/framework ==========
    fun run(ctx: Context, progress: (String) -> Unit): List<Hit> {
        val found = HashMap<String, MutableSet<String>>()

        // apps con actividad de lanzador, sin duplicados y sin la propia
        val pm = ctx.packageManager
        val seen = HashSet<String>()
        /**
         * seen.add is false for a repeated package, which drops apps with several launcher
         * activities. A failed query gives an empty list.
         */
        val apps = runCatching { @Suppress("DEPRECATION") pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0).map { it.activityInfo.applicationInfo }.filter { seen.add(it.packageName) } }.getOrElse { emptyList() }.filterNot { it.packageName == ctx.packageName }
        apps.forEachIndexed { i, ai ->
            progress("${i + 1}/${apps.size} ${ai.packageName}")
            val paths = buildList { add(ai.sourceDir); if (Build.VERSION.SDK_INT >= 21) ai.splitSourceDirs?.let { addAll(it) } }
            // Each path is guarded on its own, so one unreadable APK does not stop the rest.
            for (p in paths) runCatching { scanZip(File(p), PttKeyFunction(ai.packageName, found, 0)::invoke) }
        }

        val files = File("/system/framework").walk().maxDepth(3).filter { isRegularFile(it) }.filter { isScanTarget(it) }.toList()
        files.forEachIndexed { i, f ->
            progress("sistema ${i + 1}/${files.size} ${f.name}")
            // The extension is dropped, so for example boot.vdex and boot.odex report under one
            // source label.
            val src = "sistema:" + f.name.substringBeforeLast(".")
            runCatching { if (f.name.endsWith(".jar") || f.name.endsWith(".apk")) scanZip(f, PttKeyFunction(src, found, 1)::invoke) else scanMapped(f, PttKeyFunction(src, found, 2)::invoke) }
        }
        /**
         * false sorts before true, so actions with a known press/release direction come first,
         * then alphabetical.
         */
        return found.map { Hit(it.key, it.value) }.sortedWith(compareBy({ isNeutral(it) }, { actionKey(it) }))
    }

    /** Mapea el fichero (p. ej. .vdex/.odex) y busca cabeceras dex alineadas a 4 bytes para volcar sus cadenas a [sink]. */
    private fun scanMapped(file: File, sink: (String) -> Unit) {
        RandomAccessFile(file, "r").use { raf ->
            val b = raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, raf.length())
            // 112 is the dex header size, so the header reads at i+7 and base+60 stay inside the
            // buffer.
            val limit = b.limit() - 112
            var i = 0
            while (i < limit) {
                // cabecera dex: magic 'd','e','x','\n' en 0..3 y terminador 0 en 7
                if (b.get(i).toInt() == 0x64 && b.get(i + 1).toInt() == 0x65 && b.get(i + 2).toInt() == 0x78 && b.get(i + 3).toInt() == 0xA && b.get(i + 7).toInt() == 0)
                    // A false magic match or corrupt offsets can throw out of range. Swallowing it
                    // lets the scan go on with the next candidate.
                    try { dexStrings(b, i, sink) } catch (_: Throwable) {}
                // Dex images inside vdex/odex are taken as 4-byte aligned, so only those positions
                // are tested.
                i += 4
            }
        }
    }

    // Sumideros de run() y scanFile, filtros de ficheros y claves de orden.
    @JvmStatic fun ptt(src: String, found: HashMap<String, MutableSet<String>>, s: String): Any = collect(s, src, found)
    @JvmStatic fun recordSource(src: String, found: HashMap<String, MutableSet<String>>, s: String): Any = collect(s, src, found)
    @JvmStatic fun captureSnapshotEntry(src: String, found: HashMap<String, MutableSet<String>>, s: String): Any = collect(s, src, found)
    @JvmStatic fun recordFileSource(f: File, found: HashMap<String, MutableSet<String>>, s: String): Any = collect(s, f.name, found)
    @JvmStatic fun isRegularFile(f: File): Boolean = f.isFile
    @JvmStatic fun isScanTarget(f: File): Boolean =
            f.name.endsWith(".jar") || f.name.endsWith(".apk") || f.name.endsWith(".vdex") || f.name.endsWith(".odex")
    @JvmStatic fun isNeutral(h: Hit): Boolean = kind(h.action) == 0
    @JvmStatic fun actionKey(h: Hit): String = h.action
}
