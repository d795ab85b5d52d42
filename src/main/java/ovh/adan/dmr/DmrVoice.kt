package ovh.adan.dmr

object DmrVoice {
    fun extractAmbeFrames(burst: ByteArray): Array<ByteArray> = throw UnsupportedOperationException("pending:codec")
    fun ambe27ToBits(ambe: ByteArray): ByteArray = throw UnsupportedOperationException("pending:codec")
    class VBurst(val frameType: Int, val dtypeVseq: Int, val burst: ByteArray)
    class VoiceStream(dst: Int, src: Int, priv: Boolean) {
        val header: VBurst get() = throw UnsupportedOperationException("pending:codec")
        val terminator: VBurst get() = throw UnsupportedOperationException("pending:codec")
        fun voice(pos: Int, bits: ByteArray): VBurst = throw UnsupportedOperationException("pending:codec")
    }
}
