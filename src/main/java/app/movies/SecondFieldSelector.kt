/*
 * Reads a Triple's second component as a CharSequence; any other value makes the cast throw.
 */
package app.movies

internal object SecondFieldSelector : (Triple<*, *, *>) -> CharSequence {
	override fun invoke(it: Triple<*, *, *>): CharSequence {
		return it.second as CharSequence
	}
}
