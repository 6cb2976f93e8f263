/*
 * Describes a button row in the details list that targets either one field or one whole section.
 */
package app.details.fields

import app.details.RowViewType
import app.itemdetails.ItemDetailsField as DetailField
import app.itemdetails.DetailsSection

class ButtonRow() : BaseRow() {

    override val rowType: RowViewType
        get() = RowViewType.BUTTON

    var section = DetailsSection.UNDEFINED
        private set
    var field = DetailField.UNDEFINED
        private set

    /**
     * Each secondary constructor sets one target and leaves the other UNDEFINED. The no-argument
     * constructor leaves both UNDEFINED.
     */
    constructor(forField: DetailField) : this() {
        this.field = forField
        this.section = DetailsSection.UNDEFINED
    }

    constructor(forSection: DetailsSection) : this() {
        this.field = DetailField.UNDEFINED
        this.section = forSection
    }

}
