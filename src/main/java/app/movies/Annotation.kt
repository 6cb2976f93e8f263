/*
 * Holds one item's position, description and done/starred flags, copied field by field by
 * copyFrom; a position of -1 means none is set.
 */
package app.movies

import java.io.Serializable

class Annotation : Serializable {
    var position: Int = -1
    var description: String? = null
    var done = false
    var starred = false

    fun copyFrom(item: Annotation) {
        position = item.position
        description = item.description
        done = item.done
        starred = item.starred
    }

    fun hasPosition(): Boolean {
        return position != -1
    }

    /**
     * Resets position, description and starred; done keeps its value.
     */
    fun clear() {
        position = -1
        description = null
        starred = false
    }
}
