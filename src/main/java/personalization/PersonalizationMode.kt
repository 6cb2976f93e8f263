/*
 * Maps stored integer codes 0 to 2 onto personalization modes, each carrying a label string.
 */
package personalization

enum class PersonalizationMode(val value: kotlin.Int, val label: String) {
    DISABLED(0, "PersonalizationDisabled"),
    GROUP_ONLY(1, "PersonalizationGroupOnly"),
    ENABLED(2, "PersonalizationEnabled");


    companion object {

        /**
         * Searches the three modes in order; for example, 5 or -1 matches none and falls through.
         */
        fun fromValue(value: kotlin.Int): PersonalizationMode {
            for (mode in PersonalizationMode.values()) {
                if (mode.value == value) {
                    return mode
                }
            }
            // value outside range -> return default value
            return PersonalizationMode.GROUP_ONLY
        }
    }
}
