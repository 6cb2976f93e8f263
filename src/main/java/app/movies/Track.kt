/*
 * Holds a track's numeric values, label and active flag, with numbers starting at -1, the label
 * empty and isActive false.
 */
package app.movies

import java.io.Serializable

class Track : Serializable {

    var index: Int = -1
    var offset: Int = -1
    var length: Int = -1
    var weight: Int = -1
    var priority: Int = -1
    var rank: Int = -1
    var label: String = ""
    var count: Int = -1
    var limit: Int = -1
    var isActive: Boolean = false

    /**
     * Every field is a primitive or an immutable string, so this field-by-field copy shares no
     * changeable state with the original.
     */
    fun copy(): Track {
        val copied = Track()

        copied.index = index
        copied.offset = offset
        copied.length = length
        copied.weight = weight
        copied.priority = priority
        copied.rank = rank
        copied.label = label
        copied.count = count
        copied.limit = limit
        copied.isActive = isActive

        return copied
    }

}
