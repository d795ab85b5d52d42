package ovh.adan.dmr

/**
 * Tramado de voz DMR (ETSI TS 102 361-1) entre las tramas AMBE de ODTP y las
 * ráfagas de 33 octetos de DMRD.
 *
 * Cabecera y terminador: LC completo + RS(12,9) enmascarado, BPTC(196,96),
 * slot type con Golay(20,8) y sync de datos. Supertrama de voz A..F: sync de
 * voz en A; EMB (QR(16,7)) y un fragmento del LC embebido en B..E; embebido
 * nulo en F.
 */
object DmrVoice {
    // sync de origen MS: ante el master el cliente hace de terminal/hotspot simplex
    private const val VOICE_SYNC = 0x7F7D5DD57DFDL
    private const val DATA_SYNC = 0xD5D7F77FD757L
    // el código de color que HbpClient anuncia en RPTC
    private const val CC = 2
    // LCSS de B..F: primer fragmento, continuación, continuación, último, único (nulo)
    private val LCSS = intArrayOf(1, 3, 3, 2, 0)

    // el campo estático Companion (con OdtpClient.Companion.f() Kotlin buscaría f en la clase anidada)
    private val ODTP: OdtpClient.Companion = OdtpClient.Companion

    class VBurst(val frameType: Int, val dtypeVseq: Int, val burst: ByteArray)

    class VoiceStream(dst: Int, src: Int, priv: Boolean) {
        // LC completo: FLCO (0x00 grupo, 0x03 privada), FID 0, opciones 0, destino, origen
        private val lc = byteArrayOf(
            if (priv) 3 else 0, 0, 0,
            (dst shr 16).toByte(), (dst shr 8).toByte(), dst.toByte(),
            (src shr 16).toByte(), (src shr 8).toByte(), src.toByte()
        )
        private val emb = EmbeddedLc.encode(lc)
        val header = VBurst(2, 1, lcBurst(lc, 1, 0x96))
        val terminator = VBurst(2, 2, lcBurst(lc, 2, 0x99))

        /** Ráfaga pos % 6 (A..F) con los 216 bits AMBE que da ambe27ToBits. */
        fun voice(pos: Int, bits: ByteArray): VBurst {
            val n = pos % 6
            val b = ODTP.burstFromAmbe(bits)
            if (n == 0) {
                put(b, 108, 48, VOICE_SYNC)
            } else {
                // EMB: CC, PI 0, LCSS + QR(16,7); en medio, 32 bits del LC embebido (F: ceros)
                val e = code((CC shl 3) or LCSS[n - 1], 7, 0x139, 8, true)
                put(b, 108, 8, (e shr 8).toLong())
                if (n < 5) for (i in 0 until 32) if (emb[(n - 1) * 32 + i] == 1) set(b, 116 + i)
                put(b, 148, 8, e.toLong())
            }
            return VBurst(if (n == 0) 1 else 0, n, b)
        }
    }

    /** Ráfaga de 33 octetos → 3 tramas AMBE de 72 bits (0-71, 72-107 + 156-191, 192-263). */
    fun extractAmbeFrames(burst: ByteArray): Array<ByteArray> = Array(3) { f ->
        val out = ByteArray(9)
        for (i in 0 until 72) {
            val j = f * 72 + i
            if (bit(burst, if (j < 108) j else j + 48) == 1) set(out, i)
        }
        out
    }

    /** 27 octetos ODTP (3 tramas de 72 bits) → los 216 bits, MSB primero, que coloca voice(). */
    fun ambe27ToBits(ambe: ByteArray): ByteArray = ambe.copyOf(27)

    // LC completo → ráfaga de datos (dt 1 cabecera, 2 terminador)
    internal fun lcBurst(lc: ByteArray, dt: Int, mask: Int): ByteArray {
        val p = rs129(lc)
        val info = lc + ByteArray(3) { (p[it] xor mask).toByte() }
        // m[0] = R(3); matriz 13x15 desde m[1]: filas 0..8 = R(2..0) + 96 bits + Hamming(15,11)
        val m = IntArray(196)
        for (i in 0 until 96) m[1 + (i + 3) / 11 * 15 + (i + 3) % 11] = bit(info, i)
        for (r in 0 until 9) unpack(m, 1 + r * 15, 15, code(word(m, 1 + r * 15, 11, 1), 11, 0x13, 4, false))
        // columnas: Hamming(13,9) en las filas 9..12
        for (c in 0 until 15) unpack(m, 1 + c, 13, code(word(m, 1 + c, 9, 15), 9, 0x13, 4, false), 15)
        val b = ByteArray(33)
        for (a in 0 until 196) if (m[a] == 1) {
            val t = a * 181 % 196
            set(b, if (t < 98) t else t + 68)
        }
        val st = code((CC shl 4) or dt, 8, 0xC75, 11, true)   // slot type, Golay(20,8)
        put(b, 98, 10, (st shr 10).toLong())
        put(b, 108, 48, DATA_SYNC)
        put(b, 156, 10, st.toLong())
        return b
    }

    // paridad RS(12,9) en GF(256), x^8+x^4+x^3+x^2+1; g(x) = (x+α)(x+α²)(x+α³) = x³+14x²+56x+64
    internal fun rs129(lc: ByteArray): IntArray {
        val p = IntArray(3)
        for (x in lc) {
            val f = (x.toInt() and 0xff) xor p[0]
            p[0] = p[1] xor mul(f, 14); p[1] = p[2] xor mul(f, 56); p[2] = mul(f, 64)
        }
        return p
    }

    private fun mul(a: Int, b: Int): Int {
        var x = a; var y = b; var r = 0
        while (y != 0) {
            if (y and 1 != 0) r = r xor x
            x = x shl 1; if (x > 0xff) x = x xor 0x11D
            y = y shr 1
        }
        return r
    }

    /**
     * Código sistemático: k bits de datos + resto de d·x^r entre g (que incluye x^r)
     * y, con par, un bit de paridad par. Golay(20,8), QR(16,7) y los Hamming de BPTC.
     */
    internal fun code(d: Int, k: Int, g: Int, r: Int, par: Boolean): Int {
        var v = d shl r
        for (i in k + r - 1 downTo r) if ((v shr i) and 1 == 1) v = v xor (g shl (i - r))
        val c = (d shl r) or v
        return if (par) (c shl 1) or (Integer.bitCount(c) and 1) else c
    }

    // n bits de a (paso step desde o) ↔ entero, MSB primero
    internal fun word(a: IntArray, o: Int, n: Int, step: Int = 1) =
        (0 until n).fold(0) { v, i -> (v shl 1) or a[o + i * step] }

    internal fun unpack(a: IntArray, o: Int, n: Int, w: Int, step: Int = 1) {
        for (i in 0 until n) a[o + i * step] = (w shr (n - 1 - i)) and 1
    }

    internal fun bit(a: ByteArray, i: Int) = (a[i / 8].toInt() shr (7 - i % 8)) and 1

    internal fun set(a: ByteArray, i: Int) {
        a[i / 8] = (a[i / 8].toInt() or (1 shl (7 - i % 8))).toByte()
    }

    private fun put(b: ByteArray, o: Int, n: Int, v: Long) {
        for (i in 0 until n) if ((v shr (n - 1 - i)) and 1L == 1L) set(b, o + i)
    }
}
