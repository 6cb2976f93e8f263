package app.details

/**
 * The kind of a row on the item details page; each kind has its own holder and layout.
 */
enum class RowViewType {
    UNDEFINED, TOP, FOOTER, BUTTON, COMMENTS, COVERS_FLOW, TAGS_FLOW, DOUBLE_LINE_DETAILS, SINGLE_LINE_DETAILS,
    SINGLE_LINE_DETAILS_NOT_CONFIGURABLE, MULTILINE_TEXT, PART_OF_CONTAINER, PERSONAL_RATING, REVIEWS, SECTION_TITLE,
    ITEM_COLLECTION
}
