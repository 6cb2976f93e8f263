package details

import app.collection2.MovieGroup
import app.movies.ItemField
import app.movies.PersonalData
import dk.alvelor.mymovies4forandroidfree.R
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable

/**
 * The values of the personal-data editor: each field holds a value and the mode in which it is
 * set (set, not set, varies over a selection, next free collection number, current date). The
 * editor hands its values back as a "ChangedFieldsString" (see serialize); the parse and build
 * functions turn that string into the PersonalData and changed fields that are saved and synced.
 */
object CollectionNumberInfo {

    enum class CollectionNumberMode { SET, NOT_SET, VARIES, NEXT_NUMBER, CURRENT_DATE }

    /** The sections of the editor; GENERAL fields have no section title. */
    enum class FieldCategory(private val labelResId: Int) {
        GENERAL(R.string.personal_data),
        PURCHASED(R.string.purchased),
        VALUE(R.string.value_section);

        fun label(): Int = labelResId

        fun getStringResId(): Int = labelResId
    }

    /** The fields the editor can show, with their label, section and the item field they change. */
    enum class PersonalDataField(val labelResId: Int, val group: FieldCategory, val itemField: ItemField) {
        GROUP(R.string.groups, FieldCategory.GENERAL, ItemField.GROUP),
        COLLECTION_NUMBER(R.string.collection_number, FieldCategory.GENERAL, ItemField.COLLECTION_NUMBER),
        RATING(R.string.rating, FieldCategory.GENERAL, ItemField.PERSONAL_RATING),
        LOCATION(R.string.location, FieldCategory.GENERAL, ItemField.LOCATION),
        TYPE(R.string.type, FieldCategory.GENERAL, ItemField.PERSONAL_TYPE),
        CATEGORIES(R.string.categories, FieldCategory.GENERAL, ItemField.DUMMY_FIELD_CATEGORIES),
        TAGS(R.string.tags, FieldCategory.GENERAL, ItemField.PERSONAL_TAGS),
        NOTES(R.string.notes, FieldCategory.GENERAL, ItemField.NOTES),
        CONDITION(R.string.condition, FieldCategory.GENERAL, ItemField.CONDITION),
        INVISIBLE_TO_FRIENDS(R.string.details_invisible_to_friends, FieldCategory.GENERAL, ItemField.INVISIBLE_TO_FRIENDS),
        EXCLUDE_FROM_ONLINE_COLLECTION(R.string.details_exclude_online_collection, FieldCategory.GENERAL, ItemField.EXCLUDE_FROM_ONLINE_COLLECTION),
        PURCHASE_DATE(R.string.date, FieldCategory.PURCHASED, ItemField.PURCHASE_DATE),
        PURCHASE_PRICE(R.string.price, FieldCategory.PURCHASED, ItemField.PURCHASE_PRICE),
        PURCHASE_CURRENCY(R.string.currency, FieldCategory.PURCHASED, ItemField.PURCHASE_CURRENCY),
        PURCHASE_PLACE(R.string.place, FieldCategory.PURCHASED, ItemField.PURCHASE_PLACE),
        VALUE_DATE(R.string.date, FieldCategory.VALUE, ItemField.VALUE_DATE),
        VALUE_PRICE(R.string.price, FieldCategory.VALUE, ItemField.VALUE_PRICE),
        VALUE_CURRENCY(R.string.currency, FieldCategory.VALUE, ItemField.VALUE_CURRENCY);

        /** Fields edited on a screen of their own show a disclosure arrow. */
        fun hasDisclosure(): Boolean = this == GROUP || this == CATEGORIES || this == TAGS || this == NOTES
    }

    abstract class PersonalDataValue(var state: CollectionNumberMode) : Serializable {
        fun getMode(): CollectionNumberMode = state

        fun setMode(mode: CollectionNumberMode) {
            state = mode
        }

        /** A detached copy, so that editing it leaves the caller's value alone. */
        abstract fun getRawValue(): PersonalDataValue

        internal abstract fun valueToJson(): Any?
    }

    abstract class SingleValue<T>(state: CollectionNumberMode, var value: T) : PersonalDataValue(state) {
        override fun valueToJson(): Any? = value ?: JSONObject.NULL
    }

    /** Collection number (and rating, which is kept the same way): an Int or no value. */
    class CollectionNumberValue(mode: CollectionNumberMode = CollectionNumberMode.NOT_SET, value: Int? = null) :
        SingleValue<Int?>(mode, value) {
        fun getNumber(): Int = value ?: -1

        override fun getRawValue() = CollectionNumberValue(state, value)
    }

