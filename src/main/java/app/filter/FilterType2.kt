package app.filter

/**
 * The kind of a CollectionFilter: a saved user filter, the one-off quick filter, or no filter.
 */
enum class FilterType2 {
    USER_FILTER,
    NO_FILTER,
    QUICK_FILTER
}
