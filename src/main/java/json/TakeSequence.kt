/*
 * Produces the elements of a source sequence after skipping its first count elements, and does the
 * skipping lazily inside each new iterator.
 */
package json

class TakeSequence(private val sequence: SequenceSource, private val count: Int): SequenceSource, CountedSequence {

    init {
        require(count >= 0) { "count must be non-negative, but was $count." }
    }

    override fun drop(n: Int): SequenceSource {
        val newCount = count + n
        // Successive drops merge into one skip; for example, count 3 then drop(2) skips 5. If the
        // sum overflows to negative, this sequence is wrapped instead.
        return if (newCount < 0) TakeSequence(this, n) else TakeSequence(sequence, newCount)
    }

    override fun iterator(): Iterator<Any?> {
        return object: Iterator<Any?> {
            private val iterator = sequence.iterator()
            /**
             * Each iterator keeps its own counter, so iterators skip independently.
             */
            private var remaining = count

            // Skips the first `count` elements of the source
            private fun dropRemaining() {
                while (remaining > 0 && iterator.hasNext()) {
                    iterator.next()
                    remaining--
                }
            }

            override fun hasNext(): Boolean {
                dropRemaining()
                return iterator.hasNext()
            }

            override fun next(): Any? {
                dropRemaining()
                return iterator.next()
            }
        }
    }
}
