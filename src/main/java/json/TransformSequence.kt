/*
 * Lazily applies transformer to each source element as next() is called, while hasNext() passes
 * straight through.
 */
package json

class TransformSequence(private val sequence: SequenceSource, private val transformer: (Any?) -> Any?): SequenceSource {
    override fun iterator(): Iterator<Any?> {
        return object: Iterator<Any?> {
            private val iterator = sequence.iterator()

            override fun hasNext(): Boolean {
                return iterator.hasNext()
            }

            override fun next(): Any? {
                // Runs the transformer on every next() call, with no caching.
                return transformer(iterator.next())
            }
        }
    }
}
