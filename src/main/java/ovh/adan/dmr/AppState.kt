package ovh.adan.dmr

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** Estado y eventos globales. La UI lee de aquí y se suscribe con `listener`. */
object AppState {

    // Campos volátiles: se leen y escriben desde varios hilos.
    @Volatile var status: String = "parado"
        private set
    @Volatile var connected = false
    /** Autenticación rechazada. */
    @Volatile var authRejected = false
    @Volatile var privLastMs = 0L
    /** Llamada privada entrante (src). 0 = ninguna. */
    @Volatile var privIncoming = 0
    /** Momento de la llamada privada entrante. */
    @Volatile var privIncomingAt = 0L
    /** Destino privado activo; su tiempo restante cuenta desde `privLastMs` (ver privLeftSec). */
    @Volatile var privateTarget = 0
    /** Llamadas privadas aceptadas. */
    @Volatile var privAccepted = 0
    /** Auto-aceptar llamadas privadas al recibirlas. ON por defecto. */
    @Volatile var privAutoAccept = true
    /** Control automático de ganancia del mic. ON por defecto. */
    @Volatile var micAuto = true
    /** Ganancia actual del mic automático. */
    @Volatile var micAutoGain = 1.5f

    /** Ganancia de recepción: 1 = 100 %. */
    @Volatile var rxVolume = 1f
    /** Volumen de los avisos. 1 = 100 %. */
    @Volatile var voiceVolume = 1f
    /** AGC de recepción. ON por defecto. */
    @Volatile var rxAgc = true
    /** Pitidos de aviso del PTT. OFF por defecto. */
    @Volatile var pttBeeps = false
    /** Beep al soltar el PTT. OFF por defecto. */
    @Volatile var rogerBeep = false
    /** Entrada de la lista de estaciones oídas. */
    data class Heard(
        val src: Int,
        val tMs: Long,
        /** true = llamada privada, false = grupo */
        val priv: Boolean,
        val tg: Int = 0,
        /** `""` = sin alias. */
        val alias: String = "",
        /** Fin del último fragmento visto. */
        val endMs: Long = 0L,
        /** true = transmisión propia. */
        val tx: Boolean = false,
    )
    /** Sube cada vez que cambia la lista oída. */
    @Volatile var heardVersion = 0
    private var heardTouchMs = 0L
    /** Último APRS (epoch ms). */
    @Volatile var aprsLast = 0L
    /** Aviso breve para la UI; `flashId` sube con cada uno. */
    @Volatile var flash: String? = null
    @Volatile var flashId = 0

    fun flash(m: String) { flash = m; flashId++ }
    /** Estaciones oídas (la más reciente al final), máx. 24. */
    private val heard = ArrayDeque<Heard>()
    /** Copia de la lista oída, la más reciente primero. */
    fun heardList(): List<Heard> = synchronized(heard) { heard.toList().asReversed() }
    fun addHeard(src: Int, priv: Boolean, tg: Int = 0, tx: Boolean = false) {
        // Ignora la repetición del mismo src/tx si la última entrada tiene menos de 3 s.
        synchronized(heard) {
            val prev = heard.lastOrNull()
            val now = System.currentTimeMillis()
            if (prev != null && prev.src == src && prev.tx == tx &&
                now - maxOf(prev.tMs, prev.endMs) < 3000L) return
            // The oldest entries are dropped so the list never exceeds 24.
            heard.addLast(Heard(src, now, priv, tg, tx = tx)); while (heard.size > 24) heard.removeFirst()
        }
        heardVersion++
    }
    /** Aplica el alias a la última entrada de `src` si tiene menos de 10 min; si ya tenía
     *  otro alias, añade una entrada nueva con él. */
    private fun heardAlias(src: Int, alias: String) {
        synchronized(heard) {
            val i = heard.indexOfLast { it.src == src }.takeIf { it >= 0 } ?: return
            val now = System.currentTimeMillis()
            // An entry older than 10 minutes keeps its alias and gets no new one.
            if (now - heard[i].tMs > 600_000L) return
            val h = heard[i]; if (h.alias == alias) return
            // A different alias on an already named entry adds a new entry stamped now instead of
            // overwriting it, so both names stay visible.
            if (h.alias.isNotEmpty()) {
                heard.addLast(h.copy(tMs = System.currentTimeMillis(), alias = alias))
                while (heard.size > 24) heard.removeFirst()
            } else heard[i] = h.copy(alias = alias)
        }
        heardVersion++
    }
    @Volatile var txActive = false
    @Volatile var txStartMs = 0L
    /** Marca el fin de la última entrada de `src`/`tx` si está entre las 4 últimas.
     *  Avisa como mucho una vez por segundo, salvo con `force`. */
    fun heardTouch(src: Int, force: Boolean = false, tx: Boolean = false) {
        val now = System.currentTimeMillis()
        synchronized(heard){
            val i = heard.indexOfLast { it.src == src && it.tx == tx }.takeIf { it >= 0 } ?: return
            // Only one of the last 4 entries is updated, so a reply to an old entry cannot change
            // a station far down the list.
            if (i < heard.size - 4) return
            heard[i] = heard[i].copy(endMs = now)
        }
        // endMs is always updated, but heardVersion rises at most once per second unless force is
        // set. Repeated touches therefore refresh the data without waking the UI each time.
        if (!force && now - heardTouchMs < 1000L) return
        heardTouchMs = now
        heardVersion++
    }

