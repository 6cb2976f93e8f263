/*
 * Maps a stored separator setting to its constant by exact value match, returning NONE for unknown
 * input; spacing is the padded form, one space for NONE.
 */
package app.collections.list

enum class Separator(val value: String, val spacing: String) {
    NONE("none", " "),
    COMMA(",", ", "),
    MINUS("-", " - ");

    /** The stored form of this choice in the settings. */
    val settingsValue: String get() = value

    companion object {
        fun fromValue(valueStr: String): Separator {
            for (type in values()) {
                if (type.value == valueStr) {
                    return type
                }
            }
            return NONE
        }
    }
}