    class StringPersonalDataValue(state: CollectionNumberMode, value: String?) : SingleValue<String?>(state, value) {
        override fun getRawValue() = StringPersonalDataValue(state, value)
    }

    /** A date in epoch milliseconds. */
    class LongPersonalDataValue(state: CollectionNumberMode, value: Long?) : SingleValue<Long?>(state, value) {
        override fun getRawValue() = LongPersonalDataValue(state, value)
    }

    class DoublePersonalDataValue(state: CollectionNumberMode, value: Double?) : SingleValue<Double?>(state, value) {
        override fun getRawValue() = DoublePersonalDataValue(state, value)
    }

    class BooleanPersonalDataValue(state: CollectionNumberMode, value: Boolean) : SingleValue<Boolean>(state, value) {
        override fun getRawValue() = BooleanPersonalDataValue(state, value)
    }

    class GroupPersonalDataValue(value: MovieGroup, state: CollectionNumberMode = CollectionNumberMode.SET) :
        SingleValue<MovieGroup>(state, value) {
        override fun getRawValue() = GroupPersonalDataValue(value, state)

        override fun valueToJson(): Any? = value.name
    }

    /** The categories of an item. */
    class ListValue(state: CollectionNumberMode, value: ArrayList<String>?) : SingleValue<ArrayList<String>?>(state, value) {
        override fun getRawValue() = ListValue(state, value?.let { ArrayList(it) })

        override fun valueToJson(): Any? = value?.let { JSONArray(it) } ?: JSONObject.NULL
    }

    /** Every field, not set (the editor's "clear"). */
    fun emptyValues(): HashMap<PersonalDataField, PersonalDataValue> {
        val values = HashMap<PersonalDataField, PersonalDataValue>()
        for (field in PersonalDataField.values()) values[field] = emptyValue(field)
        return values
    }

    fun emptyValue(field: PersonalDataField): PersonalDataValue {
        val notSet = CollectionNumberMode.NOT_SET
        return when (field) {
            PersonalDataField.GROUP -> GroupPersonalDataValue(MovieGroup.UNDEFINED, notSet)
            PersonalDataField.COLLECTION_NUMBER, PersonalDataField.RATING -> CollectionNumberValue(notSet, -1)
            PersonalDataField.CATEGORIES -> ListValue(notSet, null)
            PersonalDataField.INVISIBLE_TO_FRIENDS, PersonalDataField.EXCLUDE_FROM_ONLINE_COLLECTION -> BooleanPersonalDataValue(notSet, false)
            PersonalDataField.PURCHASE_DATE, PersonalDataField.VALUE_DATE -> LongPersonalDataValue(notSet, null)
            PersonalDataField.PURCHASE_PRICE, PersonalDataField.VALUE_PRICE -> DoublePersonalDataValue(notSet, null)
            else -> StringPersonalDataValue(notSet, null)
        }
    }

    /** The editor's values as one string: {"FIELD": {"Mode": "SET", "Value": ...}, ...}. */
    fun serialize(values: Map<PersonalDataField, *>): String {
        val json = JSONObject()
        for ((field, value) in values) {
            if (value !is PersonalDataValue) continue
            json.put(field.name, JSONObject().put("Mode", value.state.name).put("Value", value.valueToJson()))
        }
        return json.toString()
    }

    /** The string of serialize as field name -> that field's entry. */
    fun parseChangedFields(changedFieldsString: String): HashMap<String, String> {
        val json = JSONObject(changedFieldsString)
        val fields = HashMap<String, String>()
        for (key in json.keys()) fields[key] = json.getJSONObject(key).toString()
        return fields
    }

    /** The string of serialize as typed values. */
    fun parseChangedValues(changedFieldsString: String): HashMap<PersonalDataField, PersonalDataValue> =
        parseValues(parseChangedFields(changedFieldsString))