    /** Segundos que le quedan al destino privado, contados desde el último audio. */
    fun privLeftSec(): Int {
        if (privateTarget <= 0) return 0
        // Integer division truncates. For example, audio 5.5 s ago gives (20000 - 5500) / 1000 =
        // 14. If privLastMs is 0, the result is negative and clamps to 0.
        return ((PRIV_HANG_MS - (System.currentTimeMillis() - privLastMs)) / 1000).toInt()
            .coerceIn(0, 20)
    }
    const val PRIV_HANG_MS = 20_000L

    // ── Audio en curso + skip del modo radio ──
    /** Hay recepción en curso. */
    @Volatile var rxActive = false
    @Volatile var rxTg = 0
    /** src del fragmento actual. */
    @Volatile var rxSrc = 0
    /** Stream del audio recibido actual. */
    @Volatile var rxStream = 0
    @Volatile var rxLastMs = 0L
    /** El stream actual es una privada: no se trata como grupo. */
    @Volatile var rxPrivate = false
    /** Inicio del audio recibido actual. */
    @Volatile var rxStartMs = 0L
    @Volatile var rxLevel = 0f
    @Volatile var txLevel = 0f
    /** Pulsaciones PTT en segundo plano (la más reciente primero, máx. 12). */
    val bgKeys: MutableList<String> = Collections.synchronizedList(LinkedList<String>())

