package app.details.fields

import app.details.RowViewType

/**
 * One row of the item details list; rowType picks its holder.
 */
abstract class BaseRow {
    abstract val rowType: RowViewType
}
