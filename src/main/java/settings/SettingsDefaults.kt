package settings

import app.collections.list.RowType
import app.collections.list.Separator
import app.movies.Country
import app.movies.DiscType
import app.movies.Language
import app.movies.SearchFilter
import app.movies.SortOption
import app.movies.SortOrder

/**
 * Default values of the settings: what a reader gets while a key has never been written. Callers
 * pass them as the default argument of a SharedPreferences read.
 */
object SettingsDefaults {

    @JvmField val instance: SettingsDefaults = this
    @JvmField val defaults: SettingsDefaults = this
    @JvmField val defaultSettings: SettingsDefaults = this

    /** The language used when the device language is not one the app knows. */
    @JvmField val language: app.movies.Language = app.movies.Language.ENGLISH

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

    /** Catalogue country and language while the user picked none. */
    val defaultCountry: Country get() = AppSettings.defaultCountry()
    @JvmName("defaultCountryOf")
    fun getDefaultCountry(): Country = defaultCountry
    @JvmStatic val COUNTRY: Country get() = defaultCountry
    val country: Country get() = defaultCountry
    val locale: Country get() = defaultCountry
    @JvmName("languageOf")
    fun getLanguage(): Language = language

    /** Releases are listed for every disc type until one is picked. */
    @JvmField val TYPE_FILTER: DiscType = DiscType.UNDEFINED
    @JvmField val typeFilter: DiscType = TYPE_FILTER

    /** The persons list is sorted by name, A to Z. */
    @JvmField val sortOrder: person.list.PersonListFragment.SortOrder = person.list.PersonListFragment.SortOrder.NAME_ASCENDING

    /** Releases and trailers are listed with small rows until the user switches. */
    @JvmField val posterLayout: app.releases.ReleaseListFragment.ListViewType = app.releases.ReleaseListFragment.ListViewType.SMALL
    @JvmField val defaultListViewType: trailers.TrailersListFragment.ListViewType = trailers.TrailersListFragment.ListViewType.SMALL
    @JvmName("defaultListViewTypeOf")
    fun getDefaultListViewType(): trailers.TrailersListFragment.ListViewType = defaultListViewType

    /** Person list filters: any role, any kind of title. */
    @JvmField val firstSortOrder: SearchFilter.PersonRole = SearchFilter.PersonRole.ANY
    @JvmField val secondSortOrder: SearchFilter.MediaKind = SearchFilter.MediaKind.ANY

    /** A friend's collection opens sorted by title, ascending. */
    fun getDefaultSortOrder(): SortOrder = SortOrder.ASCENDING
    fun getWidgetLayout(): SortOption = SortOption.TITLE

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

    /** Defaults of the list rows (BoxSetsPreferenceKey.*Row1/Row2): what each row of an item shows. */
    /** Defaults of the rows of the connected items (discs and movies of a box set). */
    @JvmField val collectionNumberKey: RowType = RowType.COLLECTION_NUMBER
    @JvmField val groupKeyAlt: RowType = RowType.GROUP
    @JvmField val yearKey: RowType = RowType.PRODUCTION_YEAR
    @JvmField val genresKey: RowType = RowType.GENRES
    @JvmField val titleKey: RowType = RowType.COLLECTION_NUMBER
    @JvmField val watchKey: RowType = RowType.WATCHED
    @JvmField val releaseDateKey: RowType = RowType.RELEASE_DATE
    @JvmField val ratingKey: RowType = RowType.PARENTAL_RATING
    @JvmField val discUpperRow1Key: RowType = RowType.COLLECTION_NUMBER
    @JvmField val discUpperRow2Key: RowType = RowType.GROUP
    @JvmField val discLowerRow1Key: RowType = RowType.PRODUCTION_YEAR
    @JvmField val discLowerRow2Key: RowType = RowType.MEDIA_TYPE
    @JvmField val movieUpperRow1Key: RowType = RowType.COLLECTION_NUMBER
    @JvmField val movieUpperRow2Key: RowType = RowType.WATCHED
    @JvmField val movieLowerRow1Key: RowType = RowType.RELEASE_DATE
    @JvmField val movieLowerRow2Key: RowType = RowType.PARENTAL_RATING
    @JvmField val serieUpperRow1Key: RowType = RowType.GROUP
    @JvmField val serieUpperRow2Key: RowType = RowType.NONE
    @JvmField val serieLowerRow1Key: RowType = RowType.GENRES
    @JvmField val serieLowerRow2Key: RowType = RowType.RUNNING_TIME
    @JvmField val movieCollectionsUpperRow1Key: RowType = RowType.COLLECTION_NUMBER
    @JvmField val movieCollectionsUpperRow2Key: RowType = RowType.NONE
    @JvmField val movieCollectionsLowerRow1Key: RowType = RowType.ADDED_DATE
    @JvmField val movieCollectionsLowerRow2Key: RowType = RowType.NONE
}
