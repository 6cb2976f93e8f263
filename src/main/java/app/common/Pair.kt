package app.common

import java.io.Serializable

/**
 * Covariant, so a Pair<Int, String> can stand in for a Pair<Any, Any>.
 */
public data class Pair<out A, out B>(
    public val first: A,
    public val second: B
) : Serializable {

    /**
     * Returns string representation of the [Pair] including its [first] and [second] values.
     */
    public override fun toString(): String = "($first, $second)"
}
