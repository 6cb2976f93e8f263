package app.filter

/**
 * How a filter field is edited: free text, a single or multiple choice (optionally with a
 * "not specified" entry), or a range of numbers, values or dates.
 */
enum class FilterType {
    UNDEFINED,
    TEXT,
    ANY_AND_SINGLE_SELECT,
    ANY_AND_MULTI_SELECT,
    ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED,
    ANY_AND_INT_RANGE,
    ANY_AND_INT_RANGE_WITH_NOTSPECIFIED,
    ANY_AND_INT_VALUES_RANGE,
    ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED,
    ANY_AND_DATE_RANGE,
    ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED
}
