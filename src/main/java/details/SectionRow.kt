/*
 * A list row that heads a group of personal-data fields.
 */
package details

import details.CollectionNumberInfo.FieldCategory as FieldGroup

class SectionRow(val section: FieldGroup) : PersonalDataRow() {

    override val rowType: RowType get() = RowType.SECTION_TITLE
}
