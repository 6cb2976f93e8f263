package settings

import app.collections.list.RowType
import app.collections.list.Separator
import app.movies.SortOrder

/**
 * The list row defaults of Settings2 under the getter names the collection adapter uses, and the
 * sort direction that replaces an undefined one.
 */
object DefaultSettings {
    fun isSearchEnabled(): Boolean = Settings2.showCompletenessDefault
    fun getDefaultSortDirection(): SortOrder = SortOrder.ASCENDING

    fun getNoneGroupsFilter(): Separator = Settings2.noneGroupsFilter
    fun getDefaultGroupsKey(): Separator = Settings2.defaultGroupsKey
    fun getMovieUpperRowSeparator(): Separator = Settings2.movieUpperRowSeparator
    fun getSortKey(): Separator = Settings2.movieLowerRowSeparator
    fun getYearGroupsFilter(): Separator = Settings2.yearGroupsFilter
    fun getTertiaryGroupsFilter(): Separator = Settings2.tertiaryGroupsFilter
    fun getDefaultGroupsView(): Separator = Settings2.defaultGroupsView
    fun getDefaultGroupsFilter(): Separator = Settings2.defaultGroupsFilter

    fun getCollectionNumberKey(): RowType = Settings2.discUpperRow1Key
    fun getGroupKeyAlt(): RowType = Settings2.discUpperRow2Key
    fun getYearKey(): RowType = Settings2.discLowerRow1Key
    fun getCollectionKey(): RowType = Settings2.discLowerRow2Key
    fun getTitleKey(): RowType = Settings2.movieUpperRow1Key
    fun getWatchKey(): RowType = Settings2.movieUpperRow2Key
    fun getReleaseDateKey(): RowType = Settings2.movieLowerRow1Key
    fun getRatingKey(): RowType = Settings2.movieLowerRow2Key
    fun getGroupKey(): RowType = Settings2.serieUpperRow1Key
    fun getSerieUpperRow2Key(): RowType = Settings2.serieUpperRow2Key
    fun getPrimaryFilterKey(): RowType = Settings2.serieLowerRow1Key
    fun getSecondaryFilterKey(): RowType = Settings2.serieLowerRow2Key
    fun getPosterSizeKey(): RowType = Settings2.movieCollectionsUpperRow1Key
    fun getMovieCollectionsUpperRow2Key(): RowType = Settings2.movieCollectionsUpperRow2Key
    fun getFilterMode(): RowType = Settings2.movieCollectionsLowerRow1Key
    fun getSecondaryViewKey(): RowType = Settings2.movieCollectionsLowerRow2Key
}
