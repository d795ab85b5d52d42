/*
 * Runs the radio as a foreground service, taking its orders as intents. onCreate loads Store
 * settings into AppState and starts audio playback, which lives as long as the service. start()
 * goes foreground, registers the external PTT receivers and launches the dmr-net thread; that
 * thread builds an HbpClient or OdtpClient per session and runs it until it ends. Incoming DMRD
 * info goes through receive(), which filters by TG, scan set and priority before handing voice to
 * DmrAudio. A PTT press passes through the single-threaded ctl executor to pttDown, which starts
 * the dmr-tx thread; transmit() sends header, voice bursts and terminator through the current
 * client. The threads share volatile flags here plus AppState.
 */
package ovh.adan.dmr

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import systems.elrinor.poc.AprsBeacon
import systems.elrinor.poc.Masters
import systems.elrinor.poc.R
import systems.elrinor.poc.Store
import systems.elrinor.poc.TgNames
import java.util.concurrent.Executors
import kotlin.random.Random

/** El servicio en primer plano que es la radio: conexión, RX, TX y PTT. */
class DmrService : Service() {

    /**
     * Assigned in onCreate and read by nearly every other method, so nothing that touches it may
     * run before onCreate.
     */
    private lateinit var store: Store
    private val main = Handler(Looper.getMainLooper())
    // órdenes (PTT, parada) en orden y fuera del hilo principal
    private val ctl = Executors.newSingleThreadExecutor()
    private val audio = DmrAudio()
    @Volatile private var running = false
    // un STOP en cola en ctl: hasta que acabe, start() espera (la parada decide si se vuelve a conectar)
    private var stopping = false
    /**
     * Holds the live session only while runOnce runs and is null between sessions, so readers take
     * one snapshot before using it.
     */
    @Volatile private var client: NetClient? = null
    /**
     * Passed unchanged to each new client, so a network change only applies from the next session.
     */
    @Volatile private var network: Network? = null
    /**
     * stopTxAndForeground reads this before shutdown() nulls it, so it can still join the old
     * thread.
     */
    private var loop: Thread? = null
    // TX: el PTT pedido, el hilo que transmite, destino y tipo de la llamada
    @Volatile private var txWanted = false
    private var tx: Thread? = null
    /**
     * txDst and txPriv are fixed in pttDown before the TX thread starts, and dmrd() reads them for
     * every packet of that transmission.
     */
    private var txDst = 0
    private var txPriv = false
    /**
     * Reloaded from Store on every newClient(); used as the TX source and to spot private calls
     * coming from our own ID.
     */
    private var radioId = 0
    /**
     * The "id" preference, defaulting to radioId; written into bytes 11..14 of every DMRD sent.
     */
    private var login = 0
    private var bt: BtPtt? = null
    private var hwRx: HwPttReceiver? = null
    private var btRx: BtPttReceiver? = null
    /**
     * lazy yields one instance, so the callback registered in onCreate is the same one
     * unregistered in onDestroy.
     */
    private val netCb by lazy { DmrServiceSource(this, 6).invoke() as ConnectivityManager.NetworkCallback }
    /**
     * Evaluated on the first led() call and cached for the life of the service.
     */
    private val ledOk by lazy { ServiceCallDispatcher(6).invoke() as Boolean }
    private val aprs by lazy { AprsBeacon(this) }
    private val floating by lazy { FloatingPtt(this) }

