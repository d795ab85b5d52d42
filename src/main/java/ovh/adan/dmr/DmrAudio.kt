package ovh.adan.dmr

/** Audio de la radio: reproducción de RX (AudioTrack 8 kHz) y captura del micro para TX. */
class DmrAudio {
    companion object {
        @JvmStatic fun runPlayLoop(audio: DmrAudio): Any = throw UnsupportedOperationException("pending:service")
        /** La devolución de llamada que no hace nada. */
        @JvmStatic fun unit(): Any = Unit
    }
}
