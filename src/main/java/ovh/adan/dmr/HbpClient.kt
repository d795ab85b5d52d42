/*
 * Runs the client side of a UDP repeater login and session against a master server, and decodes
 * the DMRD voice frames it receives. runOnce resolves the host, binds a socket to the given
 * Network if there is one, and walks a handshake. The handshake sends RPTL, reads a salt from
 * RPTACK, answers with RPTK carrying SHA-256(salt + passphrase), then sends the RPTC config until
 * a final RPTACK marks the session CONNECTED. While connected it pings every 5 s and drops the
 * session after 18 s of silence, passing each DMRD frame to onDmrd and to talker-alias decoding.
 * runOnce blocks until the session ends; stop, called from another thread, clears running and
 * closes the socket to end it.
 */
package ovh.adan.dmr

import android.net.Network
import android.os.Build
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.security.MessageDigest

/**
 * Cliente HBP (HomeBrew Protocol) con autenticación SHA-256.
 */
class HbpClient(
    private val host: String,
    private val port: Int,
    private val passphrase: String,
    private val peerId: Int,
    private val callsign: String,
    private val network: Network?,
    private val onStatus: (String) -> Unit,
    private val onLog: (String) -> Unit,
    private val onDmrd: (DmrdInfo) -> Unit
) : NetClient {

    /**
     * True only while the current runOnce session is in CONNECTED; it is cleared at the start of
     * runOnce and in its finally block.
     */
    override val connected: Boolean get() = connectedFlag
    /**
     * Set only when MSTNAK arrives during the RPTK step, which means the key was refused; nothing
     * in this class sets it back to false.
     */
    override val authRejected: Boolean get() = authRejectedFlag

    @Volatile private var authRejectedFlag = false
    @Volatile private var connectedFlag = false
    /**
     * Stays true once any session has reached CONNECTED.
     */
    @Volatile private var everConnectedFlag = false
    override val everConnected: Boolean get() = everConnectedFlag

    // Estado dedicado a alias
    private var aliasStream = 0
    /**
     * Hold partial decoding state for one stream; talkerAlias resets them whenever the stream id
     * changes.
     */
    private val embLc = EmbeddedLc()
    private val alias = TalkerAlias()
    /**
     * Volatile because runOnce sets these on its own thread while sendDmrd and stop read them from
     * other threads.
     */
    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var masterAddr: InetAddress? = null
    @Volatile private var running = false

    companion object {
        private val RPTL = "RPTL".toByteArray()
        private val RPTK = "RPTK".toByteArray()
        private val RPTC = "RPTC".toByteArray()
        private val RPTCL = "RPTCL".toByteArray()
        private val RPTPING = "RPTPING".toByteArray()
        private val RPTACK = "RPTACK".toByteArray()
        private val MSTNAK = "MSTNAK".toByteArray()
        private val MSTPONG = "MSTPONG".toByteArray()
        private val DMRD = "DMRD".toByteArray()

        /**
         * Big-endian encoding, so 0x0012D687 becomes bytes 00 12 D6 87.
         */
        private fun b4(src: Int): ByteArray = byteArrayOf(
            ((src shr 24) and 0xFF).toByte(),
            ((src shr 16) and 0xFF).toByte(),
            ((src shr 8) and 0xFF).toByte(),
            ((src shr 0) and 0xFF).toByte()
        )

        /**
         * Unsigned 24-bit big-endian read; masking with 0xFF stops sign extension, so bytes 00 01
         * FF give 511.
         */
        private fun i3(bytes: ByteArray, offset: Int): Int =
            ((bytes[offset].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
            (bytes[offset + 2].toInt() and 0xFF)

        /**
         * The result is negative when the top byte has bit 7 set.
         */
        private fun i4(bytes: ByteArray, offset: Int): Int =
            ((bytes[offset].toInt() and 0xFF) shl 24) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 8) or
            (bytes[offset + 3].toInt() and 0xFF)

        private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

        private fun sha256(data: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(data)

        private fun starts(data: ByteArray, prefix: ByteArray): Boolean {
            if (data.size < prefix.size) return false
            for (i in prefix.indices) if (data[i] != prefix[i]) return false
            return true
        }

        /**
         * Lives in the companion object, so every HbpClient instance shares this cache; cachedHost
         * ties the address to the name it came from.
         */
        @Volatile private var cachedAddr: InetAddress? = null
        @Volatile private var cachedHost: String? = null
    }

    // ── Trama RPTC con RELLENO a anchos fijos (crítico) ───────────────────

    private fun padded(s1: String, i: Int): ByteArray {
        // Pads with spaces and then cuts to i chars, so "EA1ABC" with width 8 becomes "EA1ABC"
        // plus two spaces; the byte width equals i only for single-byte UTF-8 text.
        val s3 = (s1 + " ".repeat(i)).substring(0, i)
        return s3.toByteArray(Charsets.UTF_8)
    }

    /**
     * The fields add up to 298 bytes, or 302 with the RPTC prefix; their order and widths decide
     * where the master reads each field.
     */
    private fun configPacket(): ByteArray {
        var p = b4(peerId)                      // CallID 4B
        p += padded(callsign, 8)                // CallSign 8B
        p += padded("433000000", 9)             // RXFreq 9B
        p += padded("433000000", 9)             // TXFreq 9B
        p += padded("01", 2)                    // Power 2B
        p += padded("02", 2)                    // ColorCode 2B
        p += padded("0000.000", 8)              // Latitude 8B
        p += padded("00000.00", 9)              // Longitude 9B
        p += padded("000", 3)                   // Height 3B
        p += padded("Android", 20)              // Location 20B
        p += padded("DMR-App", 19)              // Description 19B
        p += padded("4", 1)                     // Slots 1B
        p += padded("https://hotspot.example", 124)    // URL 124B
        p += padded("DMRApp-Kotlin", 40)        // SoftwareID 40B
        p += padded("20260610", 40)             // PackageID 40B
        return p
    }

    /**
     * Forces the next runOnce to resolve the host again; it is called only when login takes too
     * long.
     */
    private fun invalidateDns() {
        cachedAddr = null
        cachedHost = null
    }

    // ── Decodificación de paquetes DMRD ───────────────────────────────────

    private fun parseDmrd(data: ByteArray) {
        // Byte 15 holds the flags: bit 7 is the slot, bit 6 the call type, bits 5-4 the frame type
        // and bits 3-0 dvseq. For example, 0x91 gives slot 2, group, frame type 1 and dvseq 1.
        val bits = data[15].toInt()
        val frameType = ((bits and 0x30) shr 4)
        // Offsets: seq at 4, source 5-7, destination 8-10, peer 11-14, stream 16-19, and a 33-byte
        // burst at 20-52, so the caller must pass at least 53 bytes.
        val info = DmrdInfo(
            seq = data[4].toInt() and 0xFF,
            rfSrc = i3(data, 5),
            dst = i3(data, 8),
            peer = i4(data, 11),
            slot = if ((bits and 0x80) != 0) 2 else 1,
            callType = if ((bits and 0x40) != 0) "unit" else "group",
            frameType = frameType,
            dvseq = bits and 0x0F,
            streamId = i4(data, 16),
            burst = data.copyOfRange(20, 53)
        )
        onDmrd(info)
        talkerAlias(info)
    }

    data class DmrdInfo(
        val seq: Int, val rfSrc: Int, val dst: Int, val peer: Int,
        val slot: Int, val callType: String, val frameType: Int,
        val dvseq: Int, val streamId: Int, val burst: ByteArray
    )

    // ── Resolución DNS con binding a red registrada ───────────────────────

    private fun resolveHost(): InetAddress {
        /**
         * The cache is read once into a local because another thread may clear it at the same
         * time.
         */
        val cached = cachedAddr
        if (cached != null && cachedHost == host) return cached
        val addr = try {
            var resolved: InetAddress? = null
            // Resolves through the bound network when there is one; a null result or an exception
            // falls back to the default resolver, and a failure there goes up to runOnce's catch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                resolved = network?.getByName(host)
            }
            resolved ?: InetAddress.getByName(host)
        } catch (e: Exception) {
            InetAddress.getByName(host)
        }
        cachedAddr = addr
        cachedHost = host
        return addr
    }

    /**
     * Silently skips sending until both the socket and the address exist; send errors are logged
     * only while running, so the close done by stop stays quiet.
     */
    private fun sendCmd(cmd: ByteArray, payload: ByteArray) {
        val s = socket ?: return
        val addr = masterAddr ?: return
        val pkt = cmd + payload
        try {
            s.send(DatagramPacket(pkt, pkt.size, addr, port))
        } catch (e: Exception) {
            if (running) onLog("tx cmd: ${e.message}")
        }
    }

    // ── Login + loop principal ────────────────────────────────────────────

    override fun runOnce() {
        running = true
        connectedFlag = false
        try {
            masterAddr = resolveHost()
            val s = DatagramSocket()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    network?.bindSocket(s)
                } catch (e: Exception) {
                    onLog("bind red: ${e.message}")
                }
            }
            // The 1 s timeout makes the loop check its timers and the running flag at least once a
            // second even when nothing arrives.
            s.soTimeout = 1000
            socket = s
            onStatus("conectando…")

            // The states go RPTL, RPTK, RPTC, CONNECTED, and each RPTACK moves the handshake one
            // step forward.
            var state = "RPTL"
            val t0 = System.currentTimeMillis()
            var tLastping = 0L
            var lastRptl = t0
            var npong = 0
            sendCmd(RPTL, b4(peerId))
            var tLastpong = System.currentTimeMillis()
            val buf = ByteArray(2048)

            while (running) {
                val now = System.currentTimeMillis()

                if (state == "CONNECTED") {
                    if (now - tLastping > 5000) {
                        sendCmd(RPTPING, b4(peerId))
                        tLastping = now
                    }
                    if (now - tLastpong > 18000) {
                        onLog("sin pongs 18s -> reconectar")
                        break
                    }
                } else {
                    // The whole login must finish within 6 s of t0; the DNS cache is cleared in
                    // case the address has gone stale.
                    if (now - t0 > 6000) {
                        onLog("login >6s -> reconectar")
                        invalidateDns()
                        break
                    }
                    // Only RPTL is resent, once a second; RPTK and RPTC go out once and rely on
                    // the 6 s limit.
                    if (state == "RPTL" && now - lastRptl > 1000) {
                        sendCmd(RPTL, b4(peerId))
                        lastRptl = now
                    }
                }

                val pkt = DatagramPacket(buf, 2048)
                try {
                    s.receive(pkt)
                } catch (e: SocketTimeoutException) {
                    continue
                } catch (e: Exception) {
                    if (running) onLog("rx: ${e.message}")
                    break
                }

                // Copies just the received bytes, because buf is reused on every pass.
                val d = pkt.data.copyOf(pkt.length)
                // Any packet counts as liveness while connected, not only MSTPONG.
                if (state == "CONNECTED") tLastpong = now

                if (starts(d, RPTACK)) {
                    when (state) {
                        "RPTL" -> {
                            // Bytes 6-9 hold the salt, so a reply shorter than 10 bytes throws and
                            // ends the session through the fatal catch; RPTK is 4 + 4 + 32 = 40
                            // bytes.
                            val salt = d.copyOfRange(6, 10)        // RPTACK(6) + salt 4B
                            val key = sha256(salt + passphrase.toByteArray())
                            sendCmd(RPTK, b4(peerId) + key)
                            onLog("RPTACK salt=${salt.hex()} -> RPTK")
                            state = "RPTK"
                        }
                        "RPTK" -> {
                            sendCmd(RPTC, configPacket())
                            onLog("auth OK -> RPTC")
                            state = "RPTC"
                        }
                        "RPTC" -> {
                            // An RPTACK in RPTC means the master accepted the config.
                            connectedFlag = true
                            everConnectedFlag = true
                            AppState.connected = true
                            AppState.authRejected = false
                            onStatus("CONECTADO")
                            tLastpong = now
                            state = "CONNECTED"
                        }
                    }
                } else if (starts(d, MSTNAK)) {
                    // A NAK in any state ends the session, but only one in RPTK counts as an auth
                    // rejection.
                    if (state == "RPTK") {
                        authRejectedFlag = true
                    }
                    onLog("MSTNAK en $state")
                    onStatus("rechazado")
                    break
                } else if (starts(d, MSTPONG)) {
                    tLastpong = now
                    // Logs pongs 1, 13, 25 and so on, which is about once a minute at the 5 s ping
                    // rate.
                    npong++
                    if (npong % 12 == 1) onLog("pong #$npong")
                } else if (starts(d, DMRD)) {
                    // DMRD frames under 53 bytes are dropped, which keeps parseDmrd's offsets in
                    // bounds.
                    if (d.size >= 53) parseDmrd(d)
                }
            }
        } catch (e: Exception) {
            onLog("fatal: ${e.message}")
        } finally {
            // Runs on every way out of the loop, so the connected flags and the socket are always
            // cleared.
            connectedFlag = false
            AppState.connected = false
            try { socket?.close() } catch (_: Exception) {}
            socket = null
        }
    }

    // ── API pública ───────────────────────────────────────────────────────

    override fun sendDmrd(packet: ByteArray): Boolean {
        // Returns false when there is no live session or the send fails.
        val s = socket ?: return false
        val addr = masterAddr ?: return false
        return try {
            s.send(DatagramPacket(packet, packet.size, addr, port))
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Clearing running first keeps the errors caused by the close out of the log; closing the
     * socket makes receive throw, which breaks the loop.
     */
    override fun stop() {
        running = false
        // RPTCL efímero best-effort
        try {
            if (socket != null) sendCmd(RPTCL, b4(peerId))
        } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
    }

    /**
     * Alias en vivo desde el stream DMRD. Todo per-stream.
     */
    private fun talkerAlias(info: DmrdInfo) {
        // The alias is read only from frame types 0 and 1.
        if (info.frameType != 0 && info.frameType != 1) return   // solo tipos de trama 0 y 1
        // Only frames of the stream AppState is currently receiving are decoded.
        if (info.streamId != AppState.rxStream || !AppState.rxActive) return  // solo la escucha actual
        if (info.streamId != aliasStream) {
            aliasStream = info.streamId
            embLc.reset()
            alias.reset()
            AppState.rxAlias = ""
        }
        // Frame type 1 feeds position 0, and the other frames use their dvseq as the position.
        val fc = if (info.frameType == 1) 0 else info.dvseq
        // feed returns null until a complete embedded block has been gathered.
        val buf = embLc.feed(fc, info.burst) ?: return
        val name = alias.feed(buf)
        // AppState is updated only when the decoded name differs from the current one.
        if (name != null && name != AppState.rxAlias) AppState.gotRxAlias(name)
    }
}