    /**
     * Not bindable: the service is driven only through intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        store = Store(this)
        store.applyAudio()
        store.applyTot()
        AppState.privAutoAccept = store.privAccept
        lists()
        // Playback starts with the service, not with a connection, so bursts from the first
        // session can be heard at once.
        audio.start()
        // registerDefaultNetworkCallback needs API 24; a failure is only logged and the service
        // carries on without network tracking.
        if (Build.VERSION.SDK_INT >= 24) try {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(netCb)
        } catch (e: Exception) { postStartMessage("red: ${e.message}") }
        Thread(DmrServiceRunnable(this, 1), "dmr-lists").start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // stopping is set before the queued stop runs, so a start() arriving meanwhile returns
        // early, and NOT_STICKY keeps the system from recreating the service.
        if (action == ACTION_STOP) { store.wantOn = false; stopping = true; control(DmrServiceSource(this, 1)); return START_NOT_STICKY }
        if (action == ACTION_START) store.wantOn = true
        // Un PTT o RELOAD con el servicio parado solo conecta si el usuario lo tenía encendido.
        if (store.wantOn) start()
        // start() only launches the connection thread, so a PTT in the same intent usually finds
        // no connected client and pttDown rejects it.
        when (action) {
            ACTION_PTT_DOWN -> control(DmrServiceSource(this, 0))
            ACTION_PTT_UP -> control(DmrServiceSource(this, 2))
            ACTION_RELOAD -> reload()
        }
        // On a sticky restart the intent is null, so the action is null and the radio reconnects
        // only if wantOn is still stored.
        return START_STICKY
    }

    override fun onDestroy() {
        shutdown()
        audio.stop()
        // After shutdown, ctl.execute throws for any late control() call; control swallows that,
        // so such orders are dropped.
        ctl.shutdown()
        if (Build.VERSION.SDK_INT >= 24) try {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(netCb)
        } catch (_: Exception) {}
        super.onDestroy()
    }

    /** Ejecuta una orden (PTT, parada) en el hilo de órdenes. */
    fun control(a: () -> Any?) {
        // Tasks run one at a time in submission order, so a PTT up queued after a PTT down is
        // never handled first.
        try { ctl.execute(CallbackRunnable(3, a)) } catch (_: Exception) {}
    }

    // ── Conexión ──

