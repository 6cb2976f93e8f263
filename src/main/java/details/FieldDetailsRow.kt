/*
 * Describes one personal-data field as a list row and turns its value into display text. The row
 * type is the rating layout for RATING and the single-line layout for every other field; getIcon
 * supplies a themed icon only for GROUP values. getValueText branches first on the value's state
 * and then, for SET values, on the field type. For each field it casts the value to the subclass
 * that field carries, so callers must pass a value whose class matches fieldType, or the cast
 * throws ClassCastException.
 */
package details

import android.content.Context
import android.graphics.drawable.Drawable

import dk.alvelor.mymovies4forandroidfree.R

import java.util.Date
import java.util.Locale

import app.collection2.GroupConfigManager
import app.ui.ThemeUtils
import app.util.AppUtils
import details.CollectionNumberInfo.BooleanPersonalDataValue
import details.CollectionNumberInfo.LongPersonalDataValue as DateValue
import details.CollectionNumberInfo.DoublePersonalDataValue
import details.CollectionNumberInfo.PersonalDataField as FieldType
import details.CollectionNumberInfo.PersonalDataField.*
import details.CollectionNumberInfo.GroupPersonalDataValue
import details.CollectionNumberInfo.CollectionNumberValue as IntPersonalDataValue
import details.CollectionNumberInfo.ListValue
import details.CollectionNumberInfo.PersonalDataValue
import details.CollectionNumberInfo.StringPersonalDataValue
import details.CollectionNumberInfo.CollectionNumberMode.*

class FieldDetailsRow(val fieldType: FieldType) : PersonalDataRow() {

    override val rowType: RowType get() =
        when (fieldType) {
            RATING -> RowType.RATING
            else -> RowType.SINGLE_LINE_DETAILS
        }

    // Returns null for every field except GROUP, where the icon resource comes from the group
    // value itself.
    fun getIcon(context: Context, value: PersonalDataValue): Drawable? {
        return when(fieldType) {
            GROUP -> ThemeUtils.getThemedIcon(context, (value as GroupPersonalDataValue).value.iconBlackResId)
            else -> null
        }
    }

    // Returns an empty string when nothing applies, such as a NOT_SET state or a null value.
    // showPlaceholder chooses a descriptive placeholder over a computed value for NEXT_NUMBER and
    // CURRENT_DATE.
    fun getValueText(context: Context, value: PersonalDataValue, showPlaceholder: Boolean): String {
        var text = ""

        when (value.state) {
            SET -> when(fieldType) {
                GROUP -> text = GroupConfigManager.getDisplayName(context, (value as GroupPersonalDataValue).value)
                COLLECTION_NUMBER -> text = (value as IntPersonalDataValue).value.toString()
                EXCLUDE_FROM_ONLINE_COLLECTION -> {
                    text = if ((value as BooleanPersonalDataValue).value) {
                        context.getString(R.string.enabled)
                    } else {
                        context.getString(R.string.disabled)
                    }
                }
                INVISIBLE_TO_FRIENDS -> {
                    text = if ((value as BooleanPersonalDataValue).value) {
                        context.getString(R.string.enabled)
                    } else {
                        context.getString(R.string.disabled)
                    }
                }
                // A rating of -1 or null leaves the text empty. Any other rating is shown with one
                // decimal in the default locale, so 7 becomes "7.0", or "7,0" where the comma is
                // the decimal separator.
                RATING -> (value as IntPersonalDataValue).value?.let {
                    if (it != -1) text = String.format(Locale.getDefault(), "%1\$.1f", it.toFloat())
                }
                PURCHASE_DATE -> {
                    val date = (value as DateValue).value
                    // A SET date state requires a non-null value; the !! throws otherwise.
                    text = AppUtils.formatDate(date!!)
                }
                VALUE_DATE -> {
                    val date = (value as DateValue).value
                    text = AppUtils.formatDate(date!!)
                }
                // Prices use two decimals in the default locale, so 12.5 becomes "12.50"; a null
                // price leaves the text empty.
                VALUE_PRICE -> (value as DoublePersonalDataValue).value?.let { text = "%.2f".format(it) }
                PURCHASE_PRICE -> (value as DoublePersonalDataValue).value?.let { text = "%.2f".format(it) }
                LOCATION -> (value as StringPersonalDataValue).value?.let { text = it }
                TAGS -> (value as StringPersonalDataValue).value?.let { text = it }
                TYPE -> (value as StringPersonalDataValue).value?.let { text = it }
                PURCHASE_PLACE -> (value as StringPersonalDataValue).value?.let { text = it }
                NOTES -> (value as StringPersonalDataValue).value?.let { text = it }
                PURCHASE_CURRENCY -> (value as StringPersonalDataValue).value?.let { text = it }
                VALUE_CURRENCY -> (value as StringPersonalDataValue).value?.let { text = it }
                CONDITION -> (value as StringPersonalDataValue).value?.let { text = it }
                // Categories are joined with a comma and a space, so [Action, Drama] gives
                // "Action, Drama"; a null list leaves the text empty.
                CATEGORIES -> {
                    val list = (value as ListValue).value
                    if (list != null) text = list.joinToString(", ")
                }
                else -> TODO("Implement for $fieldType")
            }
            NEXT_NUMBER -> {
                if (showPlaceholder) {
                    text = context.getString(R.string.next_number_value_placeholder)
                } else {
                    when(fieldType) {
                        COLLECTION_NUMBER -> text = context.getString(R.string.next_number_value_placeholder)
                        else -> TODO("NEXT_NUMBER not defined for other field types")
                    }
                }
            }
            CURRENT_DATE -> {
                if (showPlaceholder) {
                    text = context.getString(R.string.current_date_value_placeholder)
                } else {
                    // Without a placeholder the value is today's date, read from the clock at call
                    // time.
                    text = AppUtils.formatDate(Date().time)
                }
            }
            NOT_SET -> {
                // do nothing
            }
            // VARIES shows the same placeholder for every field type.
            VARIES -> text = context.getString(R.string.varies_value_placeholder)
            else -> TODO("Implement for ${value.state}")
        }

        return text
    }

}
