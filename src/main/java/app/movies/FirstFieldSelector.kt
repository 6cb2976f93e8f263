/*
 * Reads a Triple's first component as a CharSequence; any other value makes the cast throw.
 */
package app.movies

internal object FirstFieldSelector : (Triple<*, *, *>) -> CharSequence {
	override fun invoke(it: Triple<*, *, *>): CharSequence {
		return it.first as CharSequence
	}
}
