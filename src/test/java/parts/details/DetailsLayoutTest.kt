/*
 * Checks that DetailsLayoutSettings keeps a section order per item type and a field order per
 * section, both in memory and in the default shared preferences. setUp initialises AppSettings
 * with the Robolectric application before each test, so saves reach the same preferences file that
 * stored() reads. tearDown writes the defaults back for the MOVIE sections and DISC fields that
 * the tests change.
 */
package parts.details

import android.app.Application
import android.content.Context
import app.details.fields.DetailsLayoutSettings
import app.itemdetails.DetailsSection
import app.itemdetails.ItemDetailsField
import app.movies.ItemType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import settings.AppSettings
import settings.SettingKey

/** The order of a details page's sections and fields is configured per item type and kept in the preferences. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DetailsLayoutTest {

    private lateinit var context: Context

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        AppSettings.init(context)
    }

    /** The layouts stay in memory for the whole process, which the later test classes share: back to the defaults. */
    @After
    fun tearDown() {
        DetailsLayoutSettings.saveSections(ItemType.MOVIE, DetailsLayoutSettings.getDefaultSections(ItemType.MOVIE))
        DetailsLayoutSettings.saveFields(ItemType.DISC, DetailsLayoutSettings.getDefaultFields(ItemType.DISC))
    }

    /**
     * Reads the raw string saved under the key's enum name from the default preferences file
     * (package name plus "_preferences"), or null when nothing was saved there.
     */
    private fun stored(key: SettingKey): String? =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE).getString(key.name, null)

    @Test
    fun reorderedSectionsAreUsedAndStoredForTheirItemTypeOnly() {
        val defaults = DetailsLayoutSettings.getDefaultSections(ItemType.MOVIE)
        // With more than two sections, reversing yields an order that differs from the defaults,
        // so the checks below cannot pass on the defaults alone.
        assertTrue(defaults.size > 2)
        val reordered = ArrayList(defaults.reversed())

        DetailsLayoutSettings.saveSections(ItemType.MOVIE, reordered)

        assertEquals(reordered, DetailsLayoutSettings.getSectionsByType()[ItemType.MOVIE])
        // Sections are stored as their names joined by commas, e.g. sections A, B and C saved in
        // that order give "A,B,C".
        assertEquals(reordered.joinToString(","), stored(SettingKey.MovieDetailsCustomizationSections))
        // DISC still equals its defaults, which shows the MOVIE save touched only its own type.
        assertEquals(DetailsLayoutSettings.getDefaultSections(ItemType.DISC), DetailsLayoutSettings.getSectionsByType()[ItemType.DISC])
    }

    @Test
    fun fieldsAreStoredSectionBySectionInDeclarationOrder() {
        // A HashMap has no set iteration order, yet the expected string puts DETAILS first, so the
        // order must come from the save and not from this map.
        val order = hashMapOf(
            DetailsSection.PERSONAL_DATA to arrayListOf(ItemDetailsField.PERSONAL_RATING, ItemDetailsField.PERSONAL_LENT),
            DetailsSection.DETAILS to arrayListOf<ItemDetailsField>()
        )

        DetailsLayoutSettings.saveFields(ItemType.DISC, order)

        // Each section is written as its name and a comma, then its field names joined by commas,
        // with ";" between sections. The empty DETAILS list still gives "DETAILS,".
        assertEquals("DETAILS,;PERSONAL_DATA,PERSONAL_RATING,PERSONAL_LENT", stored(SettingKey.DiscDetailsCustomizationFields))
        // The in-memory map keeps the fields in the order they were given.
        assertEquals(arrayListOf(ItemDetailsField.PERSONAL_RATING, ItemDetailsField.PERSONAL_LENT),
            DetailsLayoutSettings.getFieldsByType()[ItemType.DISC]!![DetailsSection.PERSONAL_DATA])
    }
}
