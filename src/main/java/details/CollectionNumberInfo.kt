package details

import java.io.Serializable

/**
 * The values of the personal-data editor: each field holds a value and the mode in which it is
 * set (set, not set, varies over a selection, next free collection number, current date).
 */
object CollectionNumberInfo {

    enum class CollectionNumberMode { SET, NOT_SET, VARIES, NEXT_NUMBER, CURRENT_DATE }

    abstract class PersonalDataValue(private var mode: CollectionNumberMode) : Serializable {
        fun getMode(): CollectionNumberMode = mode

        fun setMode(mode: CollectionNumberMode) {
            this.mode = mode
        }
    }

    abstract class SingleValue<T>(mode: CollectionNumberMode, private var value: T?) : PersonalDataValue(mode) {
        fun getValue(): T? = value

        fun setValue(value: T?) {
            this.value = value
        }
    }

    /** Collection number (and rating, which is kept the same way): an Int or no value. */
    class CollectionNumberValue(mode: CollectionNumberMode = CollectionNumberMode.NOT_SET, value: Int? = null) :
        SingleValue<Int>(mode, value) {
        fun getNumber(): Int = getValue() ?: -1
    }
}
