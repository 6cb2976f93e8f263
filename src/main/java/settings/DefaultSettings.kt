package settings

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
}
