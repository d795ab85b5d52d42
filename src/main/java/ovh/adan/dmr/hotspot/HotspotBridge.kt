package ovh.adan.dmr.hotspot

import ovh.adan.dmr.AppState

/** Puente del modo hotspot (sin driver de módem): solo registra sus líneas. */
object HotspotBridge {
    @JvmStatic fun handleLine(line: String): Any = AppState.post(null, "hotspot: $line")
}