    private fun parseValues(fields: Map<String, *>): HashMap<PersonalDataField, PersonalDataValue> {
        val values = HashMap<PersonalDataField, PersonalDataValue>()
        for ((key, entryText) in fields) {
            val field = PersonalDataField.values().firstOrNull { it.name == key } ?: continue
            val entry = JSONObject(entryText.toString())
            val mode = CollectionNumberMode.valueOf(entry.getString("Mode"))
            val raw = if (entry.isNull("Value")) null else entry.get("Value")
            values[field] = when (emptyValue(field)) {
                is GroupPersonalDataValue -> GroupPersonalDataValue(MovieGroup.valueOf(raw as String), mode)
                is CollectionNumberValue -> CollectionNumberValue(mode, (raw as Number?)?.toInt())
                is ListValue -> ListValue(mode, (raw as JSONArray?)?.let { a -> ArrayList((0 until a.length()).map { a.getString(it) }) })
                is BooleanPersonalDataValue -> BooleanPersonalDataValue(mode, raw as Boolean? ?: false)
                is LongPersonalDataValue -> LongPersonalDataValue(mode, (raw as Number?)?.toLong())
                is DoublePersonalDataValue -> DoublePersonalDataValue(mode, (raw as Number?)?.toDouble())
                else -> StringPersonalDataValue(mode, raw as String?)
            }
        }
        return values
    }

    /** The personal data the parsed fields describe (see buildPersonalData). */
    fun toPersonalData(changedFields: Map<String, *>): PersonalData = buildPersonalData(parseValues(changedFields))

    /**
     * The personal data that the values set. A NEXT_NUMBER collection number is Int.MIN_VALUE
     * (the sync takes the next free number), a CURRENT_DATE date is now, and a value that is not
     * set is the field's empty value.
     */
    fun buildPersonalData(values: Map<PersonalDataField, PersonalDataValue>): PersonalData {
        val data = PersonalData()
        for ((field, value) in values) {
            val set = value.state == CollectionNumberMode.SET
            when (field) {
                PersonalDataField.GROUP -> data.group = if (set) (value as GroupPersonalDataValue).value else MovieGroup.UNDEFINED
                PersonalDataField.COLLECTION_NUMBER -> data.collectionNumber = when (value.state) {
                    CollectionNumberMode.SET -> (value as CollectionNumberValue).getNumber()
                    CollectionNumberMode.NEXT_NUMBER -> Int.MIN_VALUE
                    else -> -1
                }
                PersonalDataField.RATING -> data.personalRating = if (set) (value as CollectionNumberValue).getNumber() else -1
                PersonalDataField.CATEGORIES -> if (set) data.categories.addAll((value as ListValue).value ?: arrayListOf())
                PersonalDataField.INVISIBLE_TO_FRIENDS -> data.invisibleToFriends = set && (value as BooleanPersonalDataValue).value
                PersonalDataField.EXCLUDE_FROM_ONLINE_COLLECTION -> data.excludeFromZalviMex = set && (value as BooleanPersonalDataValue).value
                PersonalDataField.PURCHASE_DATE -> data.purchaseDate = dateOf(value)
                PersonalDataField.VALUE_DATE -> data.valueDate = dateOf(value)
                PersonalDataField.PURCHASE_PRICE -> data.purchasePrice = if (set) (value as DoublePersonalDataValue).value ?: -1.0 else -1.0
                PersonalDataField.VALUE_PRICE -> data.valuePrice = if (set) (value as DoublePersonalDataValue).value ?: -1.0 else -1.0
                else -> {
                    val text = if (set) (value as StringPersonalDataValue).value else null
                    when (field) {
                        PersonalDataField.LOCATION -> data.location = text
                        PersonalDataField.TYPE -> data.type = text
                        PersonalDataField.TAGS -> data.personalTags = text
                        PersonalDataField.NOTES -> data.notes = text
                        PersonalDataField.CONDITION -> data.condition = text
                        PersonalDataField.PURCHASE_CURRENCY -> data.purchaseCurrency = text
                        PersonalDataField.PURCHASE_PLACE -> data.purchasePlace = text
                        else -> data.valueCurrency = text
                    }
                }
            }
        }
        return data
    }

    private fun dateOf(value: PersonalDataValue): Long? = when (value.state) {
        CollectionNumberMode.SET -> (value as LongPersonalDataValue).value
        CollectionNumberMode.CURRENT_DATE -> System.currentTimeMillis()
        else -> null
    }

    /** The item fields the values change; a field that still VARIES over the selection is left alone. */
    fun buildChangedFields(values: Map<PersonalDataField, PersonalDataValue>): ArrayList<ItemField> {
        val fields = ArrayList<ItemField>()
        for ((field, value) in values) {
            if (value.state != CollectionNumberMode.VARIES) fields.add(field.itemField)
        }
        return fields
    }
}
