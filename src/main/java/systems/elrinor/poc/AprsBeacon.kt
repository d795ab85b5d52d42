package systems.elrinor.poc

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import kotlin.math.max
import ovh.adan.dmr.AppState

/** Beacon APRS: mientras el APRS esté activo, envía la posición propia a la red cada N minutos.
 *  Con intervalo "por transmisión" (minutos=0) envía tras cada transmisión nueva
 *  (AppState.txStartMs avanza), espaciadas ≥60 s.
 * */
class AprsBeacon(private val ctx: Context) {
    private val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Written on the main thread by the listener and callbacks, and read on the worker thread.
     */
    @Volatile private var last: Location? = null
    private var listening = false

    /** Acepta una lectura más de 30 s más nueva que la guardada, o de edad parecida y al menos
     * igual de precisa. Sin lectura guardada, acepta cualquiera. */
    private fun better(location: Location): Boolean {
        val cur = last ?: return true
        val dt = location.time - cur.time
        // Readings more than 30 s newer always win. Ones within 30 s either way win only if their
        // accuracy is not worse. Anything older is dropped. With cur.time=100_000, a fix at 75_000
        // can still win on accuracy, but one at 60_000 never can.
        return dt > 30_000 || (dt > -30_000 && location.accuracy <= cur.accuracy)
    }

    /** Recibe las actualizaciones de ubicación y guarda la mejor lectura. */
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            if (better(location)) last = location
        }
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /** Activa o desactiva en el hilo principal las actualizaciones de gps/network. Intervalo:
     * `minutes/4` (mínimo 2 minutos de periodo, cota 2 min); con minutes=0, 60 s. */
    @SuppressLint("MissingPermission")
    private fun setListening(on: Boolean, minutes: Int) {
        // The flag flips at once, but the actual register or unregister runs later on the main
        // looper. Repeated calls from every worker tick with the same state are no-ops, so updates
        // are not registered twice.
        if (on == listening) return
        listening = on
        Handler(Looper.getMainLooper()).post {
            try {
                if (!on) locationManager.removeUpdates(listener)
                else {
                    // For example, minutes=1 is raised to 2, giving 30_000 ms. minutes=4 gives
                    // 60_000. minutes=10 gives 150_000, capped to 120_000.
                    val interval = if (minutes > 0) (max(minutes, 2) * 60_000L / 4).coerceAtMost(120_000L) else 60_000L
                    for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER))
                        if (runCatching { locationManager.isProviderEnabled(p) }.getOrDefault(false)) {
                            locationManager.requestLocationUpdates(p, interval, 0f, listener, Looper.getMainLooper())
                            locationManager.getLastKnownLocation(p)?.let { if (better(it)) last = it }
                        }
                }
            } catch (e: Exception) { AppState.post(null, "APRS: ubicación no disponible (${e})") }
        }
    }

    fun start() {
        if (running) return
        running = true
        // Daemon, so this thread never keeps the process alive.
        worker = Thread(BeaconRunnable(this, 0)).apply { isDaemon = true; name = "aprs"; start() }
    }

    fun stop() {
        running = false
        worker?.interrupt()
        worker = null
    }

    @Volatile private var running = false
    private var worker: Thread? = null

    private fun worker() {
        var lastSent = 0L
        var lastTx = 0L
        var lastPos: Location? = null
        var warnedTx = 0L   // txStartMs del último aviso de "sin GPS"
        while (running) {
            // Settings are re-read every tick, so changes take effect without a restart.
            val s = Store(ctx)
            val active = s.aprsOn && s.callsign.isNotBlank() && Aprs.INSTANCE.hasPermission(ctx)
            setListening(active, s.aprsMinutes)
            val now = System.currentTimeMillis()
            val perTx = s.aprsMinutes <= 0
            val periodMs = max(s.aprsMinutes, 2) * 60_000L
            val lastLoc = last
            val moved = lastLoc != null && lastPos != null && lastLoc.distanceTo(lastPos) > 500f
            // lastSent starts at 0, so the first transmission seen makes a beacon due.
            val due = if (perTx) AppState.txStartMs > lastSent && now - lastSent >= 60_000
                      else (now - lastSent >= periodMs) || (moved && now - lastSent >= 60_000)
            // Modo transmisión sin lectura reciente: pedir una lectura nueva por cada transmisión
            // y esperar hasta 30 s desde su inicio antes de seguir.
            if (active && due && perTx && (lastLoc == null || now - lastLoc.time > 120_000)) {
                // Only one fresh reading is requested per transmission, because txStartMs is
                // compared with lastTx.
                if (AppState.txStartMs != lastTx) { lastTx = AppState.txStartMs; refresh() }
                // Polls every second for up to 30 s after the transmission starts. After that it
                // goes on with whatever reading is stored, stale or none.
                if (now - AppState.txStartMs < 30_000) {
                    try { Thread.sleep(1000) } catch (e: InterruptedException) { break }
                    continue
                }
            }
            // Sin posición de los últimos 30 min: avisar una vez por transmisión.
            if (active && due && (lastLoc == null || now - lastLoc.time >= 1_800_000)) {
                if (AppState.txStartMs != warnedTx) {
                    warnedTx = AppState.txStartMs
                    AppState.post(null, "APRS: sin posici\u00f3n GPS reciente; no se env\u00eda")
                }
            }
            // A position older than 30 min is never sent.
            if (active && lastLoc != null && now - lastLoc.time < 1_800_000 && due) {
                val station = Aprs.INSTANCE.station(s.callsign, s.aprsSsid)
                val ok = Aprs.INSTANCE.send(station, Aprs.INSTANCE.passcode(s.callsign), Aprs.INSTANCE.frame(station, lastLoc.latitude, lastLoc.longitude, s.aprsSymbol, s.aprsComment))
                if (ok) {
                    AppState.aprsLast = now
                    AppState.post(null, "APRS: posición enviada como $station")
                    lastSent = now; lastPos = lastLoc
                } else if (!perTx) lastSent = now - periodMs + 120_000 // reintento en ~2 min si falla
            }
            // Modo transmisión: tick cada 3 s; modo intervalo: cada 15 s.
            try { Thread.sleep(if (perTx) 3_000L else 15_000L) } catch (e: InterruptedException) { break }
        }
        // Runs after stop() interrupts the thread, so location updates do not outlive the worker.
        setListening(false, 0)
    }

    /** Pide una lectura única a cada proveedor activo (getCurrentLocation en Android 11+,
     * requestSingleUpdate antes) y se queda con la mejor. */
    @SuppressLint("MissingPermission")
    private fun refresh() {
        Handler(Looper.getMainLooper()).post(BeaconRunnable(this, 1))
    }

    @SuppressLint("MissingPermission")
    private fun requestFixes() {
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (!runCatching { locationManager.isProviderEnabled(provider) }.getOrDefault(false)) continue
                try {
                    if (Build.VERSION.SDK_INT >= 30) {
                        LocationHelper.getCurrentLocation(locationManager, provider, ctx.mainExecutor, LocationConsumer(this))
                    } else {
                        // On older versions the single update goes through the shared listener, so
                        // better() still filters it.
                        locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                    }
                } catch (e: Throwable) {}
            }
    }

    companion object {
        @JvmStatic fun onStartTask(beacon: AprsBeacon) = beacon.worker()
        @JvmStatic fun onScheduledTask(beacon: AprsBeacon) = beacon.requestFixes()
        @JvmStatic fun onLocation(beacon: AprsBeacon, location: Location?) {
            if (location != null && beacon.better(location)) beacon.last = location
        }
    }
}
