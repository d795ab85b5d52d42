/*
 * Checks DmrVoice's bursts against its own decoding and against bursts captured on air. For header
 * and terminator bursts, fullLc de-interleaves the BPTC(196,96) payload back to the 9-byte LC, and
 * rsOk checks the masked RS(12,9) parity. Voice bursts are checked by extracting their three AMBE
 * frames again. EmbeddedLc is fed bursts A-F with their frame counter, and the LC must appear only
 * after burst E.
 */
package ovh.adan.dmr

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class DmrVoiceTest {
    /**
     * 24-bit destination and source. lc() spells out the same bytes at positions 3-5 and 6-8.
     */
    private val dst = 0x21A4F3
    private val src = 0x3107C5

    /**
     * Expected LC: byte 0 is 3 for a private call and 0 for a group call, bytes 1-2 are zero, then
     * dst and src.
     */
    private fun lc(priv: Boolean) = byteArrayOf(if (priv) 3 else 0, 0, 0, 0x21, 0xA4.toByte(), 0xF3.toByte(), 0x31, 0x07, 0xC5.toByte())

    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    private fun flip(b: ByteArray, i: Int) {
        // Bit i counts from the most significant bit of byte i / 8.
        b[i / 8] = (b[i / 8].toInt() xor (0x80 shr (i % 8))).toByte()
    }

    // los 96 bits de datos (LC + RS) de una ráfaga BPTC(196,96), desentrelazados
    private fun fullLc(b: ByteArray): ByteArray {
        val out = ByteArray(12)
        for (i in 0 until 96) {
            // The data bit goes to position 1 + row * 15 + column, with row (i + 3) / 11 and
            // column (i + 3) % 11, then is interleaved by * 181 % 196. For example, i = 0 gives 4
            // * 181 % 196 = 724 % 196 = 136.
            val t = (1 + (i + 3) / 11 * 15 + (i + 3) % 11) * 181 % 196
            // Positions from 98 up move past the 68 middle bits, so 136 becomes burst bit 204.
            if (DmrVoice.bit(b, if (t < 98) t else t + 68) == 1) DmrVoice.set(out, i)
        }
        return out
    }

    /**
     * Recomputes RS(12,9) over the first 9 bytes and compares each parity byte, XORed with mask,
     * to bytes 9-11.
     */
    private fun rsOk(l: ByteArray, mask: Int) =
        DmrVoice.rs129(l.copyOf(9)).indices.all { (DmrVoice.rs129(l.copyOf(9))[it] xor mask) == (l[9 + it].toInt() and 0xff) }

    @Test fun headerAndTerminatorCarryTheCall() {
        for (priv in listOf(false, true)) {
            val v = DmrVoice.VoiceStream(dst, src, priv)
            // The header uses mask 0x96 and the terminator 0x99.
            for ((b, mask) in listOf(v.header to 0x96, v.terminator to 0x99)) {
                assertEquals(2, b.frameType)
                // Bits 102-105, read most significant first, must equal dtypeVseq.
                assertEquals(b.dtypeVseq, (102 until 106).fold(0) { a, i -> (a shl 1) or DmrVoice.bit(b.burst, i) })   // data type del slot type
                val l = fullLc(b.burst)
                assertArrayEquals(lc(priv), l.copyOf(9))
                assertTrue(rsOk(l, mask))
                // cualquier bit volcado deja el LC intacto o lo delata el RS(12,9)
                for (i in (0 until 98) + (166 until 264)) {
                    val bad = b.burst.copyOf().also { flip(it, i) }
                    val lb = fullLc(bad)
                    assertTrue(lb.contentEquals(l) || !rsOk(lb, mask))
                }
            }
            // Data type 1 for the header and 2 for the terminator.
            assertEquals(listOf(1, 2), listOf(v.header.dtypeVseq, v.terminator.dtypeVseq))
        }
    }

    @Test fun headerMatchesCapturedBurst() {
        // cabecera de voz capturada en el aire (LC 00 10 20 00 0c 30 2f 9b e5, CC 1)
        val real = hex("2b6004101f842dd00df07d41046dff57d75df5de30152e2070b20f803f88c695e2")
        val mine = DmrVoice.lcBurst(hex("001020000c302f9be5"), 1, 0x96)
        // Only the payload bits are compared. The middle span is checked through its slot type
        // below.
        for (i in (0 until 98) + (166 until 264)) assertEquals("bit $i", DmrVoice.bit(real, i), DmrVoice.bit(mine, i))
        val st = ((98 until 108) + (156 until 166)).fold(0) { a, i -> (a shl 1) or DmrVoice.bit(real, i) }
        // The 20 slot-type bits, read in two 10-bit halves at 98-107 and 156-165, must equal
        // DmrVoice.code's output for these arguments.
        assertEquals(st, DmrVoice.code(0x11, 8, 0xC75, 11, true))   // slot type Golay(20,8)
    }

    @Test fun extractAmbeFramesInvertsVoiceBursts() {
        val v = DmrVoice.VoiceStream(dst, src, false)
        for (pos in 0 until 12) {
            val ambe = Random(pos).nextBytes(27)
            val b = v.voice(pos, DmrVoice.ambe27ToBits(ambe))
            // Frame type 1 marks bursts 0 and 6, the first of each six-burst superframe. dtypeVseq
            // counts 0 to 5 within the superframe.
            assertEquals(if (pos % 6 == 0) 1 else 0, b.frameType)
            assertEquals(pos % 6, b.dtypeVseq)
            val f = DmrVoice.extractAmbeFrames(b.burst)
            // The three extracted frames, joined, give back the 27 input bytes.
            assertArrayEquals(ambe, f[0] + f[1] + f[2])
        }
    }

    @Test fun embeddedLcComesAfterBurstE() {
        val v = DmrVoice.VoiceStream(dst, src, true)
        // Bursts A-F of one private-call superframe, built from random voice data.
        val bursts = (0 until 6).map { v.voice(it, Random(it).nextBytes(27)).burst }
        val e = EmbeddedLc()
        // The frame counter fc runs 0 to 5 for A to F.
        val out = bursts.mapIndexed { fc, b -> e.feed(fc, b) }
        assertArrayEquals(lc(true), out[4])
        assertTrue(out.filterIndexed { i, _ -> i != 4 }.all { it == null })
        // C dañado: un bit se corrige; dos en la misma fila (fila 0, columnas 4 y 5) no
        fun withC(vararg bad: Int): ByteArray? {
            // Bit 116 + k of a burst is bit k of its 32 embedded bits.
            val c = bursts[2].copyOf().also { b -> bad.forEach { flip(b, 116 + it) } }
            return listOf(bursts[0], bursts[1], c, bursts[3], bursts[4]).mapIndexed { fc, b -> e.feed(fc, b) }.last()
        }
        assertArrayEquals(lc(true), withC(3))
        assertNull(withC(0, 8))
        // reset() o una nueva A descartan los fragmentos anteriores
        for (restart in listOf({ e.reset() }, { e.feed(0, bursts[0]) })) {
            // Feeds B-D and then restarts. E alone must then give null, because the earlier
            // fragments are gone.
            for (fc in 1..3) e.feed(fc, bursts[fc])
            restart()
            assertNull(e.feed(4, bursts[4]))
        }
    }

    @Test fun embeddedLcDecodesCapturedFragments() {
        // LC embebido capturado (B..E seguidos): grupo 2149, origen 2145016
        val raw = hex("0a00030a170a06050c11220005223f3a")
        val e = EmbeddedLc()
        val out = (1..4).map { fc ->
            val b = ByteArray(33)
            // raw holds four 32-bit fragments back to back. Fragment fc - 1 is copied into bits
            // 116-147 of an otherwise empty burst.
            for (i in 0 until 32) if (DmrVoice.bit(raw, (fc - 1) * 32 + i) == 1) DmrVoice.set(b, 116 + i)
            e.feed(fc, b)
        }
        // As in the synthetic test, the LC comes out of the fourth feed, fc = 4.
        assertArrayEquals(hex("00000000086520baf8"), out[3])
    }
}
