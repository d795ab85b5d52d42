/*
 * Lazily yields a chain of values where the source's invocation gives the first and
 * SequenceOps.next applied to the previous value gives each later one, stopping at the first null.
 */
package sequences

import ovh.adan.dmr.RegexOrLiteSource
import strings.SequenceOps

class GeneratorIterator(private val generator: GeneratorSequence) : Iterator<Any> {
    private var nextValue: Any? = null

    // -2: sin empezar, -1: hay que calcular el siguiente, 0: terminado, 1: hay un valor listo
    private var stage: Int = -2

    private fun computeNext() {
        // Only the first computation calls the source, and stage -1 is set only after a non-null
        // value was returned, which the !! relies on.
        val next = if (stage == -2) (this.generator.source as RegexOrLiteSource).invoke() else SequenceOps.next.invoke(this.nextValue!!)

        this.nextValue = next
        this.stage = if (this.nextValue == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (this.stage < 0) {
            computeNext()
        }

        return this.stage == 1
    }

    override fun next(): Any {
        if (this.stage < 0) {
            computeNext()
        }

        if (this.stage == 0) {
            throw NoSuchElementException()
        } else {
            val result = this.nextValue!!
            // Marking -1 defers computing the following value until hasNext or next asks.
            this.stage = -1
            return result
        }
    }
}
