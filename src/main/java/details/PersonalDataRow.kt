package details

/**
 * A row of the personal-data editor: a section title or a field.
 */
abstract class PersonalDataRow {
    abstract val rowType: RowType
}
