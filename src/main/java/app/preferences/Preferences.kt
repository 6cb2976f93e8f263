package app.preferences

import app.database.ListState
import java.io.Serializable

/**
 * Preference values that the collection screen hands on to the item database.
 */
class Preferences {
    /**
     * Asks for the collection of one kind to be loaded again with the current settings (sort,
     * groups, filter). Default settings mark a load made before any collection settings were
     * saved.
     */
    class CollectionFilter(val collectionKind: ListState.CollectionKind) : Serializable {
        private var defaultSettings = false

        fun setDefaultSettings(defaultSettings: Boolean) {
            this.defaultSettings = defaultSettings
        }

        fun isDefaultSettings(): Boolean = defaultSettings
    }
}
