package ovh.adan.dmr

import java.io.File

/** LED del equipo en RX/TX, donde lo hay. */
object LedCustom {
    // el primer LED de /sys/class/leds cuyo brillo se puede escribir
    private val led: File? by lazy {
        try { File("/sys/class/leds").listFiles()?.map { File(it, "brightness") }?.firstOrNull { it.canWrite() } } catch (e: Exception) { null }
    }

    /** ¿Hay un LED que la app pueda encender? */
    @JvmStatic fun probeAvailable(): Any = led != null

    fun set(on: Boolean) {
        try { led?.writeText(if (on) "255" else "0") } catch (_: Exception) {}
    }
}
