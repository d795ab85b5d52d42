package ovh.adan.dmr

/**
 * LC embebido de la supertrama de voz (ETSI TS 102 361-1): 72 bits de LC y
 * checksum de 5 bits en BPTC(128,72) (matriz 8x16, filas Hamming(16,11,4),
 * fila 7 de paridad por columnas), enviado por columnas en el centro de las
 * ráfagas B..E, 32 bits en cada una.
 */
class EmbeddedLc {
    private val raw = IntArray(128)   // en orden de envío
    private var got = 0               // fragmentos recibidos, bit 0 = B

    fun reset() {
        got = 0
    }

    /** fc 0 = ráfaga A (abre supertrama), 1..4 = B..E; tras E, el LC de 9 octetos o null. */
    fun feed(fc: Int, burst: ByteArray): ByteArray? {
        if (fc <= 1) got = 0
        if (fc !in 1..4) return null
        for (i in 0 until 32) raw[(fc - 1) * 32 + i] = DmrVoice.bit(burst, 116 + i)
        got = got or (1 shl (fc - 1))
        return if (fc == 4 && got == 15) decode(raw) else null
    }

    companion object {
        // las 77 posiciones de datos (11 primeras columnas de las filas 0..6):
        // LC fila a fila y el checksum, MSB primero, en la columna 10 de las filas 2..6
        private val CS = listOf(42, 58, 74, 90, 106)
        private val POS = (0 until 112).filter { it % 16 < 11 && it !in CS } + CS

        private fun cs(lc: ByteArray) = lc.sumOf { it.toInt() and 0xff } % 31

        /** LC de 9 octetos → 128 bits en orden de envío (B, C, D, E). */
        internal fun encode(lc: ByteArray): IntArray {
            val m = IntArray(128)
            val c = cs(lc)
            for (i in 0 until 77) m[POS[i]] = if (i < 72) DmrVoice.bit(lc, i) else (c shr (76 - i)) and 1
            for (r in 0 until 7) DmrVoice.unpack(m, r * 16, 16, DmrVoice.code(DmrVoice.word(m, r * 16, 11), 11, 0x13, 4, true))
            for (col in 0 until 16) m[112 + col] = Integer.bitCount(DmrVoice.word(m, col, 7, 16)) and 1
            return IntArray(128) { m[it % 8 * 16 + it / 8] }
        }

        private fun decode(t: IntArray): ByteArray? {
            val m = IntArray(128) { t[it % 16 * 8 + it / 16] }
            for (r in 0 until 7) {
                // Hamming(16,11,4): corrige un bit por fila; con dos, ninguna palabra válida a distancia 1
                val w = DmrVoice.word(m, r * 16, 16)
                val ok = (listOf(w) + (0 until 16).map { w xor (1 shl it) })
                    .firstOrNull { DmrVoice.code(it shr 5, 11, 0x13, 4, true) == it } ?: return null
                DmrVoice.unpack(m, r * 16, 16, ok)
            }
            for (col in 0 until 16) if (Integer.bitCount(DmrVoice.word(m, col, 8, 16)) and 1 != 0) return null
            val lc = ByteArray(9)
            for (i in 0 until 72) if (m[POS[i]] == 1) DmrVoice.set(lc, i)
            return if ((72 until 77).fold(0) { a, i -> (a shl 1) or m[POS[i]] } == cs(lc)) lc else null
        }
    }
}
