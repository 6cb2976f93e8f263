/*
 * Serializable data class pairing a sort value with a studio name.
 */
package app.movies

import java.io.Serializable

data class Studio(
        var sort: Int = -1,
        var name: String? = null): Serializable
