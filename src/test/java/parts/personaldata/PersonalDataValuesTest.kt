/*
 * Checks that the editor's answer survives serialize and parseChangedValues, and how
 * buildPersonalData and buildChangedFields then read it. Fields in SET, NEXT_NUMBER and NOT_SET
 * modes are written and listed as changed, while the VARIES field is left out of both the data and
 * the changed-field list. One map covers each mode, with two SET fields of different value types.
 */
package parts.personaldata

import android.app.Application
import app.collection2.MovieGroup
import app.movies.ItemField
import details.CollectionNumberInfo
import details.CollectionNumberInfo.CollectionNumberMode
import details.CollectionNumberInfo.PersonalDataField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules of the editor's answer: what is set, what varies over a selection, and the next number. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PersonalDataValuesTest {

    @Test
    fun answerKeepsModesAndLeavesVaryingFieldsAlone() {
        val values = hashMapOf<PersonalDataField, Any>(
            PersonalDataField.GROUP to CollectionNumberInfo.GroupPersonalDataValue(MovieGroup.WISHED),
            PersonalDataField.COLLECTION_NUMBER to CollectionNumberInfo.CollectionNumberValue(CollectionNumberMode.NEXT_NUMBER, Int.MIN_VALUE),
            PersonalDataField.CATEGORIES to CollectionNumberInfo.ListValue(CollectionNumberMode.SET, arrayListOf("Noir", "Drama")),
            PersonalDataField.LOCATION to CollectionNumberInfo.StringPersonalDataValue(CollectionNumberMode.VARIES, "Shelf 1"),
            PersonalDataField.PURCHASE_PRICE to CollectionNumberInfo.DoublePersonalDataValue(CollectionNumberMode.NOT_SET, null))
        // Round-trips through the same string form the editors return in ChangedFieldsString.
        val parsed = CollectionNumberInfo.parseChangedValues(CollectionNumberInfo.serialize(values))

        val data = CollectionNumberInfo.buildPersonalData(parsed)
        assertEquals(MovieGroup.WISHED, data.group)
        // The sync takes the next free number for Int.MIN_VALUE.
        assertEquals(Int.MIN_VALUE, data.collectionNumber)
        assertEquals(listOf("Noir", "Drama"), data.categories)
        // A NOT_SET price comes out as -1.0 in the data and is still listed as changed.
        assertEquals(-1.0, data.purchasePrice, 0.0)
        // LOCATION is VARIES, so its "Shelf 1" is not applied and the location stays null.
        assertNull(data.location)
        // Four of the five fields are expected; categories appear under DUMMY_FIELD_CATEGORIES and
        // LOCATION is absent.
        assertEquals(setOf(ItemField.GROUP, ItemField.COLLECTION_NUMBER, ItemField.DUMMY_FIELD_CATEGORIES, ItemField.PURCHASE_PRICE),
            CollectionNumberInfo.buildChangedFields(parsed).toSet())
    }
}