    private fun start() {
        // Blocks a second dmr-net thread; while a stop is queued, stopTxAndForeground decides
        // afterwards whether to call start() again.
        if (running || stopping) return
        running = true
        AppState.authRejected = false
        // The microphone foreground type is requested only with the record permission granted;
        // notification id 1 is the one notifyStatus updates later.
        val mic = PermissionHelper.hasRecordAudioPermission(this) == PackageManager.PERMISSION_GRANTED
        val n = notification(getString(R.string.notif_connecting), true)
        if (Build.VERSION.SDK_INT >= 29) ForegroundCompat.startForegroundNotification(this, n, if (mic) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
        else startForeground(1, n)
        // Receivers are registered only while running; unregisterPtt in shutdown undoes this.
        registerPtt()
        loop = Thread({ reconnectLoop() }, "dmr-net").apply { start() }
        extras()
    }

    // El beacon APRS y el PTT flotante: mientras la radio funcione y su ajuste esté activo.
    private fun extras() {
        val on = running
        if (on && store.aprsOn) aprs.start() else aprs.stop()
        main.post { if (on && store.floatPtt) floating.show() else floating.hide() }
    }

    // runOnce hasta que se pare el servicio o se rechace la contraseña
    private fun reconnectLoop() {
        // Backoff example after repeated failed sessions: waits of 2, 4, 8, 16 and then 30 s,
        // capped; one session that ever connected resets the next wait to 1 s.
        var wait = 1000L
        while (running) {
            val c = newClient()
            client = c
            // Blocks until the session ends; shutdown ends it early through client.stop().
            c.runOnce()
            client = null
            // After a shutdown, runOnce returns with running false, so the loop exits without
            // logging a retry.
            if (!running) break
            if (c.authRejected) {
                // authRejected is set before postAndNotify, so notifyStatus shows the stopped text
                // even though running is still true at that point.
                AppState.authRejected = true
                postAndNotify(this, "rechazado")
                postReconnectMessage("contraseña rechazada, sin reintentos")
                running = false
                break
            }
            // tras una sesión buena se reintenta en 1 s; si no, cada vez más despacio (máx. 30 s)
            wait = if (c.everConnected) 1000L else (wait * 2).coerceAtMost(30_000L)
            postReconnectMessage("nuevo intento en ${wait / 1000} s")
            // shutdown's interrupt lands here during the wait and ends the loop.
            try { Thread.sleep(wait) } catch (e: InterruptedException) { break }
        }
    }

    private fun newClient(): NetClient {
        // radioId and login are reread for each session, so ID changes apply at the next
        // reconnect.
        val p = store.p
        radioId = store.dmrId
        login = p.getInt("id", radioId)
        val host = p.getString("host", "") ?: ""
        // Any protocol value other than "hbp" selects ODTP; HBP defaults to port 62031 and ODTP to
        // 0.
        return if (store.proto == "hbp")
            HbpClient(host, p.getInt("port", 62031), store.password, login, store.callsign, network,
                DmrServiceSource(this, 8)::invoke, ServiceCallDispatcher(1)::invoke, DmrServiceSource(this, 1)::invoke)
        else OdtpClient(host, p.getInt("odtp_port", 0), store.password, login, radioId, store.tg, network,
            DmrServiceSource(this, 8), ServiceCallDispatcher(1), DmrServiceSource(this, 1))
    }

    // TG, escaneo y prioritario desde Store
    private fun lists() {
        // With the scanner off the scan set is empty, so receive() only accepts group calls on the
        // main TG and the priority TG.
        AppState.scanTgs = if (store.scannerOn) store.scan else emptySet()
        AppState.priTg = store.p.getInt(KEY_PRI, 0)
    }

    /**
     * Pushes the new TG and scan set into the live client without reconnecting; PTT receivers are
     * rebuilt so changed actions take effect.
     */
    private fun reload() {
        lists()
        AppState.dropRxNotOn(store.tg)
        client?.setTalkgroup(store.tg)
        client?.setScan(AppState.scanTgs)
        unregisterPtt(); if (running) registerPtt()
        extras()
    }

    private fun shutdown() {
        // Order matters: clearing txWanted and joining up to 1.5 s lets the TX thread send its
        // terminator while the client still exists.
        txWanted = false
        tx?.join(1500)
        // running goes false before client.stop(), so reconnectLoop exits instead of retrying; the
        // interrupt wakes its sleep.
        running = false
        client?.stop()
        loop?.interrupt()
        loop = null
        unregisterPtt()
        // Runs with running false, so APRS stops and the floating PTT is hidden.
        extras()
        AppState.connected = false
    }

    // ── PTT externos ──

    private fun registerPtt() {
        val p = store.p
        val down = p.getString(KEY_HW_DOWN, "") ?: ""
        val up = p.getString(KEY_HW_UP, "") ?: ""
        // An empty down action disables the hardware PTT; the up action is optional and joins the
        // same filter.
        if (down.isNotEmpty() && hwRx == null) {
            val f = IntentFilter(down)
            if (up.isNotEmpty()) f.addAction(up)
            hwRx = HwPttReceiver(this, down, up).also { ReceiverCompat.registerHwPttReceiver(this, it, f) }
        }
        // The BT PTT is built on the main thread; running is checked again inside the post because
        // the service may have stopped in between.
        if (p.getBoolean(KEY_BT, false)) main.post {
            if (bt != null || !running) return@post
            val b = BtPtt(this, DmrServiceSource(this, 4)::invoke, DmrServiceSource(this, 5)::invoke, ServiceCallDispatcher(3)::invoke)
            b.start()
            bt = b
            btRx = BtPttReceiver(b).also { ReceiverCompat.registerBtPttReceiver(this, it, IntentFilter(ACTION_BRIDGE)) }
        }
    }

    private fun unregisterPtt() {
        // Errors such as unregistering a receiver that was never registered are ignored, so this
        // can be called repeatedly.
        for (r in listOf(hwRx, btRx)) if (r != null) try { unregisterReceiver(r) } catch (_: Exception) {}
        hwRx = null; btRx = null
        bt?.stop(); bt = null
    }

    // ── TX ──

    private fun pttDown(how: String) {
        // Repeated presses while a transmission is wanted are ignored.
        if (txWanted) return
        val c = client
        AppState.phoneCall = (getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode == AudioManager.MODE_IN_CALL
        // Reasons are checked in order: no connection, then no microphone permission, then a phone
        // call or busy RX.
        val why = when {
            c == null || !c.connected -> R.string.say_no_conn
            PermissionHelper.hasRecordAudioPermission(this) != PackageManager.PERMISSION_GRANTED -> R.string.say_no_mic
            AppState.phoneCall || AppState.rxBusy() -> R.string.say_busy
            else -> 0
        }
        if (why != 0) {
            val m = getString(why)
            AppState.flash(m)
            postStartMessage("PTT ($how) rechazado: $m")
            return
        }
        // el destino privado caduca PRIV_HANG_MS después del último audio
        if (AppState.privateTarget > 0 && AppState.privLastMs > 0 && AppState.privLeftSec() == 0) AppState.privateTarget = 0
        // getTg returns the private target when one is set, otherwise talkbackTg of the stored TG.
        txPriv = AppState.privateTarget > 0
        txDst = getTg(this) as Int
        // txWanted is set before the thread starts so its loop runs; txActive makes receive() drop
        // incoming bursts for the whole transmission.
        txWanted = true
        AppState.txStartMs = System.currentTimeMillis()
        AppState.txActive = true
        AppState.addHeard(radioId, txPriv, txDst, tx = true)
        postStartMessage("TX ($how) a ${if (txPriv) "privado " else "TG "}$txDst")
        led(true)
        beep(ToneGenerator.TONE_PROP_BEEP, 120)
        tx = Thread(DmrServiceRunnable(this, 0), "dmr-tx").apply { start() }
    }

    private fun pttUp() { txWanted = false }

    // el hilo de TX: cabecera, ráfagas de voz cada 60 ms hasta soltar el PTT o el TOT, terminador
    private fun transmit() {
        val send = DmrServiceSource(this, 0)
        val voice = DmrVoice.VoiceStream(txDst, radioId, txPriv)
        // One random stream ID is shared by every packet of this transmission, and seq rises by
        // one per packet.
        val stream = Random.nextInt()
        var seq = 0
        repeat(3) { send(dmrd(seq++, voice.header, stream)) }
        // Without a microphone txWanted is cleared, so the loop is skipped and only the three
        // headers and the terminator go out.
        if (!audio.openMic()) { postStartMessage("TX: micrófono no disponible"); txWanted = false }
        val t0 = System.currentTimeMillis()
        var pos = 0
        var warned = false
        while (txWanted) {
            val on = System.currentTimeMillis() - t0
            // TOT ends the transmission just like releasing the PTT: the terminator still follows.
            if (on >= AppState.totMs) {
                postStartMessage("TOT: ${AppState.totMs / 1000} s, fin de la transmisión")
                break
            }
            // Example: totMs 180000 with totWarnSec 10 beeps once at 170 s; always = true plays it
            // even with PTT beeps off.
            if (!warned && AppState.totWarnSec > 0 && on >= AppState.totMs - AppState.totWarnSec * 1000L) {
                warned = true
                beep(ToneGenerator.TONE_PROP_BEEP2, 200, always = true)
            }
            // Three readFrame calls give 60 ms of audio as three 9-byte frames, 27 bytes in total.
            val ambe = audio.readFrame() + audio.readFrame() + audio.readFrame()
            send(dmrd(seq++, voice.voice(pos++, DmrVoice.ambe27ToBits(ambe)), stream))
            // Sleeping toward t0 + pos·60 keeps the cadence without drift: after the fifth burst
            // at t0 + 290 ms it sleeps 10 ms; a late burst is followed straight away.
            val wait = t0 + pos * 60L - System.currentTimeMillis()
            if (wait > 0) try { Thread.sleep(wait) } catch (e: InterruptedException) { break }
        }
        audio.closeMic()
        // seq already points past the last voice packet, so the terminator takes the next number.
        send(dmrd(seq, voice.terminator, stream))
        // Cleared again because the loop may have ended by TOT, a missing mic or an interrupt, so
        // the next pttDown passes its guard.
        txWanted = false
        AppState.txActive = false
        AppState.heardTouch(radioId, force = true, tx = true)
        // Starts the private hang timer that pttDown checks through privLeftSec().
        if (txPriv) AppState.privLastMs = System.currentTimeMillis()
        led(false)
        if (AppState.rogerBeep) beep(ToneGenerator.TONE_PROP_ACK, 150, always = true)
        main.post(DmrServiceRunnable(this, 2))
    }

    // paquete DMRD (mismo formato que lee HbpClient.parseDmrd), slot 2
    private fun dmrd(seq: Int, b: DmrVoice.VBurst, stream: Int): ByteArray {
        // Layout: 0-3 "DMRD", 4 seq (low 8 bits), 5-7 source, 8-10 destination, 11-14 login, 15
        // flags, 16-19 stream, 20-52 the 33-byte burst.
        val p = ByteArray(53)
        "DMRD".toByteArray().copyInto(p)
        p[4] = seq.toByte()
        for (i in 0 until 3) { p[5 + i] = (radioId shr (16 - 8 * i)).toByte(); p[8 + i] = (txDst shr (16 - 8 * i)).toByte() }
        for (i in 0 until 4) { p[11 + i] = (login shr (24 - 8 * i)).toByte(); p[16 + i] = (stream shr (24 - 8 * i)).toByte() }
        // Example flags: group terminator 0x80|0x20|2 = 0xA2; private header 0x80|0x40|0x20|1 =
        // 0xE1; group voice burst C 0x82.
        p[15] = (0x80 or (if (txPriv) 0x40 else 0) or (b.frameType shl 4) or b.dtypeVseq).toByte()
        b.burst.copyInto(p, 20)
        return p
    }

    private fun beep(tone: Int, ms: Int, always: Boolean = false) {
        // Ordinary PTT beeps respect the pttBeeps setting; the TOT warning and roger beep pass
        // always = true.
        if (!always && !AppState.pttBeeps) return
        try {
            val t = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
            // el micro no recoge el aviso
            AppState.txMuteUntilMs = System.currentTimeMillis() + ms
            t.startTone(tone, ms)
            // The generator is freed 100 ms after the tone ends; any exception just skips the
            // beep.
            main.postDelayed(CallbackRunnable(0, t), ms + 100L)
        } catch (_: Exception) {}
    }

    /**
     * Needs both the user setting and the cached device check.
     */
    private fun led(on: Boolean) { if (AppState.led && ledOk) LedCustom.set(on) }

    // ── RX ──

    private fun receive(info: HbpClient.DmrdInfo) {
        val now = System.currentTimeMillis()
        val priv = info.callType == "unit"
        val src = info.rfSrc
        val tg = info.dst
        // semidúplex: mientras se transmite no se escucha
        if (AppState.txActive) return
        if (!priv) {
            // A skipped TG has its skip extended with this stream and is not heard; private calls
            // bypass the TG filters.
            if (AppState.isSkipped(tg)) { AppState.extendSkip(tg, info.streamId); return }
            val listened = tg == store.tg || AppState.scanTgs.contains(tg) || (AppState.priTg > 0 && tg == AppState.priTg)
            if (!listened) return
        }
        // A new stream, or a return after the previous call ended, opens a call.
        if (info.streamId != AppState.rxStream || !AppState.rxActive) {
            // otra llamada en curso: solo el prioritario (o una privada) la corta
            if (AppState.rxBusy() && AppState.rxStream != info.streamId && !priv &&
                !(AppState.priTg > 0 && tg == AppState.priTg && AppState.rxTg != tg)) return
            // A terminator for a stream not being heard does not open a call.
            if (info.frameType == 2 && info.dvseq == 2) return
            AppState.rxStream = info.streamId
            AppState.rxSrc = src
            AppState.rxTg = tg
            AppState.rxPrivate = priv
            AppState.rxStartMs = now
            AppState.rxActive = true
            AppState.addHeard(src, priv, tg)
            if (!priv && tg != store.tg) postScanMessage("TG $tg de $src")
            // Private calls from our own ID do not trigger the incoming flow.
            if (priv && src != radioId) incomingPrivate(src, now)
            led(true)
        }
        AppState.rxLastMs = now
        // Bursts from the current private partner keep its hang timer fresh.
        if (priv && src == AppState.privateTarget) AppState.privLastMs = now
        when {
            // Only the terminator ends the call and voice bursts feed audio; a header just opens
            // the call without sound.
            info.frameType == 2 && info.dvseq == 2 -> {
                AppState.rxActive = false
                AppState.heardTouch(src, force = true)
                led(false)
            }
            info.frameType == 0 || info.frameType == 1 -> {
                AppState.heardTouch(src)
                audio.play(DmrVoice.extractAmbeFrames(info.burst))
            }
        }
    }

    private fun incomingPrivate(src: Int, now: Long) {
        // Calls from the partner already active change nothing.
        if (src == AppState.privateTarget) return
        if (AppState.privAutoAccept) {
            AppState.privateTarget = src
            AppState.privLastMs = now
            AppState.privAccepted++
            postStartMessage("privada de $src aceptada")
        } else {
            AppState.privIncoming = src
            AppState.privIncomingAt = now
            postStartMessage("privada entrante de $src")
        }
    }

    // ── Notificación ──

    private fun notification(text: String, on: Boolean): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val b = if (Build.VERSION.SDK_INT >= 26) {
            // Creating an existing channel again is harmless on Android, so this runs for every
            // notification.
            nm.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL)
        } else @Suppress("DEPRECATION") Notification.Builder(this)
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            // FLAG_IMMUTABLE exists from API 23; a missing launch intent leaves the notification
            // without a tap action.
            b.setContentIntent(PendingIntent.getActivity(this, 0, it, if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0))
        }
        return b.setSmallIcon(if (on) R.drawable.ic_stat_notif else R.drawable.ic_stat_notif_off)
            .setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(on).build()
    }

    private fun notifyStatus(status: String) {
        val res = when {
            // Only the exact "CONECTADO" status counts as connected; stopped wins next, everything
            // else shows connecting.
            status == "CONECTADO" -> R.string.notif_connected
            AppState.authRejected || !running -> R.string.notif_stopped
            else -> R.string.notif_connecting
        }
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(1, notification(getString(res), res != R.string.notif_stopped))
    }

    companion object {
        // Órdenes a DmrService por Intent (startService / ReceiverCompat.startForegroundCompat).
        const val ACTION_START = "ovh.adan.dmr.START"       // conectar con lo que diga Store
        const val ACTION_STOP = "ovh.adan.dmr.STOP"         // desconectar y parar el servicio
        const val ACTION_PTT_DOWN = "ovh.adan.dmr.PTT_DOWN"
        const val ACTION_PTT_UP = "ovh.adan.dmr.PTT_UP"
        const val ACTION_RELOAD = "ovh.adan.dmr.RELOAD"     // TG, escaneo o prioritario cambiados en Store
        /** Aviso del PTT Bridge: EXTRA_ACTIVE true mientras él lleva el botón BT. */
        const val ACTION_BRIDGE = "ovh.adan.pttbridge.STATE"
        /**
         * BtPttReceiver reads this with default false.
         */
        const val EXTRA_ACTIVE = "active"

        // Claves de Store.p que no tienen miembro en Store (las escribe la pantalla de ajustes).
        const val KEY_PRI = "adn_pri_tg"          // TG prioritario (0 = ninguno)
        const val KEY_HW_DOWN = "adn_hwptt_down"  // acción de broadcast que pulsa el PTT
        const val KEY_HW_UP = "adn_hwptt_up"      // acción de broadcast que lo suelta
        const val KEY_BT = "adn_btptt"            // PTT con los botones FF / REWIND de un mando BT

        private const val CHANNEL = "dmr"

        /**
         * The old loop is captured before shutdown() nulls it and joined for up to 2 s; the choice
         * between restart and stopSelf is then made on the main thread.
         */
        @JvmStatic fun stopTxAndForeground(svc: DmrService): Any {
            val old = svc.loop
            svc.shutdown()
            old?.join(2000)
            svc.main.post {
                svc.stopping = false
                // un START llegado con esta parada en cola tiene la última palabra: la radio vuelve a
                // conectar, con la cuenta guardada entretanto
                if (svc.store.wantOn) svc.start()
                else {
                    svc.stopForeground(Service.STOP_FOREGROUND_REMOVE)
                    svc.stopSelf()
                    AppState.post("parado", "servicio parado")
                }
            }
            return Unit
        }
        @JvmStatic fun pttDownFromStart(svc: DmrService): Any = svc.pttDown("intent")
        @JvmStatic fun pttUpFromStart(svc: DmrService): Any = svc.pttUp()
        @JvmStatic fun pttDownFromBt(svc: DmrService): Any {
            // BT state is updated before queuing, so the BT side routes TX at once while pttDown
            // waits its turn on ctl.
            svc.bt?.let { it.txing = true; it.routeTx() }
            return svc.control(DmrServiceSource(svc, 0))
        }
        @JvmStatic fun pttUpFromBt(svc: DmrService): Any = svc.control(DmrServiceSource(svc, 2))
        /** Destino del TX: el privado activo o el TG por el que responder. */
        @JvmStatic fun getTg(svc: DmrService): Any =
            if (AppState.privateTarget > 0) AppState.privateTarget else AppState.talkbackTg(svc.store.tg)
        /**
         * A new default network only restarts the session when it replaces a different known
         * network; the first one just gets recorded.
         */
        @JvmStatic fun createNetCb(svc: DmrService): Any = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val old = svc.network
                svc.network = network
                // otra red: la sesión se rehace ligada a ella
                if (old != null && old != network) { postReconnectMessage("red nueva"); svc.client?.stop() }
            }
            // Only the network in use is cleared, so losing another one leaves the session alone.
            override fun onLost(network: Network) { if (svc.network == network) svc.network = null }
        }
        /**
         * Without a client nothing is sent and false is returned.
         */
        @JvmStatic fun sendDmrdForStart(svc: DmrService, packet: ByteArray): Any = svc.client?.sendDmrd(packet) ?: false
        /** Tramas del módem del modo hotspot (sin controlador en esta versión) hacia la red. */
        @JvmStatic fun sendDmrdForOtg(svc: DmrService, packet: ByteArray): Any =
            if (AppState.otgActive) svc.client?.sendDmrd(packet) ?: false else false
        @JvmStatic fun postAndNotify(svc: DmrService, status: String): Any {
            AppState.post(status, "estado: $status")
            svc.notifyStatus(status)
            return Unit
        }
        @JvmStatic fun onDmrdInfo(svc: DmrService, info: HbpClient.DmrdInfo): Any = svc.receive(info)
        @JvmStatic fun runPendingTx(svc: DmrService): Unit = svc.transmit()
        @JvmStatic fun runListsRefresh(svc: DmrService) {
            TgNames.init(svc)
            try { TgNames.refresh(svc); Masters.refreshIfOld(svc) } catch (e: Exception) { postStartMessage("listas: ${e.message}") }
        }
        @JvmStatic fun resetBtPtt(svc: DmrService) {
            // Clears the BT transmit state and returns it to idle routing once a transmission
            // ends.
            val b = svc.bt ?: return
            b.txing = false
            b.routeIdle()
            b.reclaimSoon()
        }
        @JvmStatic fun releaseTone(tone: ToneGenerator) = tone.release()
        /** Tecla PTT de accesibilidad: queda en la lista de pulsaciones en segundo plano. */
        @JvmStatic fun hwPttPressed(ctx: Context) = AppState.bgKey(ctx, "PTT (accesibilidad)")

        // Líneas de registro de cada parte del servicio, con su prefijo.
        @JvmStatic fun postStartMessage(line: String): Any = AppState.post(null, line)
        @JvmStatic fun postScanMessage(line: String): Any = AppState.post(null, "scan: $line")
        @JvmStatic fun postBtMessage(line: String): Any = AppState.post(null, "BT: $line")
        @JvmStatic fun postOtgMessage(line: String): Any = AppState.post(null, "OTG: $line")
        @JvmStatic fun postReconnectMessage(line: String): Any = AppState.post(null, "reconexión: $line")
    }
}
