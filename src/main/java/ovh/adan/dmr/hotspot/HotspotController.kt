package ovh.adan.dmr.hotspot

import ovh.adan.dmr.AppState

/** Control del modo hotspot (sin driver de módem): solo registra sus mensajes. */
object HotspotController {
    @JvmStatic fun handleMessage(msg: String): Any = AppState.post(null, "hotspot: $msg")
}
