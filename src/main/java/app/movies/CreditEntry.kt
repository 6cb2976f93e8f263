/*
 * Represents one dated entry with name, notes and how text, plus a before flag and a state, for
 * use in sorted collections and as a hash key. compareTo orders entries for sorting, while equals
 * and hashCode compare all six fields exactly. Two entries can therefore compare as 0 and still
 * not be equal, for example when one has a null name and the other an empty one, or when only
 * their state differs.
 */
package app.movies

import android.text.TextUtils
import app.util.MediaUtils
import java.io.Serializable

class CreditEntry(
    var dateTimestamp: Long? = null,
    var name: String? = "",
    var notes: String? = "",
    var how: String? = "",
    var before: Boolean = false,
    var state: Int = -1
) : Comparable<CreditEntry>, Serializable {

    /**
     * A timestamp that MediaUtils doesn't accept as valid becomes Long.MIN_VALUE, so it sorts
     * before any real date when entries are ordered by this value.
     */
    val dateMillis: Long
        get() {
            return if (MediaUtils.instance.isValidTimeMillis(dateTimestamp)) dateTimestamp!! else Long.MIN_VALUE
        }

    /**
     * Order comes from dateTimestamp (null first), then name, notes and how. 0 is returned only
     * when all four match; there null and empty count as equal, and before and state are not
     * looked at.
     */
    override fun compareTo(other: CreditEntry): Int {
        val nameEqual = (TextUtils.isEmpty(name) && TextUtils.isEmpty(other.name))
                || (!TextUtils.isEmpty(name) && name == other.name)
        val notesEqual = (TextUtils.isEmpty(notes) && TextUtils.isEmpty(other.notes))
                || (!TextUtils.isEmpty(notes) && notes == other.notes)
        val howEqual = (TextUtils.isEmpty(how) && TextUtils.isEmpty(other.how))
                || (!TextUtils.isEmpty(how) && how == other.how)

        if (this.dateTimestamp == other.dateTimestamp
            && nameEqual
            && notesEqual
            && howEqual) {
            return 0
        }

        // entries without a date come first
        return compareValuesBy(this, other, { it.dateTimestamp }, { it.name }, { it.notes }, { it.how })
    }

    /**
     * The named defaults copy the current values, so copyWith(state = 2) yields a new entry that
     * differs only in state.
     */
    fun copyWith(dateTimestamp: Long? = this.dateTimestamp,
                 name: String? = this.name,
                 notes: String? = this.notes,
                 how: String? = this.how,
                 before: Boolean = this.before,
                 state: Int = this.state): CreditEntry {
        return CreditEntry(dateTimestamp, name, notes, how, before, state)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is CreditEntry) return false

        if (dateTimestamp != other.dateTimestamp) return false
        if (name != other.name) return false
        if (notes != other.notes) return false
        if (how != other.how) return false
        if (before != other.before) return false
        if (state != other.state) return false

        return true
    }

    /**
     * Combines the same six fields that equals checks with the usual 31 multiplier, so equal
     * entries always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = dateTimestamp?.hashCode() ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (notes?.hashCode() ?: 0)
        result = 31 * result + (how?.hashCode() ?: 0)
        result = 31 * result + (if (before) 1 else 0)
        result = 31 * result + state
        return result
    }

    override fun toString(): String {
        return "WatchedEvent(dateTimestamp=$dateTimestamp, name=$name, notes=$notes, how=$how, before=$before, state=$state)"
    }
}