    @Suppress("DEPRECATION")
    fun bgKey(ctx: Context, what: String) {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        // isInteractive is used from API 20. Older versions fall back to isScreenOn.
        val screen = if (if (Build.VERSION.SDK_INT >= 20) pm.isInteractive else pm.isScreenOn) "pantalla ON" else "pantalla OFF"
        val t = SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date())
        synchronized(bgKeys) {
            bgKeys.add(0, "$t $what · $screen")
            // The newest item is at index 0, so trimming removes items from the end.
            while (bgKeys.size > 12) bgKeys.removeAt(bgKeys.size - 1)
        }
        Log.i("ADNPOC", "PTT 2º plano: $what · $screen")
    }

    /** El TX va silenciado hasta este instante. 0 = sin silencio. */
    @Volatile var txMuteUntilMs = 0L
    @Volatile var lastSkipped = 0
    @Volatile var skipShownUntil = 0L
    const val SKIP_SHOW_MS = 1500L
    const val SKIP_MS = 10_000L

    /** TG por el que responder: el que se oye ahora (del escaneo o el prioritario, dentro de
     *  SCAN_HOLD_MS) o, si no, `cur`. */
    fun talkbackTg(cur: Int): Int {
        val rx = rxTg
        // && binds tighter than ||, so this means a non-empty scan list, or a priority TG that is
        // the one being heard.
        val hung = scanTgs.isEmpty().not() || priTg > 0 && rx == priTg
        // A private stream or audio last heard 8 s or more ago falls back to cur.
        return if (hung && rx > 0 && rx != cur && !rxPrivate && System.currentTimeMillis() - rxLastMs < 8_000L) rx else cur
    }

    /** ¿Se está oyendo un TG del escaneo distinto de `cur`, sin destino privado? */
    fun rxFromScan(cur: Int) =
        rxBusy() && !rxPrivate && rxTg > 0 && rxTg != cur && scanTgs.contains(rxTg) && privateTarget == 0

    fun isSkipped(tg: Int) = (skipUntil[tg] ?: 0L) > System.currentTimeMillis()

    /** Alarga el salto mientras siga llegando el stream armado; un hueco mayor que
     *  SKIP_GAP_MS lo suelta. */
    fun extendSkip(src: Int, stream: Int){
        val armed=skipStream[src]?:return
        // Only frames from the stream armed by skip extend the skip. Any other stream on that src
        // is ignored.
        if(armed!=stream)return
        val now=System.currentTimeMillis()
        val gap=skipFrameMs.put(src,now)
        // The first frame after skip measures its gap from the time skip stored. A gap over 1 s
        // disarms the stream for good.
        if(gap!=null&&now-gap>SKIP_GAP_MS){skipStream.remove(src);return}
        val until=now+SKIP_SHOW_MS
        // Extension only pushes skipUntil forward to now + 1.5 s and never shortens it. If
        // skipUntil has no entry, nothing is added.
        skipUntil[src]?.takeIf{it<until}?.let{skipUntil[src]=until}
    }
    fun skip(tg: Int) {
        val now = System.currentTimeMillis()
        skipUntil[tg] = now + SKIP_MS
        lastSkipped = tg
        skipShownUntil = now + SKIP_SHOW_MS
        // Si ese TG se está oyendo, arma su stream para alargar el salto (extendSkip).
        if (rxTg == tg && rxActive) skipStream[tg] = rxStream else skipStream.remove(tg)
        skipFrameMs[tg] = now
        // Corta ya la recepción en curso de ese TG.
        if (rxTg == tg) { rxActive = false; rxTg = 0; rxLastMs = 0L }
        post(null, "escáner: TG $tg saltado 10 s")
    }
    @Volatile var rxAlias = ""
    /** Alias recibido del que habla; se aplica también a la lista oída. */
    fun gotRxAlias(alias: String) {
        rxAlias = alias
        if (alias.isNotEmpty()) {
            heardAlias(rxSrc, alias)
            Log.i("ADNPOC", "RX alias: «$alias» de $rxSrc")
        }
    }
    const val SCAN_HOLD_MS = 8_000L

    /** Caduca `rxActive` tras 1,5 s sin audio. */
    fun rxBusy(): Boolean{
        // This check has a side effect: it clears rxActive after 1.5 s without audio, so callers
        // see it as expired.
        if (rxActive && System.currentTimeMillis() - rxLastMs > 1500L) rxActive = false
        return rxActive
    }
    /** Suelta la recepción de grupo si no es del TG dado. */
    fun dropRxNotOn(tg: Int) {
        // Private receptions are kept even when their TG differs.
        if (rxActive && !rxPrivate && rxTg != tg) { rxActive = false; rxTg = 0; rxLastMs = 0L }
    }
    val skipUntil = ConcurrentHashMap<Int, Long>()
    /** Stream armado al saltar cada TG y hora de su último frame. */
    private val skipStream = ConcurrentHashMap<Int, Int>()
    private val skipFrameMs = ConcurrentHashMap<Int, Long>()

    // Hueco máximo entre frames del stream saltado.
    private const val SKIP_GAP_MS = 1000L

    // ── Ajustes de UI ──
    @Volatile var rxMuted=false

    @Volatile var micGain = 1f
    @Volatile var rxExpander = 0
    @Volatile var otgStatus = "off"
    @Volatile var phoneCall = false
    @Volatile var otgActive = false
    @Volatile var pttLatch = false
    @Volatile var onMicAutoGain: ((Float) -> Unit)? = null
    @Volatile var led = true
    @Volatile var totMs = 180_000L
    /** Cuántos últimos segundos del TOT avisa (0 = sin aviso). */
    @Volatile var totWarnSec = 10

    // ── Grupos ──
    @Volatile var priTg = 0
    /** TGs del escaneo. */
    @Volatile var scanTgs: Set<Int> = emptySet()
    // ── Log / status ──
    private val ring = ArrayDeque<String>()
    private const val MAX = 200
    private val main = Handler(Looper.getMainLooper())
    @Volatile var listener: ((String, String?) -> Unit)? = null

    fun post(msg: String?, line: String?) {
        if (msg != null) status = msg
        line?.let { Log.d("ADNPOC", it) }
        if (line != null) synchronized(ring) { ring.addLast(line); while (ring.size > MAX) ring.removeFirst() }
        // The listener is read once, so clearing it later does not cancel calls already posted.
        val l = listener ?: return
        // status is read when the block runs on the main thread, so it can hold a newer value than
        // the one set here.
        main.post { notifyListener(l, line) }
    }
    @JvmStatic fun notifyListener(l: (String, String?) -> Unit, line: String?) = l(status, line)
    fun snapshot(): List<String> = synchronized(ring) { ring.toList() }
}
