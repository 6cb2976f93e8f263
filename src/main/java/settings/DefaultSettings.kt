/*
 * Each getter returns one SettingsDefaults field, read on every call, except
 * getDefaultSortDirection, which returns a constant. Nothing here holds state, so a default
 * changed in SettingsDefaults shows up in these getters at once. A getter's name does not say
 * which field it reads; the field named on its right-hand side decides the value.
 */
package settings

import app.collections.list.RowType
import app.collections.list.Separator
import app.movies.SortOrder

/**
 * The list row defaults of SettingsDefaults under the getter names the collection adapter uses, and the
 * sort direction that replaces an undefined one.
 */
object DefaultSettings {
    /**
     * Reads showCompletenessDefault, a const that is true.
     */
    fun isSearchEnabled(): Boolean = SettingsDefaults.showCompletenessDefault
    /**
     * A constant that SettingsDefaults does not hold.
     */
    fun getDefaultSortDirection(): SortOrder = SortOrder.ASCENDING

    fun getNoneGroupsFilter(): Separator = SettingsDefaults.noneGroupsFilter
    fun getDefaultGroupsKey(): Separator = SettingsDefaults.defaultGroupsKey
    /**
     * movieUpperRowSeparator is an alias of movieItemUpperRowSeparator, so this gives NONE.
     */
    fun getMovieUpperRowSeparator(): Separator = SettingsDefaults.movieUpperRowSeparator
    /**
     * Reads movieLowerRowSeparator, which is an alias of sortKey, so this gives COMMA.
     */
    fun getSortKey(): Separator = SettingsDefaults.movieLowerRowSeparator
    fun getYearGroupsFilter(): Separator = SettingsDefaults.yearGroupsFilter
    fun getTertiaryGroupsFilter(): Separator = SettingsDefaults.tertiaryGroupsFilter
    fun getDefaultGroupsView(): Separator = SettingsDefaults.defaultGroupsView
    fun getDefaultGroupsFilter(): Separator = SettingsDefaults.defaultGroupsFilter

    /**
     * The RowType getters read the disc, movie, serie and movieCollections fields, in that order.
     * Each group goes upper row 1, upper row 2, lower row 1, lower row 2. For example,
     * getPosterSizeKey gives movieCollectionsUpperRow1Key, which is COLLECTION_NUMBER.
     */
    fun getCollectionNumberKey(): RowType = SettingsDefaults.discUpperRow1Key
    fun getGroupKeyAlt(): RowType = SettingsDefaults.discUpperRow2Key
    fun getYearKey(): RowType = SettingsDefaults.discLowerRow1Key
    fun getCollectionKey(): RowType = SettingsDefaults.discLowerRow2Key
    fun getTitleKey(): RowType = SettingsDefaults.movieUpperRow1Key
    fun getWatchKey(): RowType = SettingsDefaults.movieUpperRow2Key
    fun getReleaseDateKey(): RowType = SettingsDefaults.movieLowerRow1Key
    fun getRatingKey(): RowType = SettingsDefaults.movieLowerRow2Key
    fun getGroupKey(): RowType = SettingsDefaults.serieUpperRow1Key
    fun getSerieUpperRow2Key(): RowType = SettingsDefaults.serieUpperRow2Key
    fun getPrimaryFilterKey(): RowType = SettingsDefaults.serieLowerRow1Key
    fun getSecondaryFilterKey(): RowType = SettingsDefaults.serieLowerRow2Key
    fun getPosterSizeKey(): RowType = SettingsDefaults.movieCollectionsUpperRow1Key
    fun getMovieCollectionsUpperRow2Key(): RowType = SettingsDefaults.movieCollectionsUpperRow2Key
    fun getFilterMode(): RowType = SettingsDefaults.movieCollectionsLowerRow1Key
    /**
     * movieCollectionsLowerRow2Key is NONE, so this row shows nothing by default.
     */
    fun getSecondaryViewKey(): RowType = SettingsDefaults.movieCollectionsLowerRow2Key
}
