package ovh.adan.dmr

/** Conexión con un master DMR (ODTP u HBP) tal como la usa DmrService. */
interface NetClient {
    val connected: Boolean
    val authRejected: Boolean
    val everConnected: Boolean

    /** Una sesión: login, recepción y keep-alive hasta que se corta o se para. */
    fun runOnce()
    fun sendDmrd(packet: ByteArray): Boolean
    fun stop()
    fun setTalkgroup(talkgroup: Int) {}
    fun setScan(talkgroups: Set<Int>) {}
}
