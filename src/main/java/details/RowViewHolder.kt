package details

/**
 * A view holder of the personal-data editor, which tells the kind of row it shows.
 */
interface RowViewHolder {
    val rowType: RowType
}
