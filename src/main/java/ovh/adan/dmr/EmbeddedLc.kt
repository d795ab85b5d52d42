package ovh.adan.dmr

class EmbeddedLc {
    fun reset(): Unit = throw UnsupportedOperationException("pending:codec")
    fun feed(fc: Int, burst: ByteArray): ByteArray? = throw UnsupportedOperationException("pending:codec")
}
