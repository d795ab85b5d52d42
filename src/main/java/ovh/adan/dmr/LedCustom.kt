package ovh.adan.dmr

/** LED del equipo en RX/TX, donde lo hay. */
object LedCustom {
    @JvmStatic fun probeAvailable(): Any = throw UnsupportedOperationException("pending:service")
}
