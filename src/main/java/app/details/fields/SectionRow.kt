/*
 * Maps a details section to the view type of its row. Top and footer sections get their own types,
 * and every other section gets a title row.
 */
package app.details.fields

import app.details.RowViewType
import app.itemdetails.DetailsSection

class SectionRow(val sectionType: DetailsSection) : BaseRow() {

    override val rowType: RowViewType

        get() {

            when(sectionType) {

                DetailsSection.TOP_VIEW -> return RowViewType.TOP
                DetailsSection.FOOTER_VIEW -> return RowViewType.FOOTER
                else -> return RowViewType.SECTION_TITLE
            }
        }

}
