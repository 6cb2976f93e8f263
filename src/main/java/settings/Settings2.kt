package settings

import app.collections.list.Separator

/**
 * Default values of the settings: what a reader gets while a key has never been written. Callers
 * pass them as the default argument of a SharedPreferences read.
 */
object Settings2 {

    @JvmField val instance: Settings2 = this
    @JvmField val defaults: Settings2 = this
    @JvmField val defaultSettings: Settings2 = this

    /** The language used when the device language is not one the app knows. */
    @JvmField val language: app.movies.Language = app.movies.Language.ENGLISH

    /** The country used when neither the item nor the settings name one. */
    @JvmField val locale: app.movies.Country = app.movies.Country.UNITED_STATES

    /** Default of OneTimeFlag.FIRST_SYNC_PERFORMED: no sync has run yet. */
    fun isLegacyMode(): Boolean = false
    fun firstSyncPerformed(): Boolean = isLegacyMode()

    /** Default of SettingKey.SHOW_ACTIVE_FILTER_HINT: the hint shows until dismissed. */
    fun isTitleVisible(): Boolean = true
    fun showActiveFilterHint(): Boolean = isTitleVisible()

    /** Default of SettingKey.CollectionIsFilteredHintWasDismissed. */
    fun isOfflineMode(): Boolean = false

    /** Default shake threshold (gravity change), the slider's middle. */
    fun getScaleFactor(): Float = 2.0f

    /** Default of BoxSetsPreferenceKey.PersonsLimit: persons loaded per title. */
    const val pageSize: Int = 10

    /** Default of SettingKey.IsParentalControlsEnabled. */
    const val isPremium: Boolean = false

    fun defaultShowAddItemIntroduceMessage(): Boolean = true

    const val showCompletenessDefault: Boolean = true

    fun traktConnectedDefault(): Boolean = false

    /** Defaults of the list row separators (BoxSetsPreferenceKey.*RowSeparator). */
    @JvmField val noneGroupsFilter: Separator = Separator.NONE
    @JvmField val defaultGroupsKey: Separator = Separator.COMMA
    @JvmField val movieItemUpperRowSeparator: Separator = Separator.NONE
    @JvmField val movieUpperRowSeparator: Separator = movieItemUpperRowSeparator
    @JvmField val sortKey: Separator = Separator.COMMA
    @JvmField val movieLowerRowSeparator: Separator = sortKey
    @JvmField val yearGroupsFilter: Separator = Separator.NONE
    @JvmField val tertiaryGroupsFilter: Separator = Separator.COMMA
    @JvmField val defaultGroupsView: Separator = Separator.NONE
    @JvmField val defaultGroupsFilter: Separator = Separator.COMMA
}
