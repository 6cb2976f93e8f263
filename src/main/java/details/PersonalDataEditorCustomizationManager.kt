package details

import app.movies.ItemType
import details.CollectionNumberInfo.PersonalDataField
import details.CollectionNumberInfo.PersonalDataValue
import settings.AppSettings

/**
 * What the personal-data editor shows for each item type: which fields, in which order, and the
 * values a new item of the type gets. Both are kept in the app's preferences, per type.
 */
object PersonalDataEditorCustomizationManager {

    private const val FIELDS_KEY = "PersonalDataEditorFields_"
    private const val VALUES_KEY = "PersonalDataEditorValues_"

    /** Every field not set; a fresh map each time. */
    val defaultValues: HashMap<PersonalDataField, PersonalDataValue>
        get() = CollectionNumberInfo.emptyValues()

    fun serialize(values: Map<PersonalDataField, *>): String = CollectionNumberInfo.serialize(values)

    /** All fields the editor offers, in their default order. */
    fun getAvailableFields(types: List<ItemType>): ArrayList<PersonalDataField> = ArrayList(PersonalDataField.values().asList())

    /** The fields shown for the first type, in the saved order (all available fields until one is saved). */
    fun getOrderedFields(types: List<ItemType>): ArrayList<PersonalDataField> {
        val available = getAvailableFields(types)
        val saved = types.firstOrNull()?.let { AppSettings.getPreferences().getString(FIELDS_KEY + it.name, null) }
            ?: return available
        return ArrayList(saved.split(",").mapNotNull { name -> available.firstOrNull { it.name == name } })
    }

    fun saveVisibleFields(types: List<ItemType>, fields: List<PersonalDataField>) {
        val editor = AppSettings.getPreferences().edit()
        for (type in types) editor.putString(FIELDS_KEY + type.name, fields.joinToString(",") { it.name })
        editor.apply()
    }

    /** The values new items of each type get: the saved ones over a not-set value for every field. */
    fun getGroupDefaults(): HashMap<ItemType, HashMap<PersonalDataField, PersonalDataValue>> {
        val defaults = HashMap<ItemType, HashMap<PersonalDataField, PersonalDataValue>>()
        for (type in ItemType.values()) {
            val values = defaultValues
            AppSettings.getPreferences().getString(VALUES_KEY + type.name, null)?.let {
                values.putAll(CollectionNumberInfo.parseChangedValues(it))
            }
            defaults[type] = values
        }
        return defaults
    }

    fun saveFieldValues(types: List<ItemType>, values: Map<PersonalDataField, *>) {
        val editor = AppSettings.getPreferences().edit()
        for (type in types) editor.putString(VALUES_KEY + type.name, serialize(values))
        editor.apply()
    }
}
