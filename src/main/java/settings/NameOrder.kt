package settings

/** How person names are shown and sorted. */
enum class NameOrder { LAST_FIRST, FIRST_LAST }
