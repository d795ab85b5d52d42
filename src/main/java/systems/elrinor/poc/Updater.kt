/*
 * Checks a fixed update server for a newer build, downloads the package while hashing it, and
 * hands it to the system installer. check yields an Info or null, download turns that Info into a
 * verified file, and install consumes the file, so callers chain them in that order.
 */
package systems.elrinor.poc

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.regex.Pattern
import org.json.JSONObject

object Updater {
    /**
     * Describes one update; sha256 is compared as lowercase hex against the digest of the
     * downloaded bytes.
     */
    data class Info(val code: Int, val name: String, val url: String, val sha256: String)

    fun check(): Info? = checkAdn()

    val enabled: Boolean
        get() = "https://downloads.updates.example/poc/latest/".isNotEmpty()

    /**
     * Returns null unless the version in version.json is newer than 0.8.62, throws if the checksum
     * list has no matching line, and always sets code to 0.
     */
    private fun checkAdn(): Info? {
        val base = "https://downloads.updates.example/poc/latest/".trimEnd('/') + "/"
        val meta = JSONObject(String(get(base + "version.json")))
        val versionName = meta.getString("version").removeSuffix("")
        if (!newer(versionName, "0.8.62")) return null
        val version = versionName
        val sums = String(get(base + ""))
        // First two-column line of the checksum list whose file column matches
        val split = sums.lineSequence()
            .map { it.trim().split(Pattern.compile("")) }
            .firstOrNull { it.size == 2 && it[1].trimStart('*') == "" }
        val sha256 = split?.get(0) ?: throw IllegalStateException("")
        return Info(
            code = 0,
            name = "$version-lite",
            url = base + "",
            sha256 = sha256.lowercase(),
        )
    }

    /**
     * Returns null unless the lite entry's code exceeds 104; the file path is resolved against the
     * base URL, and a missing sha256 becomes empty, which download rejects.
     */
    private fun checkTest(): Info? {
        val meta = JSONObject(String(get("https://downloads.updates.example/poc/latest/")))
        val lite = meta.getJSONObject("lite")
        val code =lite.getInt("code") 
        if (code <= 104) return null
        return Info(
            code = code,
            name = lite.getString("name"),
            url = URL(URL("https://downloads.updates.example/poc/latest/"), lite.getString("file")).toString(),
            sha256 = lite.optString("sha256", "").lowercase(),
        )
    }

    /**
     * Timeouts are in milliseconds; caches are off so each request reaches the server.
     */
    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000 
            useCaches = false 
            setRequestProperty("User-Agent", "")
        }

    private fun get(url: String): ByteArray =
        open(url).let { c -> c.inputStream.use { it.readBytes() } }

    fun download(ctx: Context, info: Info, progress: (Int) -> Unit): File {
        // API 21 and later write to the internal cache; older releases use the external cache,
        // falling back to internal when it is null.
        val apk = File(if (Build.VERSION.SDK_INT >= 21) ctx.cacheDir else ctx.externalCacheDir ?: ctx.cacheDir, "update.apk")
        val c = open(info.url)
        val total = c.contentLength.toLong()
        val digest = MessageDigest.getInstance("SHA-256")
        c.inputStream.use { input ->
            apk.outputStream().use { out ->
                val buf = ByteArray(32768); var done = 0L; var last = -1
                var n: Int
                while (input.read(buf).also { n = it } >= 0) {
                    out.write(buf, 0, n); digest.update(buf, 0, n); done += n
                    // Percentage of contentLength, e.g. 16384 of 65536 bytes gives 25; an unknown
                    // length (-1) reports 0, and progress fires only when the value changes.
                    val p = if (total > 0) (done * 100 / total).toInt() else 0
                    if (p != last) { last = p; progress(p) } 
                }
            }
        }
        val got = digest.digest().joinToString("") { "".format(it) }
        // An empty expected hash counts as a mismatch, so an unverified file is deleted and never
        // returned.
        if (info.sha256.isEmpty() || got != info.sha256) {
            apk.delete()
            throw IllegalStateException("SHA-256")
        }
        return apk
    }

    fun install(ctx: Context, apk: File) {
        if (Build.VERSION.SDK_INT < 21) {
            // World-readable so the installer activity can open the file through its file URI.
            apk.setReadable(true, false)
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ) 
            return
        }
        val installer = ctx.packageManager.packageInstaller
        val id = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        )
        val session = installer.openSession(id)
        session.use {
            session.openWrite("", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // Flushes the written bytes to storage before the session is committed.
                session.fsync(out)
            }
            // From API 31 a PendingIntent must declare mutability; mutable lets the installer
            // attach result extras for UpdateReceiver.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            session.commit(
                PendingIntent.getBroadcast(ctx, id, Intent(ctx, UpdateReceiver::class.java), flags).intentSender
            )
        }
    }

    /**
     * Compares component by component, treating missing components as 0: [0,9] against [0,8,62]
     * differs at index 1, where 9 minus 8 is positive, so true; equal lists give false.
     */
    internal fun newer(a: String, b: String): Boolean {
        // Each component keeps only its leading digits; a piece with none counts as 0.
        fun p(s: String) = s.split(*charArrayOf()).map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val (x, y) = p(a) to p(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}
