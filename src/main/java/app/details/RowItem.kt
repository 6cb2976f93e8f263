package app.details

/**
 * A holder of one details row. A holder names its kind through either property.
 */
interface RowItem {
    val type: RowViewType
        get() = viewType
    val viewType: RowViewType
        get() = type
}
