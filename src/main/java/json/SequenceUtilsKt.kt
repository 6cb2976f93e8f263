/*
 * Adapts an iterator into a SequenceSource wrapped by ConstrainedSequence.
 */
package json

fun SequenceSource.constrainOnce(): SequenceSource {
	// Avoids wrapping an already constrained sequence twice.
	return if (this is ConstrainedSequence) this else ConstrainedSequence(this)
}

fun Iterator<Any?>.asSequence(): SequenceSource {
	return object: SequenceSource {
		override fun iterator(): Iterator<Any?> {
			// Each call returns the same receiver iterator.
			return this@asSequence
		}
	}.constrainOnce()
}
