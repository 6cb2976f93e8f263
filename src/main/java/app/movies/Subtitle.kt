/*
 * Holds a serializable subtitle entry (sort order, kind and language), whose constructor defaults
 * mark an unset entry.
 */
package app.movies

import dk.alvelor.mymovies4forandroidfree.R
import java.io.Serializable

data class Subtitle(var sort: Int = -1, var kind: SubtitleKind = SubtitleKind.UNDEFINED, var language: Language = Language.UNDEFINED) : Serializable {
    enum class SubtitleKind constructor(val label: String, val labelRes: Int) {
        UNDEFINED("", R.string.subtitle),
        OTHER("Other", R.string.Other),
        LANGUAGE("Language", R.string.empty_string);

        companion object
    }

    val kindValue: SubtitleKind
        get() = kind

    val languageValue: Language
        get() = language

    /**
     * Data-class equality against a fresh default instance, so this is true only when sort is -1
     * and both kind and language are UNDEFINED.
     */
    fun isDefault(): Boolean = this == Subtitle()
}
