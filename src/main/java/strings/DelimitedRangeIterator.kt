/*
 * Splits input.text into the index ranges between the delimiter matches that input.nextMatch
 * reports, producing them lazily through findNextRange, which hasNext and next share.
 */
package strings

class DelimitedRangeIterator(
    private val input: RangeInput
) : Iterator<IntRange> {

    // -1: hay que buscar, 0: terminado, 1: hay un rango listo
    private var nextState: Int = -1
    private var nextRange: IntRange? = null
    private var currentStartIndex: Int = 0.coerceIn(0, input.text.length)
    private var nextSearchIndex: Int = currentStartIndex
    private var counter: Int = 0

    override fun hasNext(): Boolean {
        if (nextState == -1) {
            findNextRange()
        }

        return nextState == 1
    }

    override fun next(): IntRange {
        if (nextState == -1) {
            findNextRange()
        }

        if (nextState == 0) {
            throw NoSuchElementException()
        } else {
            val r = nextRange!!
            nextRange = null
            nextState = -1
            return r
        }
    }

    private fun findNextRange() {
        // Set to -1 once the last range is produced, so the following call ends the iteration.
        if (nextSearchIndex < 0) {
            nextState = 0
            nextRange = null
        } else {
            // Con el límite alcanzado o pasado el final, el resto del texto es el último rango.
            if (input.limit > 0 && ++counter >= input.limit || nextSearchIndex > input.text.length) {
                nextRange = IntRange(currentStartIndex, input.text.lastIndex)
                nextSearchIndex = -1
            } else {
                val match = input.nextMatch.invoke(input.text, nextSearchIndex)

                if (match == null) {
                    nextRange = IntRange(currentStartIndex, input.text.lastIndex)
                    nextSearchIndex = -1
                } else {
                    val index = match.first
                    val length = match.second
                    // For text "a,b" and a match (1, 1), this gives 0..0, and the next range
                    // starts at 2.
                    nextRange = IntRange(currentStartIndex, index - 1)

                    currentStartIndex = index + length
                    // A zero-length match would be found again at the same index, so the search
                    // moves one past it while the next range still starts there.
                    nextSearchIndex = currentStartIndex + (if (length == 0) 1 else 0)
                }
            }

            nextState = 1
        }
    }
}
